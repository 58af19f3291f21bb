/*
 * Turns accelerometer and magnetometer events into a compass angle. Each event's three values go
 * into a sliding-window average for that sensor. Once both sensors have reported at least once,
 * every event rebuilds the rotation matrix from the two averages and reports the angle in whole
 * degrees to the callback. Listening starts in the constructor and lasts until stopSensors, and
 * the averaged accelerometer vector is also exposed through getAccelerometerValues.
 */
package com.pelnotix.picsure.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CompassListener implements SensorEventListener {
    /**
     * Window sizes in readings; the magnetometer keeps a longer history, so its average reacts
     * more slowly.
     */
    private static final int ACCELEROMETER_FILTER_SIZE = 15;
    private static final int MAGNETOMETER_FILTER_SIZE = 25;

    private boolean hasGravityData = false;
    private boolean hasGeomagneticData = false;
    private final SensorCallback sensorDataCollector;
    private final SensorManager sensorManager;
    private final Sensor sensorAccelerometer;
    private final Sensor sensorMagneticField;
    private final AverageMeanFilter acceleroMeterValueFilter;
    private final AverageMeanFilter magnetoMeterValueFilter;

    public CompassListener(SensorCallback callback, SensorManager sensorManager) {
        this.sensorDataCollector = callback;
        this.sensorManager = sensorManager;
        this.sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        this.acceleroMeterValueFilter = new AverageMeanFilter(ACCELEROMETER_FILTER_SIZE);
        this.magnetoMeterValueFilter = new AverageMeanFilter(MAGNETOMETER_FILTER_SIZE);

        launchSensors();
    }

    private void launchSensors() {
        sensorManager.registerListener(
                this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL
        );

        sensorManager.registerListener(
                this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
        );
    }

    public void stopSensors() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // A fresh array per event is needed because the filters keep the array references; reusing
        // one array would make every stored entry the same.
        final Float[] values = new Float[3];

        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                processMagnetometer(sensorEvent.values, values);
                hasGeomagneticData = true;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                processAccelerometerValues(sensorEvent.values, values);
                hasGravityData = true;
                break;
        }

        // Both filters need at least one entry before they can average, so no angle is computed
        // until each sensor has delivered.
        if (hasGravityData && hasGeomagneticData) {
            mapToAngle();
        }
    }

    private void processAccelerometerValues(float[] newValues, Float[] values) {
        values[0] = newValues[0];
        values[1] = newValues[1];
        values[2] = newValues[2];

        acceleroMeterValueFilter.add(values);
    }

    private void processMagnetometer(float[] newValues, Float[] values) {
        values[0] = newValues[0];
        values[1] = newValues[1];
        values[2] = newValues[2];

        magnetoMeterValueFilter.add(values);
    }

    private void mapToAngle() {
        float[] R = new float[9];
        float[] I = new float[9];
        // getRotationMatrix returns false when the gravity vector is unusable, for instance in
        // free fall, and then no angle is reported.
        boolean success = SensorManager.getRotationMatrix(
                R, I, acceleroMeterValueFilter.getAverageValues(), magnetoMeterValueFilter.getAverageValues());
        if (success) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(R, orientation);

            // Azimuth minus roll in radians, converted to degrees and shifted into 0 to 360; for
            // example -90 becomes 270, and the int cast then truncates 270.9 to 270.
            float azimuth = (float) ((Math.toDegrees(orientation[0] - orientation[2]) + 360.0) % 360.0);

            sensorDataCollector.onAngleChanged((int) azimuth);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Requires at least one accelerometer event first; each call returns a newly computed array.
     */
    public float[] getAccelerometerValues() {
        return acceleroMeterValueFilter.getAverageValues();
    }
}
