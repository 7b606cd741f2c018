/*
 * Drives the camera screen under Robolectric, with JpegCamera shadowing the camera so tests can
 * send face-detection reports and hold or release the JPEG callback. setUp writes preview sizes,
 * zoom, exposure lock and a face limit into camera parameters before each activity is built, and
 * the tests read focus areas, exposure lock and zoom back from that same object. Gestures are
 * built by touch and sent to the preview. Results are checked through preferences, started
 * intents, toasts, the vibrator shadow and the files Utils lists in the save folder.
 */
package top.facey.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import top.facey.app.configurations.Constants;
import top.facey.app.configurations.Utils;
import top.facey.app.imageviewer.GridViewActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {
    /**
     * The host's camera: takes a 64x48 JPEG, held back while {@code held} is set until the test
     * runs it; face detection runs from its start until a picture or its stop.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The camera this shadow belongs to; it is passed back as the camera argument of both
         * callbacks and read for its face listener.
         */
        @RealObject
        private Camera mReal;
        /**
         * Set by startFaceDetection and cleared by stopFaceDetection or takePicture; faces reports
         * nothing while it is false.
         */
        private boolean detecting;
        /**
         * When null, takePicture delivers the JPEG at once; when a list, each picture callback is
         * queued there and reaches the activity only when the test runs it.
         */
        private List<Runnable> held;

        @Implementation
        protected void startFaceDetection() {
            detecting = true;
        }

        @Implementation
        protected void stopFaceDetection() {
            detecting = false;
        }

        /** Reports that many faces to the listener while detection runs. */
        void faces(int count) {
            Camera.Face[] faces = new Camera.Face[count];
            // Every slot holds the same Face object; only the count reaches the listener as
            // information.
            Arrays.fill(faces, new Camera.Face());
            if (detecting) {
                // The listener comes from the real camera's private mFaceListener field, and the
                // same camera object is passed back as the second argument.
                ReflectionHelpers.<Camera.FaceDetectionListener>getField(mReal, "mFaceListener").onFaceDetection(faces, mReal);
            }
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Taking a picture ends detection, so faces stays silent until the activity starts
            // detection again.
            detecting = false;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 64x48 bitmap at JPEG quality 90; shutterSavesJpeg checks these dimensions on
            // the saved file, and the collage test expects three of them side by side, 192x48.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // For a held picture, the bytes reach the activity only when the test runs this
            // callback.
            Runnable picture = () -> jpeg.onPictureTaken(out.toByteArray(), mReal);
            if (held == null) {
                picture.run();
            } else {
                held.add(picture);
            }
        }
    }

    private Camera.Parameters params;

    @Before
    public void setUp() {
        // Parameters come from camera 0; the activity opens its own camera during setup in each
        // test, and the assertions read its settings back from this object.
        params = Camera.open(0).getParameters();
        // Three preview sizes in no order; cameraScreen expects the activity to pick 1920x1080,
        // the largest.
        params.set("preview-size-values", "640x480,1920x1080,320x240");
        params.set("zoom-supported", "true");
        // The pinch check in cameraScreen expects every recorded zoom to be 0 or 1 under this
        // maximum.
        params.set("max-zoom", 1);
        params.set("auto-exposure-lock-supported", "true");
        // cameraScreen expects the activity to copy this 3 into MAX_FACES_DETECTED.
        params.set("max-num-detected-faces-hw", 3);
    }

    /**
     * Draws the overlay box, the first child of the area's last child, into a 500x500 bitmap and
     * reads the pixel at (250, 200); OR-ing in 0xff000000 drops the alpha so the result compares
     * with opaque Color constants.
     */
    private static int boxColour(ViewGroup area) {
        View box = ((ViewGroup) area.getChildAt(area.getChildCount() - 1)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        box.draw(new Canvas(bitmap));
        return bitmap.getPixel(250, 200) | 0xff000000;
    }

    /**
     * One pointer per x, all at y 200; the id array has two entries, so at most two xs may be
     * passed, and with down time 0 the time argument alone says how long a gesture has lasted.
     */
    private static MotionEvent touch(int action, long time, float... xs) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // After the coords come meta state 0, precision 1 on both axes, then device, edge flags,
        // source and flags, all 0.
        return MotionEvent.obtain(0, time, action, xs.length, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void cameraScreen() {
        // setup() takes the activity through create, start and resume, so the preview is laid out
        // before the size check.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt(Constants.MAX_FACES_DETECTED, 0));
        FrameLayout area = activity.findViewById(R.id.previewArea);
        View preview = area.getChildAt(0);
        // width kept, height from 1920x1080, the largest size
        assertEquals(area.getWidth() + "x" + (int) (area.getWidth() * (1920 / 1080f)), preview.getWidth() + "x" + preview.getHeight());

        // a tap near the left edge focuses on an area kept within -1000..1000
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10));
        // Down and up 100 ms apart count as a tap, which the yellow box confirms.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 10));
        assertEquals(Color.YELLOW, boxColour(area));
        assertEquals(1, params.getFocusAreas().size());
        assertEquals(-1000, params.getFocusAreas().get(0).rect.left);

        // Held for 1600 ms with a 10 px wobble, this counts as a long press: the box turns red,
        // auto-exposure locks and a toast says so, and a shownToastCount of 1 shows that the
        // earlier tap raised none.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 160));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1500, 160));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1550, 170));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1600, 160));
        assertEquals(Color.RED, boxColour(area));
        assertTrue(params.getAutoExposureLock());
        assertEquals("Focus and exposure are locked", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        // a second pinch starts from its own spacing: 400 then 300 zooms out
        String zooms = "";
        // Trace of the first pinch, with pointers at x 100 and 100 plus the spread: spacing 50 to
        // 100 zooms in to 1, 200 stays at the maximum of 1, and 50 zooms back to 0. Each negative
        // entry only starts a pinch and records nothing.
        for (float spread : new float[]{-50, 100, 200, 50, -400, 300}) {
            // ACTION_POINTER_DOWN combined with 1 << 8 carries pointer index 1, the second finger
            // landing.
            int action = spread < 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << 8 : MotionEvent.ACTION_MOVE;
            preview.dispatchTouchEvent(touch(action, 0, 100, 100 + Math.abs(spread)));
            zooms += spread < 0 ? "" : params.getZoom();
        }
        assertEquals("1100", zooms);

        // Two CameraInfo entries give the switch button a second camera to open; the test expects
        // camera 1 opened and 1 stored under CAMERA_ID.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        activity.findViewById(R.id.buttonSwitch).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(Constants.CAMERA_ID, 0));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        activity.findViewById(R.id.buttonSettings).performClick();
        // getNextStartedActivity takes the oldest started intent off the queue, so each click is
        // checked against its own intent.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonGallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GridViewActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Constants.FOLDER_TO_SAVE, gallery.getStringExtra("directory"));
    }

    /**
     * Preferences written here before buildActivity are what the activity reads when it is set up.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static long vibration(Context context) {
        // The vibrator shadow reports the duration of the latest vibration, or 0 when none ran.
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void faceSeriesTakesPicturesAndCollage() throws Exception {
        // With these settings, one face yields no picture, while four reports of two faces yield
        // four files: three 64x48 pictures and a 192x48 collage that the test expects first in the
        // listing.
        prefs().edit().putInt(Constants.MIN_FACES_TEXT, 2).putInt(Constants.MAX_PHOTOS_TEXT, 3).commit();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The shadow of the activity's private mCamera, so the test can report faces to it.
        JpegCamera camera = Shadow.extract(ReflectionHelpers.getField(activity, "mCamera"));
        activity.findViewById(R.id.buttonShutter).performClick();
        // A single face, below the minimum of two, leaves the folder empty.
        camera.faces(1);
        Utils utils = new Utils(activity);
        assertEquals(0, utils.getFiles(Environment.DIRECTORY_PICTURES, Constants.FOLDER_TO_SAVE).size());
        for (int i = 0; i < 4; i++) {
            // The sleep puts a few milliseconds between successive pictures.
            Thread.sleep(5);
            camera.faces(2);
        }
        List<File> files = utils.getFiles(Environment.DIRECTORY_PICTURES, Constants.FOLDER_TO_SAVE);
        assertEquals(4, files.size());
        Bitmap collage = BitmapFactory.decodeFile(files.get(0).getPath());
        assertEquals("192x48", collage.getWidth() + "x" + collage.getHeight());
        assertTrue(vibration(activity) > 0);
    }

    @Test
    public void shutterSavesJpeg() throws Exception {
        // With face detection off, the shutter takes a picture straight away; with vibration and
        // sound off, isShutterSoundEnabled is false and no vibration is recorded.
        prefs().edit().putBoolean(Constants.FACE_DETECTION, false).putBoolean(Constants.VIBRO, false)
                .putBoolean(Constants.SOUND, false).commit();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        JpegCamera camera = Shadow.extract(ReflectionHelpers.getField(activity, "mCamera"));
        assertFalse(camera.isShutterSoundEnabled());
        View shutter = activity.findViewById(R.id.buttonShutter);
        Utils utils = new Utils(activity);
        // Holding pictures shows that a second press while one is pending takes none: only one
        // callback is queued.
        camera.held = new ArrayList<>();
        shutter.performClick();
        shutter.performClick();
        assertEquals(1, camera.held.size());
        // Running the held callback is what writes the first file.
        camera.held.get(0).run();
        assertEquals(1, utils.getFiles(Environment.DIRECTORY_PICTURES, Constants.FOLDER_TO_SAVE).size());
        // Back to immediate delivery for the third press.
        camera.held = null;
        Thread.sleep(5);
        shutter.performClick();
        List<File> files = utils.getFiles(Environment.DIRECTORY_PICTURES, Constants.FOLDER_TO_SAVE);
        assertEquals(2, files.size());
        assertTrue(files.get(0).getName().matches("IMG_\\d{8}_\\d{9}\\.jpg"));
        assertEquals(0, vibration(activity));
        byte[] jpeg = Files.readAllBytes(files.get(0).toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("64x48", picture.getWidth() + "x" + picture.getHeight());
    }
}
