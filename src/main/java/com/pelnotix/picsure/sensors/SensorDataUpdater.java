/*
 * Callback notified, at a throttled rate, that new sensor data is available.
 */
package com.pelnotix.picsure.sensors;

public interface SensorDataUpdater {

    void notifySensorUpdate();
}
