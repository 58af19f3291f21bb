/*
 * Tests the rules that camera code depends on, without starting any screen. Resolution choice gets
 * characteristics built by DeviceStandIn. ExifData's constructor takes compass angle, latitude,
 * longitude and altitude, in that order, and turns them into EXIF strings and CSV text.
 */
package com.pelnotix.picsure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Size;

import com.pelnotix.picsure.camera.imageStorage.ExifData;
import com.pelnotix.picsure.camera.resolutionTools.ResolutionCalculator;
import com.pelnotix.picsure.camera.settings.enums.AspectRatio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the camera rests on: resolution choice and the EXIF/CSV values. */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @Test
    public void resolutionIsTheHighestMatchInAnyOrderElseTheLastListed() {
        // Both sizes are 4:3, so neither matches WIDESCREEN. The test expects the last listed
        // size, 1600x1200, even though 4000x3000 is larger.
        Size chosen = new ResolutionCalculator().findHighestResolutionForAspectRatio(
                DeviceStandIn.characteristics(new Size(4000, 3000), new Size(1600, 1200)), AspectRatio.WIDESCREEN);
        assertEquals(new Size(1600, 1200), chosen);
        // Both sizes match NORMAL, and the larger one wins although it is listed last.
        chosen = new ResolutionCalculator().findHighestResolutionForAspectRatio(
                DeviceStandIn.characteristics(new Size(1600, 1200), new Size(4000, 3000)), AspectRatio.NORMAL);
        assertEquals(new Size(4000, 3000), chosen);
    }

    @Test
    public void exifDataDropsTheSignIntoTheReferenceAndTruncatesSeconds() {
        // Seconds are truncated, not rounded. 10.99999 gives 10 degrees, then 0.99999 × 60 =
        // 59.9994 gives 59 minutes, then 0.9994 × 60 = 59.96 gives 59 seconds. Rounding would have
        // given 11/1,0/1,0/1.
        ExifData south = new ExifData(45, -10.99999, 20.5, 12.5);
        assertEquals("10/1,59/1,59/1", south.ownDMSLatitude);
        assertEquals("S", south.latitudeReference);
        assertEquals("20/1,30/1,0/1", south.ownDMSLongitude);
        assertEquals("E", south.longitudeReference);
        // Angles and altitude are written in hundredths: 45 becomes 4500/100. Altitude is kept as
        // a double, so 12.5 becomes 1250.0/100.
        assertEquals("4500/100", south.dmsCompassAngle);
        assertEquals("1250.0/100", south.ownDMSAltitude);

        // A zero coordinate is expected to take the southern and western references.
        ExifData zero = new ExifData(0, 0, 0, 0);
        assertEquals("S", zero.latitudeReference);
        assertEquals("W", zero.longitudeReference);
    }

    @Test
    public void csvListsDecimalAndDmsValuesWithTheSettings() {
        // The author is static shared state that generateCSVString reads, so it must be set before
        // the call.
        SharedSettings.author = "Ann";
        String csv = new ExifData(45, -10.5, 20.5, 12.5).generateCSVString();
        assertTrue(csv, csv.startsWith("EXIF version:, 2.2,\nAuthor:,Ann,\n"));
        assertTrue(csv, csv.contains("Compass angle:,45 degrees,\nDMS Compass angle:,4500/100,\n"));
        // Each row has the form "label:,value,". The DMS row puts the reference after the triple:
        // -10.5 becomes 10/1,30/1,0/1 S.
        assertTrue(csv, csv.contains("Latitude:,-10.5,\nDMS Latitude:,10/1,30/1,0/1 S,\n"));
        assertTrue(csv, csv.endsWith("Altitude:,12.5 meter,\nDMS Altitude:,1250.0/100,\n"));
    }
}
