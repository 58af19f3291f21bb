/*
 * Bundles feedback for user actions: each method pairs a sound from the audio player with a scale
 * animation and a vibration, and the picture and calibration effects also flash the main layout or
 * reveal an icon. The audio player comes from SimpleAudioPlayer.getInstance, while the vibrator
 * and animations are built per instance.
 */
package com.pelnotix.picsure.guiElements;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnotix.picsure.SimpleAudioPlayer;

public class ButtonEffects {

    private final SimpleAudioPlayer simpleAudioPlayer;
    private final PhoneVibrator vibrator;
    private final Animations animations = new Animations();

    public ButtonEffects(Activity activity) {
        this.simpleAudioPlayer = SimpleAudioPlayer.getInstance(activity);
        this.vibrator = new PhoneVibrator(activity);
    }

    public void playDefaultButtonEffect(View button){
        simpleAudioPlayer.playClickSound();

        // Factor 1.6 starts the view at 160% size; the settings and calibration effects use 1.02,
        // only 2% larger.
        animations.playScaleAnimation(button, 1.6f);
        vibrator.vibrate(100);
    }

    public void playSettingsButtonEffect(View button){
        simpleAudioPlayer.playClickSound();

        animations.playScaleAnimation(button, 1.02f);
        vibrator.vibrate(100);
    }

    public void playTakePictureAnimation(RelativeLayout mainLayout, View takePictureButton) {
        simpleAudioPlayer.playTakePictureSound();

        animations.playScaleAnimation(takePictureButton,1.6f);
        // The flash replaces the main layout's background, which is black once the transition
        // ends.
        animations.startFlashAnimation(mainLayout);
        vibrator.vibrate(200);
    }

    public void playTimerAnimation(View button) {
        animations.playScaleAnimation(button, 1.6f);
        simpleAudioPlayer.playClickSound();
        vibrator.vibrate(50);
    }

    public void playCalibrationCompleteEffect(ImageView finishedCalibrationIcon) {
        simpleAudioPlayer.playCalibrationCompleteSound();

        // Makes the icon fully opaque before it pulses, so it shows even if it started hidden or
        // faded.
        finishedCalibrationIcon.setAlpha(1f);
        animations.playScaleAnimation(finishedCalibrationIcon, 1.02f);
        vibrator.vibrate(200);
    }
}
