/*
 * Runs the camera screen: it wires the layout's buttons to camera, sensor and sharing actions, and
 * keeps one CameraController open while the preview surface is available. Flash, sharing and text
 * settings come from the static SharedSettings, loaded in onCreate and saved in onPause. Lens,
 * zoom and aspect ratio live in a CameraSettings object, and a change to any of them closes the
 * controller and builds a new one. Sensor callbacks rotate the buttons and the compass, and
 * captures run at once or after a timer on a single-thread scheduler, with view work posted back
 * to the UI thread.
 */
package com.pelnotix.picsure;

import android.content.Intent;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.net.Uri;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pelnotix.picsure.camera.CameraController;
import com.pelnotix.picsure.camera.CameraTextureListener;
import com.pelnotix.picsure.camera.imageStorage.ExifData;
import com.pelnotix.picsure.camera.settings.CameraSettings;
import com.pelnotix.picsure.camera.settings.enums.AspectRatio;
import com.pelnotix.picsure.camera.settings.enums.CameraTimer;
import com.pelnotix.picsure.camera.settings.enums.CameraType;
import com.pelnotix.picsure.guiElements.ButtonEffects;
import com.pelnotix.picsure.sensors.OrientationChangedCallback;
import com.pelnotix.picsure.sensors.SensorDataCollector;
import com.pelnotix.picsure.sensors.SensorDataUpdater;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements OrientationChangedCallback, SensorDataUpdater {

    /**
     * Null while the camera is closed; stopCameraApp and updateOrientation test for that before
     * using it.
     */
    private CameraController cameraController;

    /**
     * Holds the lens, zoom, aspect ratio and timer choices for the activity's lifetime, so each
     * rebuilt controller starts from them.
     */
    private CameraSettings cameraSettings;

    private SensorDataCollector sensorDataCollector;

    private ButtonEffects buttonEffects;

    // Global variables for UI components
    private RelativeLayout mainPanel;
    private TextureView cameraCanvas;
    private ImageButton lensToggleButton;
    private ImageButton directShareButton;
    private TextView megaPixelView;
    private LinearLayout cameraMenu;
    private ImageButton zoomButton;
    private ImageButton flashButton;
    private ImageButton aspectRatioButton;
    private ImageButton cameraSettingsToggleButton;
    private ImageButton settingsButton;
    private ImageView compassImageView;
    private ImageButton compassButton;
    private ImageButton showLocationButton;
    private ImageButton timerButton;
    private ImageButton galleryButton;

    /**
     * Last orientation accepted by updateOrientation, in degrees, and reused as the capture
     * orientation. It stays 0 until the first change arrives while the camera is open.
     */
    private int previousPhoneOrientation;
    /**
     * Has one worker thread, so the timer animation task and the delayed capture run one after
     * another, never in parallel.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout of the activity using the XML file
        setContentView(R.layout.activity_main);

        // Must run before initializeMenuComponents, which picks the flash and direct-share icons
        // from the loaded values.
        SharedSettings.preload(this);

        PermissionVerifier permissionVerifier = new PermissionVerifier();
        permissionVerifier.verify(this);

        cameraSettings = new CameraSettings();

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorDataCollector = new SensorDataCollector(this, sensorManager);

        initializeMenuComponents();

        // Flips the menu's current enabled state, so the state the layout gives it decides whether
        // the menu starts shown or hidden.
        toggleCameraSettingsMenu();
    }

    private void initializeMenuComponents() {
        buttonEffects = new ButtonEffects(this);
        // Initialize UI components
        mainPanel = findViewById(R.id.main_layout);
        cameraCanvas = findViewById(R.id.cameraPreview);
        directShareButton = findViewById(R.id.btn_direct_share);
        lensToggleButton = findViewById(R.id.btn_flip_cam);
        compassButton = findViewById(R.id.btn_compass);
        showLocationButton = findViewById(R.id.btn_show_location);
        cameraSettingsToggleButton = findViewById(R.id.btn_camera_settings);
        megaPixelView = findViewById(R.id.megaPixels);
        cameraMenu = findViewById(R.id.cameraMenu);
        zoomButton = findViewById(R.id.btn_zoom);
        flashButton = findViewById(R.id.btn_flash);
        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        compassImageView = findViewById(R.id.img_compass_view);
        timerButton = findViewById(R.id.btn_toggle_timer);
        settingsButton = findViewById(R.id.btn_settings);
        galleryButton = findViewById(R.id.btn_open_gallery);
        // Only the off states change the icons here; when a setting is on, the button keeps the
        // image from the layout.
        if (!SharedSettings.usesDirectShare) {
            directShareButton.setImageResource(R.drawable.ic_no_direct_share);
        }
        if (!SharedSettings.usesFlash) {
            flashButton.setImageResource(R.drawable.ic_flash_off);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The preview surface listener and the Play update check are set up only when a permission
        // result arrives, not in onCreate.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Attach a SurfaceTextureListener to set up the camera
        cameraCanvas.setSurfaceTextureListener(new CameraTextureListener(this));

        AppUpdater appUpdater = new AppUpdater(this);
        appUpdater.checkForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the camera before saving releases the controller and sensors whenever the screen
        // leaves the foreground; onResume reopens them.
        stopCameraApp();
        SharedSettings.store(this);
    }

    public void stopCameraApp() {
        // The null check makes repeated calls harmless, and clearing the field makes
        // updateOrientation ignore sensor changes while the camera is closed.
        if (cameraController != null) {
            cameraController.closeCamera();
            cameraController = null;
            sensorDataCollector.stopSensors();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sensorDataCollector.stopCompass();
        // shutdownNow also cancels a timed capture still waiting on the scheduler.
        scheduler.shutdownNow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the camera that onPause closed; if the preview surface is not available yet,
        // this does nothing.
        initializeCameraApp();
    }

    public void initializeCameraApp() {
        try {
            if (cameraCanvas.isAvailable()) {
                // Sensors start first, so the catch branch stops them again if opening the camera
                // fails.
                sensorDataCollector.launchSensors(this, this);
                cameraController = new CameraController(cameraCanvas, this, cameraSettings);
                megaPixelView.setText(cameraSettings.getMegapixels());
            }
        } catch (CameraAccessException e) {
            sensorDataCollector.stopSensors();
            // An access failure finishes the activity and removes its task from the recent-tasks
            // list.
            finishAndRemoveTask();
        }
    }

    public void updateOrientation(int newPhoneOrientation) {
        // Changes are ignored while the camera is closed, so after a reopen the stored orientation
        // can lag behind the phone until it moves again.
        if (previousPhoneOrientation != newPhoneOrientation && cameraController != null) {
            previousPhoneOrientation = newPhoneOrientation;
            // Negated so the buttons turn against the phone's rotation: at orientation 90 each
            // button gets rotation -90.
            updateUserInterface(-newPhoneOrientation);
        }
    }

    private void updateUserInterface(int orientation) {
        // Set rotation of UI buttons according to orientation
        lensToggleButton.setRotation(orientation);
        directShareButton.setRotation(orientation);
        zoomButton.setRotation(orientation);
        timerButton.setRotation(orientation);
        settingsButton.setRotation(orientation);
        showLocationButton.setRotation(orientation);
        cameraSettingsToggleButton.setRotation(orientation);
        megaPixelView.setRotation(orientation);
        flashButton.setRotation(orientation);
        aspectRatioButton.setRotation(orientation);
        timerButton.setRotation(orientation);
        galleryButton.setRotation(orientation);
    }

    public void notifySensorUpdate() {
        // Both compass views turn by the negated angle, so a reading of 30 rotates them by -30.
        int compassAngle = sensorDataCollector.getCompassAngle();
        compassButton.setRotation(-compassAngle);
        compassImageView.setRotation(-compassAngle);
        // The GPS icon is set only once latitude and longitude are both non-zero; a position with
        // either coordinate exactly 0 does not switch it.
        if (sensorDataCollector.getOwnLatitude() != 0 && sensorDataCollector.getOwnLongitude() != 0)
            showLocationButton.setImageResource(R.drawable.ic_gps);
    }

    public void takePicture(View view) throws CameraAccessException {
        // IMMEDIATE captures on the calling thread; any other timer hands the capture to the
        // scheduler.
        if (cameraSettings.getSelectedCameraTimer() == CameraTimer.IMMEDIATE) {
            takePictureProcedure(view);
        } else {
            scheduleTakePicture(view);
        }
    }

    /**
     * Two tasks share the scheduler: a repeating one that posts the timer animation to the UI
     * thread every second starting at 0, and a one-shot capture that runs after the timer's
     * seconds and cancels the repeater first. With a 3-second timer the animation is posted at
     * about 0, 1 and 2 seconds and the capture runs at 3.
     */
    private void scheduleTakePicture(View view) {
        // Play the timer animation every second until the picture is taken
        ScheduledFuture<?> scheduledFuture = scheduler.scheduleAtFixedRate(() ->
                runOnUiThread(() -> buttonEffects.playTimerAnimation(view)), 0, 1, TimeUnit.SECONDS);
        // Take the picture once the selected timer has elapsed
        scheduler.schedule(() -> {
            try {
                // Cancelling first stops further animation ticks before the capture. The true flag
                // would interrupt a running tick, but on this one-thread pool none can be running
                // while this task is.
                scheduledFuture.cancel(true);
                takePictureProcedure(view);
            } catch (CameraAccessException e) {
                // A failed delayed capture restarts the camera instead of propagating the error,
                // because no caller is waiting on this background task. The restart touches views,
                // so it runs on the UI thread.
                runOnUiThread(() -> {
                    stopCameraApp();
                    initializeCameraApp();
                });
            }
        }, cameraSettings.getSelectedCameraTimer().getTimeInSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Runs on the caller's thread for immediate shots and on the scheduler thread for timed ones;
     * the effects touch views, so they run on the UI thread.
     * It needs an open cameraController, or it will fail with a null reference.
     */
    private void takePictureProcedure(View view) throws CameraAccessException {
        // The animation is posted rather than run inline, so it may start after the capture call
        // below has begun.
        runOnUiThread(() -> buttonEffects.playTakePictureAnimation(mainPanel, view));
        // Determine the orientation to use for taking a picture, considering the front camera if needed
        int orientationToTakePicture = previousPhoneOrientation;
        // Front-lens captures turn the orientation by half a turn, wrapped into 0 to 359: 90
        // becomes 270, and 270 becomes 450 % 360 = 90.
        if (CameraType.FRONT.getCameraId() == cameraSettings.getSelectedLens().getCameraId()) {
            orientationToTakePicture += 180;
            orientationToTakePicture %= 360;
        }
        // Flash and sensor values are read at capture time, so a flash toggle applies to the next
        // shot without reopening the camera.
        cameraController.takePicture(orientationToTakePicture, SharedSettings.usesFlash, new ExifData(
                sensorDataCollector.getCompassAngle(),
                sensorDataCollector.getOwnLatitude(),
                sensorDataCollector.getOwnLongitude(),
                sensorDataCollector.getOwnAltitude()
        ));
    }

    /**
     * The file is always registered with the gallery; the share sheet opens only when direct share
     * is on and a uri was supplied.
     */
    public void updateStorage(File photoFile, Uri uri) {
        updateGallery(photoFile);
        if (SharedSettings.usesDirectShare && uri != null) {
            sharePhoto(uri);
        }
    }

    private void updateGallery(File photoFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photoFile);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private void sharePhoto(Uri imageUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Wrapped in a chooser so the user picks the target app each time.
        startActivity(Intent.createChooser(intent, "Share Image"));
    }

    public void flipCamera(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        // The new lens takes effect by closing the controller and building a fresh one from
        // cameraSettings.
        cameraSettings.selectNextCameraLens();
        stopCameraApp();
        initializeCameraApp();
    }

    public void toggleDirectShare(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        // Only the static flag and the icon change; updateStorage reads the flag after each save,
        // and onPause persists it.
        SharedSettings.usesDirectShare = !SharedSettings.usesDirectShare;
        if (SharedSettings.usesDirectShare) {
            directShareButton.setImageResource(R.drawable.ic_direct_share);
        } else {
            directShareButton.setImageResource(R.drawable.ic_no_direct_share);
        }
    }

    public void showGPS(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        // The coordinates are joined as plain number text, so a latitude of 48.1 and a longitude
        // of 11.5 give query=48.1,11.5.
        String geoUri = "https://www.google.com/maps/search/?api=1&query=" + sensorDataCollector.getOwnLatitude() + "," + sensorDataCollector.getOwnLongitude();
        Uri uri = Uri.parse(geoUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent, null);
    }

    public void toggleCompassView(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        // Alpha 0 means hidden; any other value, including the layout's starting one, is treated
        // as visible and switches to hidden.
        if (compassImageView.getAlpha() == 0.0F) {
            compassImageView.setAlpha(1.0F);
        } else {
            compassImageView.setAlpha(0.0F);
        }
    }

    public void toggleCameraSettings(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        toggleCameraSettingsMenu();
    }

    private void toggleCameraSettingsMenu() {
        // The menu's enabled flag doubles as its shown or hidden state, and every child follows it
        // so the menu's buttons are disabled together with it.
        boolean cameraSettingsEnabled = !cameraMenu.isEnabled();
        cameraMenu.setEnabled(cameraSettingsEnabled);
        if (cameraSettingsEnabled) {
            cameraMenu.setVisibility(View.VISIBLE);
        } else {
            cameraMenu.setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < cameraMenu.getChildCount(); i++) {
            View child = cameraMenu.getChildAt(i);
            child.setEnabled(cameraSettingsEnabled);
        }
    }

    public void toggleZoom(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        // Any level other than 1, 2 or 4 shows the 8x icon.
        int zoomLevel = cameraSettings.increaseZoom();
        if (zoomLevel == 1) {
            zoomButton.setImageResource(R.drawable.ic_zoom_1x);
        } else if (zoomLevel == 2) {
            zoomButton.setImageResource(R.drawable.ic_zoom_2x);
        } else if (zoomLevel == 4) {
            zoomButton.setImageResource(R.drawable.ic_zoom_4x);
        } else {
            zoomButton.setImageResource(R.drawable.ic_zoom_8x);
        }
        // Reopened so the new controller is built with the new zoom.
        stopCameraApp();
        initializeCameraApp();
    }

    public void toggleFlash(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        SharedSettings.usesFlash = !SharedSettings.usesFlash;
        if (SharedSettings.usesFlash) {
            flashButton.setImageResource(R.drawable.ic_flash_on);
        } else {
            flashButton.setImageResource(R.drawable.ic_flash_off);
        }
    }

    public void toggleAspectRatio(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        AspectRatio aspectRatio = cameraSettings.toggleAspectRatio();
        // NORMAL maps to the 4:3 icon and every other ratio to the 16:9 icon.
        if (aspectRatio.equals(AspectRatio.NORMAL)) {
            aspectRatioButton.setImageResource(R.drawable.ic_4_3_aspect_ratio);
        } else {
            aspectRatioButton.setImageResource(R.drawable.ic_16_9_aspect_ratio);
        }
        stopCameraApp();
        initializeCameraApp();
    }

    public void showSettings(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void openGallery(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void toggleTimer(View view) {
        buttonEffects.playDefaultButtonEffect(view);
        CameraTimer cameraTimer = cameraSettings.toggleCameraTimer();
        // Any timer other than IMMEDIATE and THREE_SECOND shows the 10-second icon.
        if (CameraTimer.IMMEDIATE == cameraTimer) {
            timerButton.setImageResource(R.drawable.ic_timer_off);
        } else if (CameraTimer.THREE_SECOND == cameraTimer) {
            timerButton.setImageResource(R.drawable.ic_timer_3_sec);
        } else {
            timerButton.setImageResource(R.drawable.ic_timer_10_sec);
        }
    }

}
