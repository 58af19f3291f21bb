/*
 * Drives the camera screen through MainActivity and the UI events a user would trigger.
 * DeviceStandIn registers cameras with Robolectric's CameraManager, starts the activity, grants
 * its permissions and gives it a preview surface. The app does its camera and storage work off the
 * main thread, so each test clicks a button and then polls with DeviceStandIn.waitFor for a
 * visible effect. That effect is a broadcast, a new preview request or a file in the cache
 * directory. The requests the session shadow records show what reached the device: JPEG
 * orientation, flash mode and crop region. The static SharedSettings fields decide the EXIF, CSV,
 * folder and share behaviour.
 */
package com.pelnotix.picsure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.pelnotix.picsure.camera.imageStorage.ExifData;
import com.pelnotix.picsure.camera.imageStorage.ImageStorageDeprecated;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

/** The camera screen through MainActivity, on the camera device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceStandIn.CaptureSessionShadow.class, DeviceStandIn.JpegImageShadow.class})
public class CaptureTest {

    // Set by start() or by the test itself. Read by click() and megapixels().
    private MainActivity activity;

    // Camera "0" has to be registered before the activity starts, because DeviceStandIn.start()
    // waits until that camera's first preview request arrives.
    private void start(Size... sizes) {
        DeviceStandIn.addCamera("0", sizes);
        activity = DeviceStandIn.start().get();
    }

    // The click runs on the test thread. Any work it hands to the app's background threads has to
    // be awaited separately.
    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    // The "\A" delimiter makes Scanner return the whole stream as one token. On an empty stream,
    // next() throws NoSuchElementException.
    private static String read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    @Test
    public void takePictureSavesTheJpegWithExifSharesItAndWritesTheCsv() throws Exception {
        // These settings are assigned after the screen is already running. The test therefore
        // expects them to be read when the picture is taken, not when the screen starts.
        start(new Size(4000, 3000));
        SharedSettings.author = "Ann";
        SharedSettings.description = "Bridge";
        SharedSettings.copyright = "(c) Ann";
        SharedSettings.directory = "Trips";
        SharedSettings.storesAsCSV = true;
        SharedSettings.usesDirectShare = true;
        // The fix is handed straight to the app's location callback so the EXIF GPS tags have
        // known values to check.
        DeviceStandIn.deliverFix(activity, 51.5125, -0.1275, 35);
        // Clearing earlier playbacks means the take_picture check below counts only the sound from
        // this capture.
        DeviceStandIn.sounds(activity).clearPlayed();

        click(R.id.btn_take_picture);
        // Waits for at least two broadcasts before checking anything. The first one is asserted to
        // be the media scan.
        DeviceStandIn.waitFor(() -> shadowOf(activity.getApplication()).getBroadcastIntents().size() >= 2);

        // At the default settings the capture carries JPEG orientation 90, single flash and the
        // sensor's full active array as crop. That array is 4000x3000, because zoom is at 1x.
        CaptureRequest request = DeviceStandIn.stillRequests.get(0);
        assertEquals(90, (int) request.get(CaptureRequest.JPEG_ORIENTATION));
        assertEquals(CaptureRequest.FLASH_MODE_SINGLE, (int) request.get(CaptureRequest.FLASH_MODE));
        assertEquals(new Rect(0, 0, 4000, 3000), request.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(DeviceStandIn.sounds(activity).wasResourcePlayed(R.raw.take_picture));
        assertTrue(activity.findViewById(R.id.main_layout).getBackground() instanceof TransitionDrawable);

        // With direct share on, the app starts a chooser. The wrapped intent carries the saved
        // image's content URI as its stream.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri image = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor cursor = resolver.query(image, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            cursor.moveToFirst();
            // The name is "picSure - " followed by an 8-digit and a 6-digit stamp. The path is
            // DCIM plus the directory setting. The pattern allows an optional trailing slash on
            // the path.
            assertTrue(cursor.getString(0), cursor.getString(0).matches("picSure - \\d{8}_\\d{6}\\.jpg"));
            assertTrue(cursor.getString(1).matches("DCIM/Trips/?"));
        }
        try (InputStream in = resolver.openInputStream(image)) {
            ExifInterface exif = new ExifInterface(in);
            // The author is expected in both the artist tag and the camera-owner tag.
            assertEquals("Ann", exif.getAttribute(ExifInterface.TAG_ARTIST));
            assertEquals("Ann", exif.getAttribute(ExifInterface.TAG_CAMERA_OWNER_NAME));
            assertEquals("Bridge", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
            assertEquals("(c) Ann", exif.getAttribute(ExifInterface.TAG_COPYRIGHT));
            // 51.5125 gives 51 degrees, then 0.5125 × 60 = 30.75 gives 30 minutes, then 0.75 × 60
            // = 45 seconds. For longitude, -0.1275 gives 0 degrees, 7.65 gives 7 minutes and 39
            // seconds, with reference W.
            assertEquals("51/1,30/1,45/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            assertEquals("0/1,7/1,39/1", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            assertEquals("3500/100", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
            // The image direction reference is expected to be "M".
            assertEquals("M", exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF));
        }
        // The CSV is looked up in the Files collection by a LIKE pattern on its name. Exactly one
        // match is expected, under Documents plus the directory setting.
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = resolver.query(files, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH},
                MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{"picSure - %.csv"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertTrue(cursor.getString(1).matches("Documents/Trips/?"));
            // Appending the row's _ID to the Files URI gives the CSV's content URI, which the
            // helper above reads in full.
            String csv = read(resolver, Uri.withAppendedPath(files, cursor.getString(0)));
            assertTrue(csv, csv.contains("Author:,Ann,\nCopyright:,(c) Ann,\nDescription:,Bridge,\n"));
            assertTrue(csv, csv.contains("DMS Latitude:,51/1,30/1,45/1 N,\n"));
        }
    }

    @Test
    public void aPictureThatFailsToSaveLeavesTheCameraReadyForTheNext() {
        start(new Size(4000, 3000));
        // jpeg is the one static array that every delivered frame wraps. It is saved here so it
        // can be restored in place afterwards.
        byte[] frame = DeviceStandIn.jpeg.clone();
        // A frame that is no JPEG makes saving its EXIF data throw
        Arrays.fill(DeviceStandIn.jpeg, (byte) 0);
        click(R.id.btn_take_picture);
        // The test waits until the bad frame has left an entry in the cache directory.
        DeviceStandIn.waitFor(() -> activity.getCacheDir().list().length > 0);
        // The bytes are copied back into the same array, not replaced. This lets the next frame be
        // a real JPEG again, and also keeps the array intact for later tests in the same JVM.
        System.arraycopy(frame, 0, DeviceStandIn.jpeg, 0, frame.length);
        // A second capture that still ends in a new broadcast shows the camera kept working after
        // the failed save.
        DeviceStandIn.shoot(activity);
    }

    @Test
    public void aDisconnectedCameraEndsItsThreadAndTheScreenStillPauses() throws Exception {
        DeviceStandIn.addCamera("0", new Size(4000, 3000));
        ActivityController<MainActivity> screen = DeviceStandIn.start();
        // The camera's background thread is read through two private fields by reflection.
        // Renaming either field breaks this test.
        Thread thread = (Thread) DeviceStandIn.field(DeviceStandIn.field(screen.get(), "cameraController"), "cameraBackgroundThread");
        shadowOf(screen.get().getSystemService(CameraManager.class)).triggerDisconnect();
        // The join waits at most 5 s. The thread must be dead afterwards, and pausing the screen
        // must still succeed.
        thread.join(5000);
        assertFalse(thread.isAlive());
        screen.pause();
    }

    @Test
    public void selfTimerCyclesItsIconsTicksAndTakesThePictureAfterTheDelay() {
        start(new Size(4000, 3000));
        // From off, one click selects the 3-second timer.
        click(R.id.btn_toggle_timer);
        assertEquals(R.drawable.ic_timer_3_sec, DeviceStandIn.iconOf(activity.findViewById(R.id.btn_toggle_timer)));
        DeviceStandIn.sounds(activity).clearPlayed();

        long clicked = System.nanoTime();
        click(R.id.btn_take_picture);
        DeviceStandIn.waitFor(() -> !shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        // At least 3 s of real time must pass between the click and the saved picture.
        assertTrue(System.nanoTime() - clicked >= 3_000_000_000L);
        // At least three click sounds are expected during the countdown, before the capture sound.
        assertTrue(DeviceStandIn.sounds(activity).getResourcePlaybacks(R.raw.click_sound).size() >= 3);
        assertTrue(DeviceStandIn.sounds(activity).wasResourcePlayed(R.raw.take_picture));

        // Further clicks go from 3 s to 10 s and then back to off.
        click(R.id.btn_toggle_timer);
        assertEquals(R.drawable.ic_timer_10_sec, DeviceStandIn.iconOf(activity.findViewById(R.id.btn_toggle_timer)));
        click(R.id.btn_toggle_timer);
        assertEquals(R.drawable.ic_timer_off, DeviceStandIn.iconOf(activity.findViewById(R.id.btn_toggle_timer)));
    }

    // Returns the megapixel label as shown, for example "12MP" or "8.3MP".
    private String megapixels() {
        return ((TextView) activity.findViewById(R.id.megaPixels)).getText().toString();
    }

    // Each reopen of the camera adds one repeating request, so the last entry belongs to the
    // current session.
    private CaptureRequest lastPreview() {
        return DeviceStandIn.previewRequests.get(DeviceStandIn.previewRequests.size() - 1);
    }

    @Test
    public void flipCameraOpensTheNextLensAndTurnsTheFrontCapture() {
        DeviceStandIn.addCamera("0", new Size(4000, 3000));
        DeviceStandIn.addCamera("1", new Size(2000, 1500));
        // A third camera is registered, yet the second flip returns to 12MP. This shows that
        // flipping moves only between the first two camera ids.
        DeviceStandIn.addCamera("2", new Size(1000, 1000));
        activity = DeviceStandIn.start().get();

        click(R.id.btn_flip_cam);
        DeviceStandIn.awaitPreview(2);
        // Camera "1" delivers 2000 × 1500 = 3,000,000 pixels, shown as "3MP". Its captures carry
        // JPEG orientation 270, where the back camera gives 90.
        assertEquals("3MP", megapixels());
        assertEquals(270, (int) DeviceStandIn.shoot(activity).get(CaptureRequest.JPEG_ORIENTATION));

        click(R.id.btn_flip_cam);
        DeviceStandIn.awaitPreview(3);
        assertEquals("12MP", megapixels());
    }

    @Test
    public void zoomCyclesItsIconsAndReopensTheCameraWithTheCrop() {
        start(new Size(4000, 3000));
        View zoom = activity.findViewById(R.id.btn_zoom);

        click(R.id.btn_zoom);
        assertEquals(R.drawable.ic_zoom_2x, DeviceStandIn.iconOf(zoom));
        DeviceStandIn.awaitPreview(2);
        // A 2x zoom halves the 4000x3000 active array to 2000x1500 and centres it. The left edge
        // is (4000 − 2000) / 2 = 1000 and the top is (3000 − 1500) / 2 = 750, which gives
        // Rect(1000, 750, 3000, 2250). The still capture uses the same crop as the preview.
        assertEquals(new Rect(1000, 750, 3000, 2250), lastPreview().get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(new Rect(1000, 750, 3000, 2250), DeviceStandIn.shoot(activity).get(CaptureRequest.SCALER_CROP_REGION));

        int[] icons = {R.drawable.ic_zoom_4x, R.drawable.ic_zoom_8x, R.drawable.ic_zoom_1x};
        // The zoom steps go 4x, 8x and back to 1x. Each step reopens the camera and adds one more
        // preview request: 3, 4 and then 5.
        for (int i = 0; i < icons.length; i++) {
            click(R.id.btn_zoom);
            assertEquals(icons[i], DeviceStandIn.iconOf(zoom));
            DeviceStandIn.awaitPreview(3 + i);
        }
        assertEquals(new Rect(0, 0, 4000, 3000), lastPreview().get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void flashOffReachesTheCaptureRequest() {
        start(new Size(4000, 3000));
        // Flash starts on, so the first click turns it off. The capture then asks for
        // FLASH_MODE_OFF instead of the default FLASH_MODE_SINGLE.
        click(R.id.btn_flash);
        assertEquals(R.drawable.ic_flash_off, DeviceStandIn.iconOf(activity.findViewById(R.id.btn_flash)));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) DeviceStandIn.shoot(activity).get(CaptureRequest.FLASH_MODE));
        click(R.id.btn_flash);
        assertEquals(R.drawable.ic_flash_on, DeviceStandIn.iconOf(activity.findViewById(R.id.btn_flash)));
    }

    @Test
    public void aspectRatioReopensTheCameraAtTheHighestMatchingResolution() {
        start(new Size(4000, 3000), new Size(3840, 2160));
        click(R.id.btn_aspect_ratio);
        assertEquals(R.drawable.ic_16_9_aspect_ratio, DeviceStandIn.iconOf(activity.findViewById(R.id.btn_aspect_ratio)));
        DeviceStandIn.awaitPreview(2);
        // 3840 × 2160 = 8,294,400 pixels, shown with one decimal as "8.3MP". The 4:3 size gives
        // 12,000,000, shown as "12MP" without a decimal.
        assertEquals("8.3MP", megapixels());

        click(R.id.btn_aspect_ratio);
        assertEquals(R.drawable.ic_4_3_aspect_ratio, DeviceStandIn.iconOf(activity.findViewById(R.id.btn_aspect_ratio)));
        DeviceStandIn.awaitPreview(3);
        assertEquals("12MP", megapixels());
    }

    @Test
    public void storageBelowApi29WritesTheFileWithExifAProviderUriAndTheCsv() throws Exception {
        // No camera is involved here, so the activity is only created, to serve as the Context for
        // the storage class.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        SharedSettings.directory = "Old";
        SharedSettings.author = "Bob";
        // On a device the public folders lie inside external storage, where the FileProvider's path points
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // ImageStorageDeprecated writes into a subfolder of the given DCIM directory, named by the
        // directory setting.
        ImageStorageDeprecated storage = new ImageStorageDeprecated(dcim, activity);
        ExifData exifData = new ExifData(90, -33.8568, 151.2153, 58);

        File image = storage.save(DeviceStandIn.jpeg, exifData, "picSure - 20260101_120000");
        assertEquals(new File(dcim, "Old/picSure - 20260101_120000.jpg"), image);
        ExifInterface exif = new ExifInterface(image.getAbsolutePath());
        assertEquals("Bob", exif.getAttribute(ExifInterface.TAG_ARTIST));
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // A compass angle of 90 is written as the destination bearing "9000/100".
        assertEquals("9000/100", exif.getAttribute(ExifInterface.TAG_GPS_DEST_BEARING));
        // The URI uses the file provider's authority and a "dcim" root, with the spaces in the
        // file name percent-encoded.
        assertEquals("content://com.pelnotix.picsure.MainActivity.provider/dcim/Old/picSure%20-%2020260101_120000.jpg",
                storage.getImageUri().toString());

        File csv = storage.storeCSV("picSure - 20260101_120000", exifData);
        assertEquals(new File(dcim, "Old/picSure - 20260101_120000.csv"), csv);
        // The CSV file holds exactly what generateCSVString returns for the same data.
        assertEquals(exifData.generateCSVString(), new String(Files.readAllBytes(csv.toPath())));
    }
}
