/*
 * Turns a compass angle and a GPS position into EXIF-style rational strings, all computed once in
 * the constructor and held in public final fields.
 */
package com.pelnotix.picsure.camera;

public class ExifData {

    public final String ownLatitude;

    public final String ownLongitude;

    public final String ownAltitude;

    public final String compassAngle;

    public final String longitudeReference;

    public final String latitudeReference;

    public ExifData(int angle, double latitude, double longitude, double altitude) {
        // Scales the angle to hundredths, so 90 gives "9000/100".
        this.compassAngle = angle * 100 + "/100";
        this.ownLatitude = convertGPSToExifString(latitude);
        this.latitudeReference = latitudeReference(latitude);
        this.ownLongitude = convertGPSToExifString(longitude);
        this.longitudeReference = longitudeReference(longitude);
        // The double product keeps its decimal point, so an altitude of 12.5 gives "1250.0/100".
        this.ownAltitude = altitude * 100 + "/100";
    }

    // Formats a coordinate as EXIF degrees/minutes/seconds rationals; the sign is carried by the reference field.
    private String convertGPSToExifString(double value) {
        int degrees = (int) Math.abs(value);

        double minutesValue = ((Math.abs(value) - degrees) * 60);
        int minutes = (int) minutesValue;

        double secondsValue = ((minutesValue - minutes) * 60);
        // Seconds are truncated to thousandths, so 45.5 gives degrees 45, minutes 30, seconds 0,
        // or "45/1,30/1,0/1000".
        int seconds = (int) (secondsValue * 1000);
        String toExifString = degrees + "/1," + minutes + "/1," + seconds + "/1000";

        return toExifString;
    }

    private String latitudeReference(double value) {

        // The test is strictly greater than zero, so a coordinate of exactly zero is labelled "S"
        // here and "W" for longitude.
        return (value > 0) ? "N" : "S";
    }

    private String longitudeReference(double value) {

        return (value > 0) ? "E" : "W";
    }
}
