package com.meldevex.carautobt.unlock;

public class GeoMath {
    public static int scale = 1000000;

    private static int earthRadiusKm = 6371;

    /**
     * Converts from radians to degrees
     * @param radians (double)
     * @return double
     */
    public static double radiansToDegrees(double radians) {
        // Adding 360 before the modulo maps negative angles into [0, 360); for example -90 becomes
        // 270, and 450 becomes 90.
        return (Math.toDegrees(radians) + 360) % 360;
    }

    // great-circle distance in kilometres (spherical law of cosines)
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat1);
        double dLat2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);

        // The central angle in radians times the 6371 km radius gives the distance in kilometres.
        return Math.acos(Math.sin(dLat) * Math.sin(dLat2) + Math.cos(dLat) * Math.cos(dLat2) * Math.cos(dLon)) * earthRadiusKm;
    }

    /**
     * Math the bearing from origin to destination
     * @param lat1 (double) latitude of origin point
     * @param lon1 (double) longitude of origin point
     * @param lat2 (double) latitude of destination point
     * @param lon2 (double) longitude of destination point
     * @return double corresponding to the bearing
     */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat1);
        double dLat2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);

        // Initial bearing clockwise from north; from (0, 0) to (0, 1) atan2 gives 90, due east.
        return radiansToDegrees(Math.atan2(Math.sin(dLon) * Math.cos(dLat2), Math.cos(dLat) * Math.sin(dLat2) - Math.sin(dLat) * Math.cos(dLat2) * Math.cos(dLon)));
    }
}
