/*
 * Snaps raw orientation readings to the nearest multiple of 90 degrees and passes them on at most
 * once per second, starting as soon as it is constructed.
 */
package com.pelnotix.picsure.sensors;

import android.content.Context;
import android.view.OrientationEventListener;

public class SquaredOrientationListener extends OrientationEventListener {

    private long previousTimestamp = 0L;
    private final OrientationChangedCallback callbackActivity;

    public SquaredOrientationListener(Context context, OrientationChangedCallback orientationCallback){
        super(context);
        this.callbackActivity = orientationCallback;
        enable();
    }

    @Override
    public void onOrientationChanged(int rawOrientation) {
        int orientation;
        // 45 to 134 gives 90, 135 to 224 gives 180, 225 to 314 gives 270, and anything else gives
        // 0, including the -1 reported when the device lies flat.
        if(rawOrientation < 315 && rawOrientation >= 45) {
            if(rawOrientation < 135) {
                orientation = 90;
            } else if(rawOrientation < 225) {
                orientation = 180;
            } else {
                orientation = 270;
            }
        } else {
            orientation = 0;
        }

        long currentTimestamp = System.currentTimeMillis();
        // Readings inside the one-second window are dropped, not deferred; the zero start value
        // lets the first one through.
        if(currentTimestamp - previousTimestamp > 1000) {
            callbackActivity.updateOrientation(orientation);
            previousTimestamp = currentTimestamp;
        }
    }
}
