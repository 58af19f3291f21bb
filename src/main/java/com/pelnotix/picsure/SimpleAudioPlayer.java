/*
 * Lazily builds one shared SoundPool with three loaded effects and plays each of them on request.
 */
package com.pelnotix.picsure;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

public class SimpleAudioPlayer {

    private static SimpleAudioPlayer audioPlayer;
    private final SoundPool soundPool;
    private final int clickSoundEffect;
    private final int takePictureSoundEffect;
    private final int calibrationCompleteSoundEffect;

    private SimpleAudioPlayer(Activity activity) {
        // Uses the application context so the pool does not depend on the activity that first
        // asked for it.
        Context context = activity.getApplicationContext();
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // At most four effects sound at once.
        soundPool = new SoundPool.Builder().setAudioAttributes(attrs).setMaxStreams(4).build();
        // load returns an id at once while decoding goes on in the background; the play methods
        // use these ids.
        clickSoundEffect = soundPool.load(context, R.raw.click_sound, 1);
        takePictureSoundEffect = soundPool.load(context, R.raw.take_picture, 1);
        calibrationCompleteSoundEffect = soundPool.load(context, R.raw.calibration_complete, 1);
    }

    public static SimpleAudioPlayer getInstance(Activity activity) {
        if (audioPlayer == null) {
            audioPlayer = new SimpleAudioPlayer(activity);
        }
        return audioPlayer;
    }

    public void playClickSound() {
        // Plays at full volume on both channels, with priority 1, no loop and normal speed.
        soundPool.play(clickSoundEffect, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    public void playTakePictureSound() {
        soundPool.play(takePictureSoundEffect, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    public void playCalibrationCompleteSound() {
        soundPool.play(calibrationCompleteSoundEffect, 1.0f, 1.0f, 1, 0, 1.0f);
    }
}
