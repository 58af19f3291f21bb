/*
 * Takes a single still picture and saves it. takePictureForDevice builds a still-capture request
 * that targets the picture reader and sets auto control, orientation, zoom and flash. It then
 * registers itself as the reader's listener and sends the request through the preview's session.
 * When the JPEG arrives, onImageAvailable copies its bytes, and save writes them with the stored
 * EXIF data, optionally writes a CSV file, and reports each file to the activity. Both callbacks
 * run on the camera thread.
 */
package com.pelnotix.picsure.camera;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.icu.text.SimpleDateFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.pelnotix.picsure.MainActivity;
import com.pelnotix.picsure.SharedSettings;
import com.pelnotix.picsure.camera.imageStorage.ExifData;
import com.pelnotix.picsure.camera.imageStorage.ImageStorageInterface;
import com.pelnotix.picsure.camera.resolutionTools.Zoom;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class TakePictureHandler implements ImageReader.OnImageAvailableListener {
    /**
     * Set on each takePictureForDevice call and read in save when the image arrives, so a second
     * capture started before the first image is saved replaces the EXIF data the first one is
     * stored with.
     */
    private ExifData additionalExifInfo;

    private final MainActivity mainActivity;
    private final Handler cameraThreadHandler;
    private final ImageReader pictureReader;
    private final ImageStorageInterface imageStorageInterface;

    public TakePictureHandler(ImageStorageInterface imageStorageInterface, Handler cameraThreadHandler, ImageReader pictureReader, MainActivity activity) {
        this.imageStorageInterface = imageStorageInterface;
        this.cameraThreadHandler = cameraThreadHandler;
        this.pictureReader = pictureReader;
        this.mainActivity = activity;
    }

    public void takePictureForDevice(CameraDevice cameraDevice, CameraCaptureSession cameraCaptureSession, boolean flash, int phoneOrientation, Zoom zoomHandler, ExifData exifData) throws CameraAccessException {
        this.additionalExifInfo = exifData;
        final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
        captureBuilder.addTarget(pictureReader.getSurface());
        captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        // Adds 90 degrees to the phone orientation and wraps at 360; for example, 0 gives 90 and
        // 270 gives 0.
        captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, (phoneOrientation + 90) % 360);

        zoomHandler.applyZoom(captureBuilder);

        if (flash) {
            captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
        } else {
            captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        }

        // The listener is set again for each capture and runs on the camera thread.
        pictureReader.setOnImageAvailableListener(this, cameraThreadHandler);
        // The session must already be configured with the reader Surface, as CameraPreviewHandler
        // does. The result callback does nothing beyond its superclass, so saving is driven only
        // by onImageAvailable.
        cameraCaptureSession.capture(captureBuilder.build(), createCaptureCallback(), cameraThreadHandler);
    }

    private CameraCaptureSession.CaptureCallback createCaptureCallback() {
        return new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
            }
        };
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireLatestImage drops any older queued image; with the reader holding one image,
        // that is the image from this capture. It is closed even when saving throws, so the
        // one-image reader can deliver the next picture.
        try (Image image = reader.acquireLatestImage()) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // A JPEG image has one plane; the array is sized by the buffer's capacity and filled
            // from it.
            byte[] data = new byte[buffer.capacity()];
            buffer.get(data);

            save(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void save(byte[] bytes) throws IOException {
        // The timestamp has one-second resolution, and the same base name is used for the image
        // and its CSV file.
        String filename = "picSure - " + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File imageFile = imageStorageInterface.save(bytes, additionalExifInfo, filename);
        mainActivity.updateStorage(imageFile, imageStorageInterface.getImageUri());

        // The CSV file is reported with a null URI, unlike the image.
        if (SharedSettings.storesAsCSV) {
            File csv = imageStorageInterface.storeCSV(filename, additionalExifInfo);
            mainActivity.updateStorage(csv, null);
        }
    }
}
