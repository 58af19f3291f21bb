/*
 * Picks the image store by platform level: the MediaStore-based one from Android 10 (API 29, Q),
 * and below that the one that writes into the public DCIM folder.
 */
package com.pelnotix.picsure.camera.imageStorage;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

public class StorageStrategy {

    public ImageStorageInterface getStorageStrategy(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ImageStorageLatest(activity.getApplicationContext());
        }

        return new ImageStorageDeprecated(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), activity);
    }
}
