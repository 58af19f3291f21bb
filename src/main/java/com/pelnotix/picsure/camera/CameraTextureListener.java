/*
 * Starts the camera app once the preview TextureView's surface texture is available, and ignores
 * size changes and frame updates.
 */
package com.pelnotix.picsure.camera;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.pelnotix.picsure.MainActivity;

public class CameraTextureListener implements TextureView.SurfaceTextureListener {
    private final MainActivity objectToNotify;

    public CameraTextureListener(MainActivity activity) {
        this.objectToNotify = activity;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        objectToNotify.initializeCameraApp();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves releasing the SurfaceTexture to the listener instead of the
        // TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
