package com.pelnotix.picsure.guiElements;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.pelnotix.picsure.SharedSettings;

/**
 * Vibrates once for the given time, only while haptic feedback is switched on.
 */
public class PhoneVibrator {

    private final Vibrator vibrator;

    public PhoneVibrator(Activity activity) {
        this.vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Reads the setting on every call, so switching haptic feedback takes effect without a new
     * instance.
     */
    public void vibrate(long milliseconds) {
        if (SharedSettings.hapticFeedback) {
            vibrator.vibrate(milliseconds);
        }
    }
}
