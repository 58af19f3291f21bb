/*
 * Two aspect ratio choices, each carrying a fixed integer code that getValue returns.
 */
package com.pelnotix.picsure.camera.settings.enums;

public enum AspectRatio {

    NORMAL(0),
    WIDESCREEN(1);

    private final int value;

    AspectRatio(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
