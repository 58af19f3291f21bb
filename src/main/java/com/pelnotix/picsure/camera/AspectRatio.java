/*
 * Defines two aspect ratios, each carrying a fixed integer code (0 or 1) that getValue returns.
 */
package com.pelnotix.picsure.camera;

public enum AspectRatio {
    NORMAL (0),
    WIDESCREEN (1);


    private final int value;

    AspectRatio (int value) {
        this.value = value;
    }

    public int getValue () {
        return this.value;
    }
}
