/*
 * Central store for sensor readings: it serves as the callback for the compass and GPS listeners,
 * keeps the latest angle and location, and notifies its updater about new data at most once per 50
 * ms. The compass starts in the constructor, while GPS and orientation listening start only with
 * launchSensors. The getters are synchronized with the callbacks that write the same fields.
 */
package com.pelnotix.picsure.sensors;

import android.hardware.SensorManager;
import android.location.Location;

import androidx.appcompat.app.AppCompatActivity;

public class SensorDataCollector implements SensorCallback {

    private volatile int compassAngle;
    private volatile Location location = new Location("");
    private final SensorDataUpdater sensorDataUpdater;
    private long dataTimestamp;
    private final CompassListener compass;
    private GPSListener gps;
    private SquaredOrientationListener squaredOrientationListener;

    public SensorDataCollector(SensorDataUpdater sensorDataUpdater, SensorManager sensorManager) {
        this.sensorDataUpdater = sensorDataUpdater;
        this.dataTimestamp = System.currentTimeMillis();
        this.compass = new CompassListener(this, sensorManager);
        // Clears the placeholder location, so latitude, longitude and altitude read 0 until the
        // first fix arrives.
        this.location.reset();
    }

    public void launchSensors(AppCompatActivity activity, OrientationChangedCallback orientationCallback){
        gps = new GPSListener(activity, this);
        squaredOrientationListener = new SquaredOrientationListener(activity.getApplicationContext(), orientationCallback);
    }

    /** Stops what launchSensors started; launchSensors starts it again. */
    public void stopSensors() {
        // launchSensors must have run first, or these fields are still null.
        gps.stopLocationUpdates();
        squaredOrientationListener.disable();
    }

    /** The compass runs from construction until the screen that built this is destroyed. */
    public void stopCompass() {
        compass.stopSensors();
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public synchronized void onAngleChanged(int azimuth) {
        long currentTimestamp = System.currentTimeMillis();
        compassAngle = azimuth;

        // The angle is stored on every call, but the updater fires only if more than 50 ms have
        // passed since the last notification or since construction; calls 30 ms and then 60 ms
        // after a notification give no notice and then one.
        if(currentTimestamp - dataTimestamp > 50) {
            dataTimestamp = currentTimestamp;
            sensorDataUpdater.notifySensorUpdate();
        }
    }

    public synchronized double getOwnLatitude() {
        return this.location.getLatitude();
    }

    public synchronized double getOwnLongitude() {
        return this.location.getLongitude();
    }

    public synchronized double getOwnAltitude() {
        return this.location.getAltitude();
    }

    public synchronized int getCompassAngle() {
        return this.compassAngle;
    }

    /**
     * Not synchronized; delegates to the compass filter, which needs at least one accelerometer
     * reading first.
     */
    public float[] getAccelerometerValues() {
        return compass.getAccelerometerValues();
    }
}
