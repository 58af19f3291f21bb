/*
 * Stores images and CSV files through the MediaStore and is chosen by StorageStrategy on API 29
 * and later. save first writes the JPEG to the app cache so that ExifInterface can tag it by path.
 * It then reads the tagged bytes back, inserts a MediaStore row under DCIM/<directory> and streams
 * the bytes into it, keeping the URI for getImageUri. storeCSV inserts a separate row under
 * Documents/<directory> and writes the CSV text the same way.
 */
package com.pelnotix.picsure.camera.imageStorage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelnotix.picsure.SharedSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class ImageStorageLatest extends ImageStorageInterface {

    private final Context context;
    private Uri imageUri;

    public ImageStorageLatest(Context context) {
        this.context = context;
    }

    @Override
    public File save(byte[] data, ExifData exifData, String pictureName) throws IOException {
        // EXIF data is written into a temporary cache file before the bytes go to the MediaStore
        File file = createTempFile(data, pictureName);
        addExifDataTo(file, exifData);

        // The file is read back after tagging because saveAttributes rewrote it, and the original
        // data array lacks the EXIF tags.
        byte[] fileData = Files.readAllBytes(file.toPath());
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, pictureName + ".jpg");
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH places the entry in DCIM/<directory> of shared storage; this column exists
        // only from API 29.
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + SharedSettings.directory);

        imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        // This File is built from the content URI's path component, so it names the MediaStore
        // entry rather than a readable location on disk.
        File storedFile = new File(imageUri.getPath());

        try (OutputStream output = resolver.openOutputStream(imageUri)) {
            output.write(fileData);
            output.flush();
        } catch (IOException e) {
            // An entry left empty by a failed write is removed rather than listed as a picture.
            resolver.delete(imageUri, null, null);
            throw e;
        } finally {
            // The cache copy is removed once the MediaStore write has ended, even a failed one.
            file.delete();
        }

        return storedFile;
    }

    private File createTempFile(byte[] data, String pictureName) throws IOException {
        // The cache file takes the final picture's name, so saving the same name again overwrites
        // the earlier cache file.
        File file = new File(context.getCacheDir() + "/" + pictureName + ".jpg");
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

    @Override
    public File storeCSV(String fileName, ExifData data) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".csv");
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + SharedSettings.directory);

        // Non-media files go into the generic Files collection of the external volume.
        Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), cv);
        File file = new File(uri.getPath());

        try (OutputStream output = resolver.openOutputStream(uri)) {
            output.write(data.generateCSVString().getBytes());
            output.flush();
        }

        return file;
    }

    @Override
    public Uri getImageUri() {
        return imageUri;
    }
}
