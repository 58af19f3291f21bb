/*
 * Runs compass, orientation, location and compass calibration through MainActivity and
 * SettingsActivity, driven by real sensor events from Robolectric's SensorManager. Sensors are
 * registered before each activity starts, so the activity's own listeners pick them up. The tests
 * then check how the views rotate, which tags and orientations the captures carry, which icon and
 * map link the location shows, and how the calibration popup behaves. The capture tests rely on
 * the same shadows and helpers from DeviceStandIn as the camera tests.
 */
package com.pelnotix.picsure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Size;
import android.view.View;
import android.widget.PopupWindow;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/** Compass, orientation, location and compass calibration, from the activities' own start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceStandIn.CaptureSessionShadow.class, DeviceStandIn.JpegImageShadow.class})
public class SensorTest {

    private Sensor accelerometer;
    private Sensor magnetometer;

    // Every test gets a fresh Robolectric environment, so both sensors have to be registered again
    // before any activity starts.
    @Before
    public void setUp() {
        accelerometer = DeviceStandIn.addSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = DeviceStandIn.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private MainActivity start() {
        DeviceStandIn.addCamera("0", new Size(4000, 3000));
        return DeviceStandIn.start().get();
    }

    /** Lying flat with magnetic north to the phone's right: the top points west, heading 270. */
    private void headWest() {
        DeviceStandIn.send(magnetometer, 22, 0, -40);
        DeviceStandIn.send(accelerometer, 0, 0, 9.81f);
    }

    @Test
    public void compassHeadingTurnsTheCompassAndIsThePictureBearing() throws Exception {
        MainActivity activity = start();
        headWest();
        // Both the compass button and the compass image turn by minus the heading, within 0.5
        // degrees.
        assertEquals(-270f, activity.findViewById(R.id.btn_compass).getRotation(), 0.5f);
        assertEquals(-270f, activity.findViewById(R.id.img_compass_view).getRotation(), 0.5f);

        DeviceStandIn.shoot(activity);
        // The 270 degree heading becomes the picture's destination bearing, written in hundredths.
        assertEquals("27000/100", DeviceStandIn.latestExif().getAttribute(ExifInterface.TAG_GPS_DEST_BEARING));

        View compassView = activity.findViewById(R.id.img_compass_view);
        // The compass button toggles the compass image between hidden (alpha 0) and shown (alpha
        // 1).
        activity.findViewById(R.id.btn_compass).performClick();
        assertEquals(0f, compassView.getAlpha(), 0f);
        activity.findViewById(R.id.btn_compass).performClick();
        assertEquals(1f, compassView.getAlpha(), 0f);
    }

    @Test
    public void orientationCounterRotatesTheButtonsAndTurnsTheCapture() {
        MainActivity activity = start();
        // Reports come at most once a second, counted from the clock's start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With gravity along the negative x axis, the expected quarter turn counter-rotates the
        // buttons by -90. The capture carries orientation 180, where the camera tests see 90 at
        // rest.
        DeviceStandIn.send(accelerometer, -9.81f, 0, 0);
        assertEquals(-90f, activity.findViewById(R.id.btn_flip_cam).getRotation(), 0f);
        assertEquals(-90f, activity.findViewById(R.id.megaPixels).getRotation(), 0f);
        assertEquals(180, (int) DeviceStandIn.shoot(activity).get(CaptureRequest.JPEG_ORIENTATION));
    }

    @Test
    public void sensorsStopWhileThePreviewIsClosedAndTheCompassWhenTheScreenEnds() {
        DeviceStandIn.addCamera("0", new Size(4000, 3000));
        ActivityController<MainActivity> screen = DeviceStandIn.start();
        ShadowSensorManager sensors = shadowOf(screen.get().getSystemService(SensorManager.class));
        // Two listeners are registered while the screen runs. Pausing leaves one, resuming brings
        // back two, and destroying the screen removes all of them.
        assertEquals(2, sensors.getListeners().size());
        screen.pause();
        assertEquals(1, sensors.getListeners().size());
        screen.resume();
        assertEquals(2, sensors.getListeners().size());
        screen.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void locationFixShowsGpsAndOpensTheMapsLink() {
        MainActivity activity = start();
        // The fix supplies the coordinates, and headWest supplies sensor readings. Once the fix
        // has arrived, the location button is expected to show the GPS icon.
        DeviceStandIn.deliverFix(activity, 48.8584, 2.2945, 35);
        headWest();
        assertEquals(R.drawable.ic_gps, DeviceStandIn.iconOf(activity.findViewById(R.id.btn_show_location)));

        activity.findViewById(R.id.btn_show_location).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The link is expected to carry the latitude and longitude as given, joined by a comma.
        assertEquals("https://www.google.com/maps/search/?api=1&query=48.8584,2.2945", maps.getDataString());
    }

    @Test
    public void calibrationCompletesAfterAFigureEightAndCloses() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // After this toggle, haptic feedback is expected to be on, as the 200 ms vibration check
        // below requires.
        settings.findViewById(R.id.toggleHapticFeedback).performClick();
        settings.findViewById(R.id.btn_calibrate_compass).performClick();
        PopupWindow popup = shadowOf(settings.getApplication()).getLatestPopupWindow();
        View figure = popup.getContentView().findViewById(R.id.figure_eight);
        View completed = popup.getContentView().findViewById(R.id.calibration_completed_img);
        assertEquals(0f, completed.getAlpha(), 0f);

        // One magnetometer reading comes first. Then 60 accelerometer samples, 40 per turn, give
        // one and a half turns over 6 s of looper time. x and z swing between ±20, and y stays
        // between 5 and 15.
        DeviceStandIn.send(magnetometer, 22, 0, -40);
        for (int i = 0; i < 60; i++) {
            double turn = 2 * Math.PI * i / 40;
            DeviceStandIn.send(accelerometer, (float) (20 * Math.sin(turn)), (float) (10 + 5 * Math.cos(turn)),
                    (float) (20 * Math.cos(turn)));
        }
        assertTrue(figure.getRotation() > 0);
        assertEquals(1f, completed.getAlpha(), 0f);
        assertTrue(DeviceStandIn.sounds(settings).wasResourcePlayed(R.raw.calibration_complete));
        assertEquals(200, shadowOf(settings.getSystemService(Vibrator.class)).getMilliseconds());

        // Once calibration is complete, further readings must leave the figure's rotation
        // unchanged.
        float rotation = figure.getRotation();
        DeviceStandIn.send(accelerometer, -20, 15, 20);
        assertEquals(rotation, figure.getRotation(), 0f);

        // The stop button closes the popup.
        popup.getContentView().findViewById(R.id.stop_calibrating).performClick();
        assertFalse(popup.isShowing());
    }
}
