/*
 * Tests three sensor rules in isolation: the rolling mean, snapping orientation to quarter turns,
 * and the conditions for finishing compass calibration. Time is controlled by moving Robolectric's
 * system clock forward, so no test sleeps. The calibration cases each build a fresh
 * SettingsActivity and its popup, then feed accelerometer samples straight to the popup.
 */
package com.pelnotix.picsure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelnotix.picsure.guiElements.ButtonEffects;
import com.pelnotix.picsure.sensors.AverageMeanFilter;
import com.pelnotix.picsure.sensors.CompassCalibrationPopup;
import com.pelnotix.picsure.sensors.SquaredOrientationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

/** The rules the sensors rest on: the rolling mean, quarter-turn snapping, calibration. */
@RunWith(RobolectricTestRunner.class)
public class SensorRulesTest {

    /**
     * Moves the clock forward without sleeping, so rate limits and minimum durations can be met
     * instantly.
     */
    private static void wait(int milliseconds) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(milliseconds));
    }

    @Test
    public void filterAveragesTheLastSamplesPerAxis() {
        // With a window of 2, the first sample falls out once the third arrives. The averages are
        // (3 + 5) / 2 = 4 and (20 + 60) / 2 = 40.
        AverageMeanFilter filter = new AverageMeanFilter(2);
        filter.add(new Float[]{1f, 10f});
        filter.add(new Float[]{3f, 20f});
        filter.add(new Float[]{5f, 60f});
        assertArrayEquals(new float[]{4f, 40f}, filter.getAverageValues(), 0f);
    }

    @Test
    public void orientationSnapsToQuarterTurnsAtMostOnceASecond() {
        List<Integer> reported = new ArrayList<>();
        SquaredOrientationListener listener = new SquaredOrientationListener(DeviceStandIn.context(), reported::add);
        // Each raw angle comes more than a second after the one before, so none is dropped. The
        // boundaries sit at 45 + 90k: 44 gives 0, 45 gives 90, 134 gives 90, 135 gives 180, and
        // 315 wraps to 0. A raw value of -1 gives 0.
        for (int raw : new int[]{-1, 44, 45, 134, 135, 224, 225, 314, 315}) {
            wait(1001);
            listener.onOrientationChanged(raw);
        }
        // No time has passed since the last report, so this call is dropped and only the nine
        // earlier reports remain.
        listener.onOrientationChanged(90);
        assertEquals(Arrays.asList(0, 0, 90, 90, 180, 180, 270, 270, 0), reported);
    }

    /** Feeds samples 100 ms apart; true when the completion icon shows. */
    private static boolean completes(int samples, IntFunction<float[]> sample) {
        // Each call builds a new activity and popup, so earlier samples cannot affect a later
        // case.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CompassCalibrationPopup popup = new CompassCalibrationPopup(
                settings, settings.getWindow().getDecorView(), new ButtonEffects(settings));
        for (int i = 0; i < samples; i++) {
            wait(100);
            popup.updateAccelerometerValues(sample.apply(i));
        }
        // The completion image at full alpha counts as the calibration being complete.
        return shadowOf(settings.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.calibration_completed_img).getAlpha() == 1f;
    }

    private static float[] figureEight(int i) {
        // One full turn takes 20 samples. x swings through both signs, and y and z are equal and
        // positive for half of each turn.
        double turn = 2 * Math.PI * i / 20;
        return new float[]{(float) (5 * Math.sin(turn)), (float) (5 * Math.cos(turn)), (float) (5 * Math.cos(turn))};
    }

    private static float[] changed(float[] values, int axis, float value) {
        values[axis] = value;
        return values;
    }

    @Test
    public void calibrationNeedsTimeBothXDirectionsAPositiveYAndMovementOnEachAxis() {
        // 40 samples span 4 s and complete, but 35 samples span 3.5 s and do not. The time limit
        // therefore lies above 3.5 s and at most 4 s.
        assertTrue(completes(40, SensorRulesTest::figureEight));
        assertFalse("too quick", completes(35, SensorRulesTest::figureEight));
        // Each failing case breaks one condition and keeps the rest: x never goes negative, y
        // never goes positive, or z stays at 0.
        assertFalse("x one way", completes(40, i -> changed(figureEight(i), 0, Math.abs(figureEight(i)[0]))));
        assertFalse("y never up", completes(40, i -> changed(figureEight(i), 1, -Math.abs(figureEight(i)[1]))));
        assertFalse("z still", completes(40, i -> changed(figureEight(i), 2, 0)));
    }
}
