package com.pelnotix.picsure.camera.imageStorage;

import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.pelnotix.picsure.SharedSettings;

import java.io.File;
import java.io.IOException;

public abstract class ImageStorageInterface {

    public abstract File save(byte[] data, ExifData exifData, String pictureName) throws IOException;

    protected void addExifDataTo(File file, ExifData exifData) throws IOException {
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ARTIST, SharedSettings.author);
        exif.setAttribute(ExifInterface.TAG_CAMERA_OWNER_NAME, SharedSettings.author);
        exif.setAttribute(ExifInterface.TAG_USER_COMMENT, SharedSettings.description);
        exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, SharedSettings.description);
        exif.setAttribute(ExifInterface.TAG_SOFTWARE, "PicSure - Acme Labs");
        exif.setAttribute(ExifInterface.TAG_COPYRIGHT, SharedSettings.copyright);
        // Both direction tags get the same rational angle with reference "M", which in EXIF marks
        // magnetic rather than true north.
        exif.setAttribute(ExifInterface.TAG_GPS_DEST_BEARING, exifData.dmsCompassAngle);
        exif.setAttribute(ExifInterface.TAG_GPS_DEST_BEARING_REF, "M");
        exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, exifData.dmsCompassAngle);
        exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, "M");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifData.ownDMSLatitude);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifData.latitudeReference);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifData.ownDMSLongitude);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifData.longitudeReference);
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, exifData.ownDMSAltitude);
        // Nothing reaches the file until this call, and it throws IOException if the file cannot
        // be rewritten.
        exif.saveAttributes();
    }

    public abstract File storeCSV(String fileNameWithoutExtension, ExifData exifData) throws IOException;

    public abstract Uri getImageUri();
}
