package top.facey.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import top.facey.app.configurations.Constants;
import top.facey.app.configurations.Utils;
import top.facey.app.imageviewer.GridViewActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {
    /** The host's camera: takes a 64x48 JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        private Camera mReal;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), mReal);
        }
    }

    private Camera.Parameters params;

    @Before
    public void setUp() {
        params = Camera.open(0).getParameters();
        params.set("preview-size-values", "640x480,1920x1080,320x240");
        params.set("zoom-supported", "true");
        params.set("max-zoom", 1);
        params.set("auto-exposure-lock-supported", "true");
        params.set("max-num-detected-faces-hw", 3);
    }

    private static int boxColour(ViewGroup area) {
        View box = ((ViewGroup) area.getChildAt(area.getChildCount() - 1)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
        box.draw(new Canvas(bitmap));
        return bitmap.getPixel(250, 200) | 0xff000000;
    }

    private static MotionEvent touch(int action, long time, float... xs) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        return MotionEvent.obtain(0, time, action, xs.length, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void cameraScreen() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt(Constants.MAX_FACES_DETECTED, 0));
        FrameLayout area = activity.findViewById(R.id.previewArea);
        View preview = area.getChildAt(0);
        // width kept, height from 1920x1080, the largest size
        assertEquals(area.getWidth() + "x" + (int) (area.getWidth() * (1920 / 1080f)), preview.getWidth() + "x" + preview.getHeight());

        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 160));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 160));
        assertEquals(Color.YELLOW, boxColour(area));
        assertEquals(1, params.getFocusAreas().size());

        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 160));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1500, 160));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1600, 160));
        assertEquals(Color.RED, boxColour(area));
        assertTrue(params.getAutoExposureLock());
        assertEquals("Focus and exposure are locked", ShadowToast.getTextOfLatestToast());

        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 0, 100, 150));
        String zooms = "";
        for (float spread : new float[]{100, 200, 50, 20}) {
            preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 100, 100 + spread));
            zooms += params.getZoom();
        }
        assertEquals("1100", zooms);

        activity.findViewById(R.id.buttonSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonGallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(GridViewActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Constants.FOLDER_TO_SAVE, gallery.getStringExtra("directory"));
    }

    @Test
    public void shutterSavesJpeg() throws Exception {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        activity.findViewById(R.id.buttonShutter).performClick();
        List<File> files = new Utils(activity).getFiles(Environment.DIRECTORY_PICTURES, Constants.FOLDER_TO_SAVE);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(files.get(0).toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("64x48", picture.getWidth() + "x" + picture.getHeight());
    }
}
