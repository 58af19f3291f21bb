package com.pelnotix.picsure;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks in one request for every permission the camera screen needs; the answer arrives in the
 * activity's onRequestPermissionsResult.
 */
public class PermissionVerifier {

    /**
     * Returned as requestCode in onRequestPermissionsResult; tests answer with whatever code was
     * last requested, so changing it keeps them working.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    public void verify(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, PERMISSION_REQUEST_CODE);
    }
}
