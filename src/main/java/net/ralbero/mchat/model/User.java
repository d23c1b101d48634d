/*
 * Holds a user's id, ident, real name and position, plus a latitude/longitude bounding square that
 * GeoSquare.create builds around that position. The four bounds stay at INVALID_VALUE until a
 * valid position is given. Both the constructor and updateLongitudeLatitudeValues recompute them
 * from a new position.
 */
package net.ralbero.mchat.model;

import net.ralbero.mchat.util.GeoSquare;

public class User {
    private final String sUID;
    private final String sIdent;
    private final String sRealname;
    private double longitude;
    private double latitude;

    /**
     * Sentinel for an unknown coordinate, and also the starting value of all four bounds.
     */
    public static final double INVALID_VALUE = -1000.0;

    private double minLongitude = INVALID_VALUE;
    private double maxLongitude = INVALID_VALUE;

    private double minLatitude = INVALID_VALUE;
    private double maxLatitude = INVALID_VALUE;

    public User(String sUID, String sIdent, String sRealname, double longitude, double latitude) {
        this.sUID = sUID;
        this.sIdent = sIdent;
        this.sRealname = sRealname;
        this.longitude = longitude;
        this.latitude = latitude;

        // Both coordinates must differ from the sentinel. If either one is INVALID_VALUE, the four
        // bounds keep INVALID_VALUE, which callers can test against.
        if (longitude!=INVALID_VALUE && latitude!=INVALID_VALUE) {
            final GeoSquare.Square square = GeoSquare.create(longitude, latitude);
            minLongitude = square.getLonMin();
            maxLongitude = square.getLonMax();
            minLatitude = square.getLatMin();
            maxLatitude = square.getLatMax();
        }
    }

    public String getIdent() {
        return sIdent;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public String getRealname() {
        return sRealname;
    }

    public String getUID() {
        return sUID;
    }

    public void updateLongitudeLatitudeValues(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;

        // The raw position is always stored. The bounds are recomputed only when neither
        // coordinate equals -200.0; otherwise they keep whatever values they held before.
        if (longitude!=-200.0 && latitude!=-200.0) {
            final GeoSquare.Square square = GeoSquare.create(longitude, latitude);
            minLongitude = square.getLonMin();
            maxLongitude = square.getLonMax();
            minLatitude = square.getLatMin();
            maxLatitude = square.getLatMax();
        }
    }
}
