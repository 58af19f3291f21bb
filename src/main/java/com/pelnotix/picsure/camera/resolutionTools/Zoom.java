/*
 * Computes a centered crop of the sensor's active array whose sides are 1/zoomFactor of the full
 * size, then sets it as the capture request's crop region.
 */
package com.pelnotix.picsure.camera.resolutionTools;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;

public class Zoom {

    private final int zoomFactor;
    private final Rect sensorSize;

    public Zoom(int zoomFactor, CameraCharacteristics cc) {
        this.zoomFactor = zoomFactor;
        sensorSize = cc.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
    }

    public void applyZoom(CaptureRequest.Builder captureRequest) {
        int centerX = sensorSize.width() / 2;
        int centerY = sensorSize.height() / 2;
        // For a 4000x3000 array and a factor of 2, the deltas are 1000 and 750, giving the
        // rectangle from 1000,750 to 3000,2250. A factor of 1 yields the whole array.
        int deltaX = (int) ((0.5f * sensorSize.width()) / zoomFactor);
        int deltaY = (int) ((0.5f * sensorSize.height()) / zoomFactor);

        Rect zoom = new Rect();
        zoom.set(centerX - deltaX, centerY - deltaY, centerX + deltaX, centerY + deltaY);
        captureRequest.set(CaptureRequest.SCALER_CROP_REGION, zoom);
    }
}
