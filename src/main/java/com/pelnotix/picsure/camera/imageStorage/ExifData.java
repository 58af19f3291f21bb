package com.pelnotix.picsure.camera.imageStorage;

import com.pelnotix.picsure.SharedSettings;

public class ExifData {

    public final String dmsCompassAngle;
    public final String longitudeReference;
    public final String latitudeReference;

    public final String ownDecimalLatitude;
    public final String ownDMSLatitude;

    public final String ownDecimalLongitude;
    public final String ownDMSLongitude;

    public final String ownDecimalAltitude;
    public final String ownDMSAltitude;

    public final String compassAngle;

    public ExifData(int compassAngle,
                    double latitude,
                    double longitude,
                    double altitude) {

        this.compassAngle = String.valueOf(compassAngle);
        // The angle is kept as an EXIF rational over 100, so 45 becomes "4500/100".
        this.dmsCompassAngle = (compassAngle * 100) + "/100";

        this.ownDecimalLatitude = String.valueOf(latitude);
        // The sign is dropped here and carried by the N/S reference instead, because EXIF stores
        // the magnitude and the hemisphere separately.
        this.ownDMSLatitude = convertGPSToExifString(Math.abs(latitude));
        this.latitudeReference = latitudeReference(latitude);

        this.ownDecimalLongitude = String.valueOf(longitude);
        this.ownDMSLongitude = convertGPSToExifString(Math.abs(longitude));
        this.longitudeReference = longitudeReference(longitude);

        this.ownDecimalAltitude = String.valueOf(altitude);
        // The product is a double, so its text keeps a decimal point: 12.5 meters gives
        // "1250.0/100".
        this.ownDMSAltitude = (altitude * 100) + "/100";
    }

    private String convertGPSToExifString(double number) {
        // Each cast truncates, and any fraction of a second is dropped. For example, 52.75 gives
        // 52 degrees, then 0.75*60 = 45 minutes and 0 seconds, which yields "52/1,45/0/1" written
        // as "52/1,45/1,0/1".
        int degrees = (int) number;
        double minutesTmp = (number - degrees) * 60.0;
        int minutes = (int) minutesTmp;
        double secondsTmp = (minutesTmp - minutes) * 60.0;

        return degrees + "/1," + minutes + "/1," + ((int) secondsTmp) + "/1";
    }

    public String generateCSVString() {
        // Values go in unquoted, and each row is a label, a value and a trailing comma.
        String result = "EXIF version:, 2.2,\n" +
                "Author:," + SharedSettings.author + ",\n";

        result += "Copyright:," + SharedSettings.copyright + ",\n";
        result += "Description:," + SharedSettings.description + ",\n";

        result += "Compass angle:," + compassAngle + " degrees,\n";
        result += "DMS Compass angle:," + dmsCompassAngle + ",\n";

        result += "Latitude:," + ownDecimalLatitude + ",\n";
        result += "DMS Latitude:," + ownDMSLatitude + " " + latitudeReference + ",\n";
        result += "Longitude:," + ownDecimalLongitude + ",\n";
        result += "DMS Longitude:," + ownDMSLongitude + " " + longitudeReference + ",\n";

        result += "Altitude:,"  + ownDecimalAltitude + " meter,\n";
        result += "DMS Altitude:,"  + ownDMSAltitude + ",\n";

        return result;
    }

    private String latitudeReference(double latitude) {
        // Exactly 0 falls to "S" here, and in the same way to "W" for longitude below.
        return latitude > 0 ? "N" : "S";
    }

    private String longitudeReference(double longitude) {
        return longitude > 0 ? "E" : "W";
    }
}
