/*
 * Shows a centred calibration popup and decides, from a stream of accelerometer readings, when the
 * device has been moved enough. Each reading passed to updateAccelerometerValues adds the per-axis
 * change since the previous reading, turns the figure-eight image on each detected movement and
 * records which directions were seen. Once the time, direction and total-change conditions all
 * hold together, the completion effect plays once and later readings are ignored. The stop button
 * plays a click effect and closes the popup.
 */
package com.pelnotix.picsure.sensors;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.pelnotix.picsure.R;
import com.pelnotix.picsure.guiElements.ButtonEffects;

public class CompassCalibrationPopup {
    /**
     * A reading counts as movement only if some axis changed by more than this since the previous
     * reading.
     */
    private static final float MIN_G_DIFFERENCE = 0.15f;
    /**
     * Minimum summed absolute change each axis must pass before calibration can complete.
     */
    private static final int TOTAL_G_DIFFERENCE = 2;
    /**
     * Minimum time in milliseconds since the first reading before calibration can complete.
     */
    private static final int COMPASS_CALIBRATION_TIME = 3500;
    private final ButtonEffects buttonEffects;
    private final ImageView calibrationCompleteIcon;
    private final ImageView figureEightImage;
    private long startedCalibratingOn;
    private boolean isCalibrating = true;
    private boolean movedLeft = false;
    private boolean movedRight = false;
    private boolean movedOnYAxis = false;
    private final float[] accelerationDifferences = new float[3];
    private float[] previousValues = new float[3];

    public CompassCalibrationPopup(Context context, View rootView, ButtonEffects effects) {
        this.buttonEffects = effects;
        View popupView = createViewFromXML(context);

        PopupWindow popupWindow = new PopupWindow(popupView, WRAP_CONTENT, WRAP_CONTENT);
        popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        ImageButton stopCalibratingButton = popupView.findViewById(R.id.stop_calibrating);
        stopCalibratingButton.setOnClickListener(v -> {
            buttonEffects.playSettingsButtonEffect(stopCalibratingButton);
            popupWindow.dismiss();
        });

        figureEightImage = popupView.findViewById(R.id.figure_eight);
        calibrationCompleteIcon = popupView.findViewById(R.id.calibration_completed_img);
    }

    private View createViewFromXML(Context context){
        LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        return layoutInflater.inflate(R.layout.calibrate_popup, null);
    }

    public void updateAccelerometerValues(float[] newValues) {
        if (isCalibrating) {
            updateCalibrationMovement(newValues);
            verifyMovingDirection(newValues);

            if (calibrationCompleted()) {
                isCalibrating = false;
                buttonEffects.playCalibrationCompleteEffect(calibrationCompleteIcon);
            }
        }
    }

    private void updateCalibrationMovement(float[] newValues) {
        // The first reading only starts the clock and becomes the baseline; nothing is summed for
        // it.
        if(startedCalibratingOn == 0) {
            startedCalibratingOn = System.currentTimeMillis();
        } else if(movementDetected(newValues)) {
            figureEightImage.setRotation(figureEightImage.getRotation() + 10f);
            // Example: from (0, 0, 9.8) to (0.1, 0.2, 9.8) the y change of 0.2 exceeds 0.15, so
            // 0.1, 0.2 and 0 are added to the three sums; steps below the threshold on all axes
            // add nothing, however many there are.
            accelerationDifferences[0] += Math.abs(previousValues[0] - newValues[0]);
            accelerationDifferences[1] += Math.abs(previousValues[1] - newValues[1]);
            accelerationDifferences[2] += Math.abs(previousValues[2] - newValues[2]);
        }

        // The baseline moves to the newest reading whether or not it counted as movement, and it
        // keeps the caller's array itself rather than a copy.
        previousValues = newValues;
    }

    private boolean movementDetected(float[] newValues) {
        return Math.abs(newValues[0] - previousValues[0]) > MIN_G_DIFFERENCE ||
            Math.abs(newValues[1] - previousValues[1]) > MIN_G_DIFFERENCE ||
            Math.abs(newValues[2] - previousValues[2]) > MIN_G_DIFFERENCE;
    }

    private void verifyMovingDirection(float[] newValues) {
        // An x of exactly zero marks neither side; both signs must appear at some point before
        // calibration can complete.
        if(newValues[0] > 0) {
            movedLeft = true;
        } else if(newValues[0] < 0){
            movedRight = true;
        }

        if(newValues[1] > 0) {
            movedOnYAxis = true;
        }
    }

    private boolean calibrationCompleted() {
        // All six conditions must hold in the same call; the sums and direction flags are never
        // reset while calibrating.
        return (System.currentTimeMillis() - startedCalibratingOn) > COMPASS_CALIBRATION_TIME &&
                movedLeft && movedRight && movedOnYAxis &&
                accelerationDifferences[0] > TOTAL_G_DIFFERENCE &&
                accelerationDifferences[1] > TOTAL_G_DIFFERENCE &&
                accelerationDifferences[2] > TOTAL_G_DIFFERENCE;
    }
}
