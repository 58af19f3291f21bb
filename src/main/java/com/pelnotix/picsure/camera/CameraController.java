package com.pelnotix.picsure.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.pelnotix.picsure.MainActivity;
import com.pelnotix.picsure.camera.imageStorage.ExifData;
import com.pelnotix.picsure.camera.imageStorage.ImageStorageInterface;
import com.pelnotix.picsure.camera.imageStorage.StorageStrategy;
import com.pelnotix.picsure.camera.resolutionTools.ResolutionCalculator;
import com.pelnotix.picsure.camera.resolutionTools.Zoom;
import com.pelnotix.picsure.camera.settings.CameraSettings;
import com.pelnotix.picsure.camera.settings.enums.AspectRatio;
import com.pelnotix.picsure.camera.settings.enums.CameraType;

/** CameraController Facade that handles all CameraComponentRoles */
public class CameraController extends CameraDevice.StateCallback {
    // Created Handlers:
    private CameraPreviewHandler cameraPreviewHandler;
    private TakePictureHandler takePictureHandler;

    // Android camera components:
    private final CameraManager androidCameraManager;
    private final CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;

    // Initialized in initCameraResolution():
    private Size previewSize;
    private ImageReader pictureReader;

    // Camera-Handling Thread:
    private HandlerThread cameraBackgroundThread;
    private Handler cameraThreadHandler;

    // Other:
    private final String cameraId;
    private final CameraSettings cameraSettings;
    private final ImageStorageInterface imageStorageInterface;
    private final ResolutionCalculator resolutionCalculator;
    private final Zoom zoomHandler;
    private final TextureView cameraPreview;

    /**
     * Creates the controller and opens the selected camera
     * @param cameraPreview the view in which the images from the camera will be displayed
     * @param activity the MainActivity that opens the camera
     * @param cameraSettings the camera settings to use
     * @throws CameraAccessException if the camera cannot be accessed
     */
    public CameraController(TextureView cameraPreview, MainActivity activity, CameraSettings cameraSettings) throws CameraAccessException {
        int lensIndex = cameraSettings.getSelectedLens().getCameraId();

        this.resolutionCalculator = new ResolutionCalculator();
        this.androidCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // The selected lens number is used as an index into the platform's camera id list, so it
        // must be below the list length or this throws an ArrayIndexOutOfBoundsException.
        this.cameraId = this.androidCameraManager.getCameraIdList()[lensIndex];
        this.imageStorageInterface = new StorageStrategy().getStorageStrategy(activity);
        this.cameraPreview = cameraPreview;
        this.characteristics = this.androidCameraManager.getCameraCharacteristics(this.cameraId);
        this.cameraSettings = cameraSettings;
        this.zoomHandler = new Zoom(cameraSettings.getZoomFactor(), characteristics);

        // Prepare Camera app:
        this.setNumberOfLenses();
        // The background thread must exist before launchCamera, because both handlers and
        // openCamera receive cameraThreadHandler.
        this.startCameraBackgroundThread();
        // initCameraResolution must run before launchCamera: it sets previewSize and
        // pictureReader, which the handlers take in their constructors.
        this.initCameraResolution();
        this.launchCamera(activity);
    }

    private void setNumberOfLenses() throws CameraAccessException {
        // Caps the lens count at the number of CameraType values, so a phone with more cameras
        // than types only exposes as many lenses as there are types.
        cameraSettings.setMaxNumberOfLenses(
                Math.min(this.androidCameraManager.getCameraIdList().length, CameraType.values().length));
    }

    private void startCameraBackgroundThread() {
        this.cameraBackgroundThread = new HandlerThread("Camera background thread");
        cameraBackgroundThread.start();

        this.cameraThreadHandler = new Handler(cameraBackgroundThread.getLooper());
    }

    private void initCameraResolution() {
        /* Set resolution of picture: */
        Size highestResolution = resolutionCalculator.findHighestResolutionForAspectRatio(
                characteristics, cameraSettings.getAspectRatio()
        );

        // Holds at most one image at a time, so each capture's JPEG must be read and closed before
        // the next one can arrive.
        pictureReader = ImageReader.newInstance(
                highestResolution.getWidth(),
                highestResolution.getHeight(),
                ImageFormat.JPEG,
                1);

        // Width and height are each divided by 1000 before multiplying, giving megapixels as a
        // float; for example 4000 x 3000 gives 4.0 * 3.0 = 12.0.
        cameraSettings.setNumberOfMegapixels(
                highestResolution.getWidth() / 1000f * (highestResolution.getHeight() / 1000f));

        /* Set correct aspect ratio of preview: */
        float scaler = (float) highestResolution.getHeight() / cameraPreview.getWidth();
        float aspectRatio = highestResolution.getWidth() / scaler;

        if (cameraSettings.getAspectRatio().equals(AspectRatio.NORMAL))
            previewSize = new Size(1280, 1024);
        else
            previewSize = new Size(1920, 1080);

        // Stretches the view vertically so its height matches the scaled picture length; in the
        // example above, a 1920 px tall view gets a scale of 0.75.
        cameraPreview.setScaleY(aspectRatio / cameraPreview.getHeight());
    }

    private void launchCamera(MainActivity activity) throws CameraAccessException {
        cameraPreviewHandler = new CameraPreviewHandler(cameraPreview, previewSize, cameraThreadHandler);
        takePictureHandler = new TakePictureHandler(imageStorageInterface, cameraThreadHandler, pictureReader, activity);

        // The open result arrives later on the camera thread through onOpened, onDisconnected or
        // onError, so cameraDevice stays null until one of them runs.
        androidCameraManager.openCamera(cameraId, this, cameraThreadHandler);
    }

    @Override
    public void onOpened(@NonNull CameraDevice camera) {
        try {
            this.cameraDevice = camera;
            cameraPreviewHandler.startCameraPreviewFor(camera, pictureReader, zoomHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice camera) {
        this.cameraDevice = camera;
        this.closeCamera();
    }

    @Override
    public void onError(@NonNull CameraDevice camera, int error) {
        this.cameraDevice = camera;
        this.closeCamera();
    }

    /**
     * Closes the preview session, then the device, and only then stops the thread that was
     * handling their callbacks. Before onOpened there is no device to close yet; once an error or
     * disconnect has closed everything, a later call from onPause does nothing.
     */
    public void closeCamera() {
        if (cameraBackgroundThread == null) return;
        cameraPreviewHandler.close();
        if (cameraDevice != null) cameraDevice.close();
        cameraDevice = null;
        stopCameraPreviewUpdater();
    }

    private void stopCameraPreviewUpdater() {
        try {
            cameraBackgroundThread.quitSafely();
            // Blocks until the camera thread has finished the messages already queued to it; a
            // callback running on that thread itself cannot wait for it.
            if (Thread.currentThread() != cameraBackgroundThread) cameraBackgroundThread.join();

            cameraThreadHandler.removeCallbacks(cameraBackgroundThread);
            cameraBackgroundThread = null;
            cameraThreadHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a configured capture session; before the preview's onConfigured runs, the session
     * passed on is null.
     */
    public void takePicture(int phoneOrientation, boolean flash, ExifData additionalExifInfo) throws CameraAccessException {
        takePictureHandler.takePictureForDevice(
                this.cameraDevice,
                cameraPreviewHandler.getCameraCaptureSession(),
                flash, phoneOrientation, zoomHandler, additionalExifInfo
        );
    }
}
