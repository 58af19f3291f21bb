/*
 * Picks a camera output size for preview surfaces. Among the sizes the camera offers for
 * SurfaceTexture, it takes the largest-area one whose height equals the width scaled by 3/4, or by
 * 9/16 for widescreen.
 */
package com.pelnotix.picsure.camera.resolutionTools;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.pelnotix.picsure.camera.settings.enums.AspectRatio;

public class ResolutionCalculator {

    public Size findHighestResolutionForAspectRatio(CameraCharacteristics cc, AspectRatio aspectRatio) {
        Size result = null;
        Size highestMatch = null;

        // Falls back to the last listed size when none matches the aspect ratio
        for(Size outputSize: getSupportedResolutions(cc)) {
            int width = outputSize.getWidth();
            int height = outputSize.getHeight();
            result = outputSize;

            // Sizes need not be listed largest first, so each match is compared by its area
            if (resolutionMatchesAspectRatio(width, height, aspectRatio) && (highestMatch == null
                    || width * height > highestMatch.getWidth() * highestMatch.getHeight())) {
                highestMatch = outputSize;
            }
        }

        // An empty size list leaves both values null, so null is returned.
        return highestMatch != null ? highestMatch : result;
    }

    private Size[] getSupportedResolutions(CameraCharacteristics cc) {
        return cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class);
    }

    private boolean resolutionMatchesAspectRatio(int width, int height, AspectRatio aspectRatio) {
        // The test is exact equality after truncation. A width of 4032 gives 4032/4*3 = 3024 for
        // NORMAL, and 1920 gives 1920/16*9 = 1080 otherwise. So 1440x1080 passes NORMAL, but
        // 1440x1081 does not.
        return height == (aspectRatio.equals(AspectRatio.NORMAL)
                ? convertAspectRatio(width, 4f, 3f)
                : convertAspectRatio(width, 16f, 9f));
    }

    private int convertAspectRatio(int number, float sourceAspectRatio, float destinationAspectRatio) {
        return (int) (number / sourceAspectRatio * destinationAspectRatio);
    }
}
