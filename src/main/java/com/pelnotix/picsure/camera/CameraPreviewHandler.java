/*
 * Runs the on-screen preview for an opened camera device. The constructor wraps the TextureView's
 * SurfaceTexture in a Surface sized to the preview size. startCameraPreviewFor then builds a
 * preview request with auto control and zoom, and asks the device for a session that holds both
 * that Surface and the picture reader's Surface. When the session is configured, onConfigured
 * stores it and starts a repeating request that streams frames to the screen. The stored session
 * is later handed out for still captures.
 */
package com.pelnotix.picsure.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.pelnotix.picsure.camera.resolutionTools.Zoom;

import java.util.ArrayList;
import java.util.List;

/** Handles everything related to the preview on the screen */
public class CameraPreviewHandler extends CameraCaptureSession.StateCallback {
    private final Handler cameraThreadHandler;
    private final Size previewSize;

    private CameraCaptureSession cameraCaptureSession;
    private CameraDevice cameraDevice;
    private Surface cameraPreview;
    private CaptureRequest.Builder captureRequestBuilder;

    public CameraPreviewHandler(TextureView cameraPreviewView, Size previewSize, Handler cameraThreadHandler) {
        this.previewSize = previewSize;
        this.cameraThreadHandler = cameraThreadHandler;

        this.initializePreviewSurface(cameraPreviewView);
    }

    private void initializePreviewSurface(TextureView cameraPreview) {
        SurfaceTexture surfaceTexture = cameraPreview.getSurfaceTexture();
        // The TextureView must already have its SurfaceTexture, since getSurfaceTexture returns
        // null before the texture is available; the buffer size sets the resolution the camera
        // renders into, such as 1920 by 1080.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        this.cameraPreview = new Surface(surfaceTexture);
    }

    public void startCameraPreviewFor(CameraDevice device, ImageReader pictureReader, Zoom zoom) throws CameraAccessException {
        this.cameraDevice = device;

        this.captureRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 90);
        captureRequestBuilder.addTarget(this.cameraPreview);
        // Applies the same Zoom object the still capture uses, so the preview shows the same crop
        // as the saved picture.
        zoom.applyZoom(captureRequestBuilder);

        // SessionConfiguration exists only from Android P on. Older versions use the list-based
        // createCaptureSession; both deliver the session callbacks on the camera thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            List<OutputConfiguration> cameraSurfaces = new ArrayList<>();
            cameraSurfaces.add(new OutputConfiguration(cameraPreview));
            // The reader Surface is added here because later still captures run in this same
            // session, and a request may only target Surfaces the session was configured with.
            cameraSurfaces.add(new OutputConfiguration(pictureReader.getSurface()));

            SessionConfiguration sessionConfiguration = new SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    cameraSurfaces,
                    cameraThreadHandler::post,
                    this);

            device.createCaptureSession(sessionConfiguration);
        } else {
            List<Surface> cameraSurfaces = new ArrayList<>();
            cameraSurfaces.add(this.cameraPreview);
            cameraSurfaces.add(pictureReader.getSurface());

            device.createCaptureSession(cameraSurfaces, this, cameraThreadHandler);
        }
    }

    @Override
    public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
        if (cameraDevice != null) {
            try {
                this.cameraCaptureSession = cameraCaptureSession;

                // With no capture callback, the repeating request keeps sending preview frames
                // until the session is closed or replaced.
                cameraCaptureSession.setRepeatingRequest(
                        captureRequestBuilder.build(),
                        null,
                        cameraThreadHandler);

            } catch (CameraAccessException e) {
                e.printStackTrace();
                close();
            }
        }
    }

    @Override
    public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {
        close();
    }

    public void close() {
        if (cameraCaptureSession != null)
            cameraCaptureSession.close();
    }

    /**
     * Returns null until onConfigured has stored a session; the still capture is sent through this
     * session.
     */
    public CameraCaptureSession getCameraCaptureSession() {
        return this.cameraCaptureSession;
    }
}
