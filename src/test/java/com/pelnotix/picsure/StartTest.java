/*
 * Robolectric test that starts the camera screen with one 4000x3000 camera and checks the state a
 * user first sees. Before asserting, it prints a one-line summary of that state to standard
 * output.
 */
package com.pelnotix.picsure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The start as a user sees it; also the README's command that runs the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceStandIn.CaptureSessionShadow.class, DeviceStandIn.JpegImageShadow.class})
public class StartTest {

    @Test
    public void startShowsTheCameraScreen() {
        DeviceStandIn.addCamera("0", new Size(4000, 3000));
        // The label is derived from 4000 x 3000 = 12,000,000 pixels, shown as "12MP".
        MainActivity activity = DeviceStandIn.start().get();

        View menu = activity.findViewById(R.id.cameraMenu);
        String megapixels = ((TextView) activity.findViewById(R.id.megaPixels)).getText().toString();
        System.out.println("Camera screen: preview running " + !DeviceStandIn.previewRequests.isEmpty()
                + ", megapixels " + megapixels + ", camera menu shown " + (menu.getVisibility() == View.VISIBLE));
        // The start must ask for both camera and fine location permission, in any order and
        // alongside any others.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)));
        assertEquals("12MP", megapixels);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        // The zoom button stays disabled at start.
        assertFalse(activity.findViewById(R.id.btn_zoom).isEnabled());
        // The first preview request must already carry a crop region.
        assertTrue(DeviceStandIn.previewRequests.get(0).get(CaptureRequest.SCALER_CROP_REGION) != null);
    }
}
