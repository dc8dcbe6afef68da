/*
 * A plain holder for the unit choice, whose two labels and metric flag are set independently, so
 * nothing here ties isMetric to the label text. SettingsActivityTest sets speed_unit to 1 and then
 * reads isMetric as false.
 */
package com.meldevex.carautobt.unlock.model;

/**
 * The speed and distance labels of the chosen unit system, and whether it is metric.
 */
public class UnitSettings {
    private String speedUnit;
    private String distanceUnit;
    private boolean metric;

    public void setSpeedLabel(String speedUnit) {
        this.speedUnit = speedUnit;
    }

    public String getSpeedUnit() {
        return speedUnit;
    }

    public void setDistanceLabel(String distanceUnit) {
        this.distanceUnit = distanceUnit;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public boolean isMetric() {
        return metric;
    }
}
