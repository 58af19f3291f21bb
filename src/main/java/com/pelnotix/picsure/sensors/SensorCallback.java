/*
 * Callback that receives compass angles and location fixes from the sensor listeners.
 */
package com.pelnotix.picsure.sensors;

import android.location.Location;

public interface SensorCallback {

    void onAngleChanged(int angle);

    void onLocationChanged(Location location);
}
