/*
 * Saves a JPEG straight into a subfolder of the public directory passed in, tags it with EXIF and
 * keeps a FileProvider content URI for it. save fills both the folder field and the URI. storeCSV
 * therefore writes its file beside the last saved image, and getImageUri returns that image's URI,
 * so both depend on an earlier save.
 */
package com.pelnotix.picsure.camera.imageStorage;

import android.app.Activity;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.pelnotix.picsure.SharedSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageStorageDeprecated extends ImageStorageInterface {

    private File path;

    private final File pictureStorageLocation;
    private final Activity activity;
    private Uri uri;

    public ImageStorageDeprecated(File pictureStorageLocation, Activity activity) {
        this.pictureStorageLocation = pictureStorageLocation;
        this.activity = activity;
    }

    @Override
    public File save(byte[] data, ExifData exifData, String pictureName) throws IOException {
        // The order is: write the bytes, take the URI, then add EXIF to the same file on disk.
        File imageFile = saveData(data, prepareFilePath(pictureStorageLocation), pictureName + ".jpg");
        uri = determineUriFromFile(imageFile);
        addExifDataTo(imageFile, exifData);

        return imageFile;
    }

    private File prepareFilePath(File storageLocation) {
        // The folder is stored in the field because storeCSV reuses it. mkdir creates only this
        // last level, so the parent location must already exist.
        path = new File(storageLocation + "/" + SharedSettings.directory + "/");
        path.setWritable(true);

        if (!path.exists()) {
            path.mkdir();
        }

        return path;
    }

    private File saveData(byte[] data, File path, String pictureName) throws IOException {
        // An existing file with the same name is overwritten, because FileOutputStream truncates
        // it.
        File file = new File(path.getAbsolutePath() + "/" + pictureName);
        OutputStream output = null;

        try {
            output = new FileOutputStream(file);
            output.write(data);
        } finally {
            if (null != output) {
                output.close();
            }
        }

        return file;
    }

    private Uri determineUriFromFile(File file) {
        // getUriForFile maps the file to a content URI under this authority. The call throws if
        // the file lies outside the paths the provider is configured to share.
        return FileProvider.getUriForFile(activity.getApplicationContext(), "com.pelnotix.picsure.MainActivity.provider", file);
    }

    @Override
    public File storeCSV(String fileName, ExifData data) throws IOException {
        return saveData(data.generateCSVString().getBytes(), path, fileName + ".csv");
    }

    @Override
    public Uri getImageUri() {
        return uri;
    }
}
