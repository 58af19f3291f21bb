/*
 * Static helpers used by the Robolectric tests, together with two shadows that tests enable
 * through @Config. CaptureSessionShadow records every preview and still request into static lists.
 * It answers a still capture by posting a frame, whose bytes JpegImageShadow supplies from the
 * jpeg array. start() clears those lists, launches MainActivity, grants its permissions and
 * supplies the preview surface. Because of this, addCamera must be called before start(), and
 * addSensor before the activity registers its listeners. waitFor runs the main looper while the
 * app's own threads work, which lets tests poll for broadcasts, request counts or files.
 */
package com.pelnotix.picsure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.media.Image;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.location.LocationResult;
import com.pelnotix.picsure.sensors.GPSListener;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test-only stand-in for the camera device: the cameras the phone has, the preview surface, the
 * requests the device receives and the JPEG it delivers. It also hands a location fix to the app's
 * callback as Play Services would. Robolectric's own shadows do the rest.
 */
public class DeviceStandIn {

    /**
     * The shadow writes to these lists from whatever thread the app uses for the session, while
     * the test thread reads them. A copy-on-write list allows both without locking.
     */
    public static final List<CaptureRequest> previewRequests = new CopyOnWriteArrayList<>();
    public static final List<CaptureRequest> stillRequests = new CopyOnWriteArrayList<>();
    /**
     * The reference is final but the bytes are not. CaptureTest overwrites them and restores them
     * in place.
     */
    public static final byte[] jpeg = makeJpeg();

    /** Plays the camera device: records each request and answers a still capture with a frame. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class CaptureSessionShadow extends ShadowCameraCaptureSessionImpl {
        /**
         * Records the request and returns 1 as the sequence id. The capture callback is never
         * invoked.
         */
        @Implementation(minSdk = 28)
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            previewRequests.add(request);
            return 1;
        }

        /**
         * Posting a canvas to each target surface makes a frame arrive on it. When the target
         * belongs to an image reader, the image read from it gets its bytes from JpegImageShadow.
         */
        @Implementation(minSdk = 28)
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            stillRequests.add(request);
            for (Surface surface : request.getTargets()) {
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
            return 1;
        }
    }

    /** The delivered image holds the JPEG bytes the test made. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImageShadow extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Returns a single plane whose buffer wraps the jpeg array without copying it, so any
         * change to those bytes shows up in the next frame. Both strides are 0.
         */
        @Implementation
        protected Image.Plane[] getPlanes() {
            return new Image.Plane[]{new Image.Plane() {
                public int getRowStride() { return 0; }
                public int getPixelStride() { return 0; }
                public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            }};
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Adds a camera with the given output sizes; the first is also the sensor's active array. */
    public static void addCamera(String id, Size... sizes) {
        // The camera is registered on the application's CameraManager, which the activity later
        // queries for its ids.
        shadowOf(context().getSystemService(CameraManager.class)).addCamera(id, characteristics(sizes));
    }

    /**
     * Needs at least one size. With none, indexing sizes[0] throws. The first size also becomes
     * the active array, which is the full crop region at 1x zoom.
     */
    public static CameraCharacteristics characteristics(Size... sizes) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE,
                new Rect(0, 0, sizes[0].getWidth(), sizes[0].getHeight()));
        return characteristics;
    }

    /**
     * Starts the launcher activity of the manifest as a user opens it, answers the permission
     * request with a grant and gives the preview a surface; returns once the preview runs.
     */
    public static ActivityController<MainActivity> start() {
        // Clearing both lists makes the request counts in awaitPreview start from zero for each
        // new screen.
        previewRequests.clear();
        stillRequests.clear();
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Fails at once if the manifest's launcher activity is anything other than MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // The permission request made during setup is answered in two ways. The shadow application
        // is told to grant the permissions, and the result is passed back with every entry 0,
        // which is PackageManager.PERMISSION_GRANTED.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        int[] grants = new int[permissions.length];
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, permissions, grants);

        TextureView preview = activity.findViewById(R.id.cameraPreview);
        // Robolectric does not create a surface for the TextureView. A texture sized to the view
        // is attached by hand, and the view's listener is told it is available, just as it would
        // be on a device.
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setDefaultBufferSize(preview.getWidth(), preview.getHeight());
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        awaitPreview(1);
        return controller;
    }

    /** Waits until the device has received the given number of preview requests. */
    public static void awaitPreview(int count) {
        waitFor(() -> previewRequests.size() >= count);
    }

    public static void waitFor(BooleanSupplier condition) {
        // Polls for at most 15 s of wall-clock time and fails with "timed out" once the deadline
        // passes.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling the main looper runs whatever the app's threads posted to it. The 10 ms sleep
            // gives those threads real time to make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // What the app's threads posted before the condition came true runs too
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Sensor addSensor(int type) {
        // The sensor must be added before an activity asks SensorManager for it, or no listener
        // will be registered for it.
        Sensor sensor = SensorBuilder.newBuilder().setType(type).build();
        shadowOf(context().getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /** Delivers a reading 100 ms after the previous one. */
    public static void send(Sensor sensor, float... values) {
        // Advancing the looper clock by 100 ms before each event spaces readings in time for any
        // code that rate-limits by that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(context().getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    /** Takes a picture and waits until it is saved. */
    public static CaptureRequest shoot(Activity activity) {
        List<Intent> saved = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The broadcast count is taken before the click, so the condition below becomes true only
        // when a new broadcast arrives.
        int count = saved.size();
        activity.findViewById(R.id.btn_take_picture).performClick();
        waitFor(() -> saved.size() > count);
        return stillRequests.get(stillRequests.size() - 1);
    }

    /** The EXIF data of the newest picture in the MediaStore. */
    public static ExifInterface latestExif() throws IOException {
        ContentResolver resolver = context().getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Sorting by descending _ID puts the newest image first. With no rows, the URI is built
        // with id -1.
        try (Cursor cursor = resolver.query(images, new String[]{MediaStore.MediaColumns._ID}, null, null,
                MediaStore.MediaColumns._ID + " DESC");
             InputStream in = resolver.openInputStream(ContentUris.withAppendedId(images, cursor.moveToFirst() ? cursor.getLong(0) : -1))) {
            return new ExifInterface(in);
        }
    }

    /** Hands a fix to the LocationCallback the program registered, as Play Services would. */
    public static void deliverFix(MainActivity activity, double latitude, double longitude, double altitude) {
        // Builds a Location from the given values and passes it in a LocationResult to the
        // GPSListener the activity holds. The listener is reached through the private
        // sensorDataCollector and gps fields.
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        GPSListener gps = (GPSListener) field(field(activity, "sensorDataCollector"), "gps");
        gps.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    public static Object field(Object target, String name) {
        try {
            // getDeclaredField searches only the target's own class, not its superclasses. Any
            // reflection failure is rethrown as an AssertionError so that the test fails.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static int iconOf(View view) {
        // Reads the resource id the view's drawable was created from. The view must be an
        // ImageView, or the cast throws.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    public static ShadowSoundPool sounds(Activity activity) {
        // Reaches the SoundPool inside the SimpleAudioPlayer instance for this activity, so tests
        // can check which sounds were played.
        return shadowOf((SoundPool) field(SimpleAudioPlayer.getInstance(activity), "soundPool"));
    }

    /** A small real JPEG that the camera will deliver. */
    private static byte[] makeJpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x6 bitmap compressed at quality 90 is enough for ExifInterface to read and write
        // tags.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
