/*
 * Callback through which an orientation listener reports the rotation it computed.
 */
package com.pelnotix.picsure.sensors;

public interface OrientationChangedCallback {

    void updateOrientation(int orientation);
}
