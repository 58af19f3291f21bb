package com.pelnotix.picsure.camera.settings.enums;

/**
 * Lenses; getCameraId gives the position in the platform's camera id list and in values().
 */
public enum CameraType {

    /**
     * Ids 0 and 1 equal ordinal(), so values()[getCameraId()] gives back the same constant.
     */
    BACK(0),
    FRONT(1);

    private final int cameraId;

    CameraType(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getCameraId() {
        return cameraId;
    }
}
