/*
 * Builds a latitude/longitude bounding box around a point by adding and subtracting a fixed 0.09
 * degrees on each axis.
 */
package net.ralbero.mchat.util;

public class GeoSquare {
    private static double LAT_LON_DELTA = 0.09d;

    public static class Square {
        private double latMin;
        private double latMax;
        private double lonMin;
        private double lonMax;

        public double getLatMax() {
            return latMax;
        }

        public double getLonMax() {
            return lonMax;
        }

        public double getLatMin() {
            return latMin;
        }

        public double getLonMin() {
            return lonMin;
        }

        private Square(double latMin, double latMax, double lonMin, double lonMax) {
            this.latMin = latMin;
            this.latMax = latMax;
            this.lonMin = lonMin;
            this.lonMax = lonMax;
        }
    }

    /**
     * Takes longitude first, then latitude. Example: lon 9.0, lat 45.0 gives latitude 44.91 to
     * 45.09 and longitude 8.91 to 9.09, with no wrapping or clamping at the poles or the ±180
     * meridian.
     */
    public static Square create(double lon, double lat) {
        return new Square(
                lat - LAT_LON_DELTA,
                lat + LAT_LON_DELTA,
                lon - LAT_LON_DELTA,
                lon + LAT_LON_DELTA
        );
    }
}
