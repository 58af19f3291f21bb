/*
 * Holds the camera choices the user cycles through: lens, zoom, aspect ratio, self-timer and a
 * formatted megapixel label. Each toggle moves to the next value in a fixed cycle and returns it,
 * so callers can update the display from the result.
 */
package com.pelnotix.picsure.camera.settings;

import com.pelnotix.picsure.camera.settings.enums.AspectRatio;
import com.pelnotix.picsure.camera.settings.enums.CameraTimer;
import com.pelnotix.picsure.camera.settings.enums.CameraType;

import java.text.DecimalFormat;

public class CameraSettings {

    private CameraType selectedLens = CameraType.BACK;
    private int maxNumberOfLenses;
    private int zoomFactor = 1;
    private AspectRatio aspectRatio = AspectRatio.NORMAL;
    private CameraTimer selectedCameraTimer = CameraTimer.IMMEDIATE;
    private String megapixels;

    public int getZoomFactor() {
        return zoomFactor;
    }

    public int increaseZoom() {
        // Doubles through 1, 2, 4 and 8, then wraps back to 1.
        zoomFactor *= 2;
        if (zoomFactor > 8) {
            zoomFactor = 1;
        }

        return zoomFactor;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public AspectRatio toggleAspectRatio() {
        if (aspectRatio.equals(AspectRatio.NORMAL)) {
            aspectRatio = AspectRatio.WIDESCREEN;
        } else {
            aspectRatio = AspectRatio.NORMAL;
        }

        return aspectRatio;
    }

    public CameraType getSelectedLens() {
        return selectedLens;
    }

    public void setMaxNumberOfLenses(int numberOfLenses) {
        maxNumberOfLenses = numberOfLenses;
    }

    public void selectNextCameraLens() {
        // Steps through CameraType by camera id modulo the lens count: id 0 with 2 lenses gives 1,
        // then 1 gives 0. setMaxNumberOfLenses must be called with a positive count first, because
        // 0 makes the modulo throw ArithmeticException.
        int nextIndex = (selectedLens.getCameraId() + 1) % maxNumberOfLenses;

        // The enum's declaration order must match the camera ids for this index to pick the
        // intended lens.
        selectedLens = CameraType.values()[nextIndex];
    }

    public CameraTimer getSelectedCameraTimer() {
        return selectedCameraTimer;
    }

    public CameraTimer toggleCameraTimer() {
        // The timer cycles from immediate to three seconds, to ten seconds, and back to immediate.
        if (CameraTimer.IMMEDIATE == selectedCameraTimer) {
            selectedCameraTimer = CameraTimer.THREE_SECOND;
        } else if (CameraTimer.THREE_SECOND == selectedCameraTimer) {
            selectedCameraTimer = CameraTimer.TEN_SECOND;
        } else {
            selectedCameraTimer = CameraTimer.IMMEDIATE;
        }

        return selectedCameraTimer;
    }

    public void setNumberOfMegapixels(float megapixels) {
        // The pattern keeps one decimal and drops a trailing zero: 12.34 becomes "12.3", and 12.0
        // becomes "12".
        this.megapixels = new DecimalFormat("#.#").format(megapixels);
    }

    public String getMegapixels() {
        return megapixels + "MP";
    }
}
