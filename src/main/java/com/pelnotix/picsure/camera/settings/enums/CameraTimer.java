/*
 * Self-timer choices, each holding its delay in seconds, from zero for immediate capture up to
 * ten.
 */
package com.pelnotix.picsure.camera.settings.enums;

public enum CameraTimer {

    IMMEDIATE(0),
    THREE_SECOND(3),
    TEN_SECOND(10);

    private final int seconds;

    CameraTimer(int seconds) {
        this.seconds = seconds;
    }

    public int getTimeInSeconds() {
        return seconds;
    }
}
