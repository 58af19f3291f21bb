/*
 * Robolectric tests that drive the settings screen, the camera screen's toggles and the stored
 * preferences. SharedSettings holds the settings in static fields; preload fills them from storage
 * and store writes them back, so a test sees values earlier steps left there. The camera tests
 * register a 4000x3000 camera through DeviceStandIn before starting MainActivity, and
 * DeviceStandIn.shoot then takes a picture whose EXIF data, media row and broadcasts are checked.
 */
package com.pelnotix.picsure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The settings screen, the main-screen toggles and what is kept across starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceStandIn.CaptureSessionShadow.class, DeviceStandIn.JpegImageShadow.class})
public class SettingsTest {

    // Casts to EditText, so passing any other view throws ClassCastException.
    private static String text(View view) {
        return ((EditText) view).getText().toString();
    }

    @Test
    public void settingsScreenShowsSavesClosesAndTheNextCaptureUsesThem() throws Exception {
        DeviceStandIn.addCamera("0", new Size(4000, 3000));
        MainActivity main = DeviceStandIn.start().get();
        main.findViewById(R.id.btn_settings).performClick();
        // Clicking the settings button only queues an intent, so the test builds SettingsActivity
        // from that same intent to open it as the app would.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // With nothing stored yet, the author is empty and the directory falls back to "PicSure".
        assertEquals("", text(settings.findViewById(R.id.edit_author)));
        assertEquals("PicSure", text(settings.findViewById(R.id.edit_directory)));

        ((EditText) settings.findViewById(R.id.edit_author)).setText("Eve");
        ((EditText) settings.findViewById(R.id.edit_directory)).setText("Holiday");
        // The back button both finishes the screen and saves it; the check below reads the
        // "pictureSettings" preferences file directly to confirm the save happened.
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("Eve", main.getSharedPreferences("pictureSettings", 0).getString("author", null));

        // The shot is taken only after saving, so the EXIF artist and the media path must come
        // from the new values.
        DeviceStandIn.shoot(main);
        assertEquals("Eve", DeviceStandIn.latestExif().getAttribute(ExifInterface.TAG_ARTIST));
        try (Cursor cursor = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            // Reads only the first row, which assumes the shot made exactly one media entry.
            cursor.moveToFirst();
            assertTrue(cursor.getString(0).startsWith("DCIM/Holiday"));
        }
        // Direct share and CSV storage are off: no chooser, and only the image is announced
        assertFalse(Intent.ACTION_CHOOSER.equals(shadowOf(main).getNextStartedActivity().getAction()));
        // A single broadcast means the image was announced and no CSV file was.
        assertEquals(1, shadowOf(main.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void flashAndDirectShareAreKeptAcrossStarts() {
        DeviceStandIn.addCamera("0", new Size(4000, 3000));
        ActivityController<MainActivity> first = DeviceStandIn.start();
        View share = first.get().findViewById(R.id.btn_direct_share);
        // Direct share starts off; one click switches its icon on.
        assertEquals(R.drawable.ic_no_direct_share, DeviceStandIn.iconOf(share));
        share.performClick();
        assertEquals(R.drawable.ic_direct_share, DeviceStandIn.iconOf(share));
        // Flash is on by default, so this click turns it off.
        first.get().findViewById(R.id.btn_flash).performClick();
        // The first activity is paused before the second starts, so the toggles must already be
        // kept by then for the second start to show them.
        first.pause();

        MainActivity second = DeviceStandIn.start().get();
        assertEquals(R.drawable.ic_flash_off, DeviceStandIn.iconOf(second.findViewById(R.id.btn_flash)));
        assertEquals(R.drawable.ic_direct_share, DeviceStandIn.iconOf(second.findViewById(R.id.btn_direct_share)));
    }

    @Test
    public void storedSettingsLoadBackAndMissingOnesTakeTheirDefaults() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // On a fresh activity with nothing stored, preload gives the defaults: flash on, and
        // direct share, haptics and CSV off.
        SharedSettings.preload(activity);
        assertEquals("", SharedSettings.author);
        assertEquals("PicSure", SharedSettings.directory);
        assertTrue(SharedSettings.usesFlash);
        assertFalse(SharedSettings.usesDirectShare || SharedSettings.hapticFeedback || SharedSettings.storesAsCSV);

        SharedSettings.description = "d";
        SharedSettings.copyright = "c";
        SharedSettings.usesFlash = false;
        SharedSettings.hapticFeedback = true;
        SharedSettings.storesAsCSV = true;
        SharedSettings.store(activity);
        // The fields are overwritten with other values before preload, so the checks below can
        // only pass if the values were read back from storage.
        SharedSettings.description = SharedSettings.copyright = "x";
        SharedSettings.usesFlash = true;
        SharedSettings.hapticFeedback = SharedSettings.storesAsCSV = false;
        SharedSettings.preload(activity);
        assertEquals("d", SharedSettings.description);
        assertEquals("c", SharedSettings.copyright);
        assertFalse(SharedSettings.usesFlash);
        assertTrue(SharedSettings.hapticFeedback && SharedSettings.storesAsCSV);
    }

    @Test
    public void buttonsVibrateOnlyWithHapticFeedbackAndCsvStorageToggles() {
        // This test also changes the static SharedSettings.storesAsCSV value.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Vibrator vibrator = settings.getSystemService(Vibrator.class);
        View csv = settings.findViewById(R.id.csvStorageToggle);
        assertEquals(R.drawable.ic_notes_off, DeviceStandIn.iconOf(csv));
        csv.performClick();
        assertEquals(R.drawable.ic_notes_on, DeviceStandIn.iconOf(csv));
        assertTrue(SharedSettings.storesAsCSV);
        assertTrue(DeviceStandIn.sounds(settings).wasResourcePlayed(R.raw.click_sound));
        // Haptic feedback is off by default, so the click plays the sound but does not vibrate.
        assertFalse(shadowOf(vibrator).isVibrating());

        // Turning haptics on makes the next click vibrate for 100 ms, and that click also flips
        // CSV storage back off.
        settings.findViewById(R.id.toggleHapticFeedback).performClick();
        csv.performClick();
        assertEquals(R.drawable.ic_notes_off, DeviceStandIn.iconOf(csv));
        assertFalse(SharedSettings.storesAsCSV);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void reviewOpensTheMarketPageOfTheApp() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_review_app).performClick();
        // The review link is the market URI built from the application id.
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID,
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void cameraMenuShowsAndHidesWithItsButtonsAndGalleryOpens() {
        // Built without a registered camera; showing the menu, hiding it and opening the gallery
        // need none.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup menu = main.findViewById(R.id.cameraMenu);
        main.findViewById(R.id.btn_camera_settings).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The menu's first child is enabled only while the menu is shown, so hidden buttons cannot
        // be clicked.
        assertTrue(menu.getChildAt(0).isEnabled());
        main.findViewById(R.id.btn_camera_settings).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertFalse(menu.getChildAt(0).isEnabled());

        // The gallery is opened as a view intent for any image type.
        main.findViewById(R.id.btn_open_gallery).performClick();
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals("image/*", gallery.getType());
    }
}
