// Stand-in for the MPAndroidChart library (a chart renderer, not served here): the lines a chart shows.
package com.github.mikephil.charting.data;

public class LineData {
    final LineDataSet dataSet;

    public LineData(LineDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public LineDataSet getDataSet() {
        return dataSet;
    }
}
