package top.facey.app.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import top.facey.app.EditImageActivity;
import top.facey.app.LoginActivity;
import top.facey.app.PhotoShareActivity;
import top.facey.app.R;
import top.facey.app.configurations.Constants;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Kept newest first, so files[i] is the picture the viewer shows at position i.
     */
    private File[] files;

    /** Writes the i-th newest picture of a folder (a PNG unless named .jpg). */
    private static File write(String folder, String name, int i) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder + "/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The red value depends on i, so no two pictures are alike.
        bitmap.eraseColor(Color.rgb(i * 5, 100, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        }
        // The modification time falls as i rises, so i = 0 is the newest, and i = -1 is newer
        // still.
        file.setLastModified(1000000000L - i * 1000L);
        return file;
    }

    /** Newest first, as the viewer lists them; a.gif holds PNG bytes, since only its name counts. */
    @Before
    public void writePictures() throws Exception {
        files = new File[]{write(Constants.FOLDER_TO_SAVE, "c.jpg", 0), write(Constants.FOLDER_TO_SAVE, "b.png", 1), write(Constants.FOLDER_TO_SAVE, "a.gif", 2)};
    }

    private FullScreenPagerActivity viewer(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenPagerActivity.class);
        // There is no directory extra here. The deletes in the tests below show that the viewer
        // then opens Constants.FOLDER_TO_SAVE.
        intent.putExtra("position", position);
        return Robolectric.buildActivity(FullScreenPagerActivity.class, intent).setup().get();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Passing null as expected skips the class check.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (expected != null) {
            assertEquals(expected.getName(), intent.getComponent().getClassName());
        }
        return intent;
    }

    private static ImageView loaded(ImageView view) throws InterruptedException {
        // Pictures load off the main thread. This polls for up to 100 × 50 ms, idling the main
        // looper so that results posted back get applied.
        for (int t = 0; t < 100 && view.getDrawable() == null; t++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(view.getDrawable());
        return view;
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** A touch with one pointer per x, all at y 100. */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // All pointers share y = 100, so the distance between fingers is just their x gap.
        return MotionEvent.obtain(0, 20 * xs.length, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void browse() throws Exception {
        GridViewActivity grid = Robolectric.buildActivity(GridViewActivity.class).setup().get();
        GridView gridView = grid.findViewById(R.id.grid_view);
        // Idling lets the grid lay out its three children.
        ShadowLooper.idleMainLooper();
        assertEquals(3, gridView.getChildCount());
        for (int i = 0; i < 3; i++) {
            loaded((ImageView) gridView.getChildAt(i));
        }
        gridView.getChildAt(1).performClick();
        Intent open = next(grid, FullScreenPagerActivity.class);
        // Opening a picture closes the grid.
        assertTrue(grid.isFinishing());
        assertEquals(1, open.getIntExtra("position", -1));
        assertEquals(Constants.FOLDER_TO_SAVE, open.getStringExtra("directory"));

        FullScreenPagerActivity viewer = Robolectric.buildActivity(FullScreenPagerActivity.class, open).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(ReflectionHelpers.getField(pager, "mPageTransformer"));
        ImageView page = loaded((ImageView) pager.getChildAt(0).findViewById(R.id.image));
        float before = scale(page);
        // The fingers start 200 px apart, then move to 400 and 800 px apart. The page ends at
        // twice its first scale.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 200));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -100, 300));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -300, 500));
        assertEquals(2 * before, scale(page), 0.01f);
        // Back reports the page the user is on now, not the one the viewer opened with.
        pager.setCurrentItem(2);
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
        Intent back = next(viewer, GridViewActivity.class);
        assertEquals(2, back.getIntExtra("position", -1));
        assertEquals(Environment.DIRECTORY_PICTURES, back.getStringExtra("externalDirectory"));
        assertEquals(Constants.FOLDER_TO_SAVE, back.getStringExtra("directory"));

        // With 40 pictures and position 39, the grid scrolls down so the last one is visible.
        for (int i = 0; i < 40; i++) {
            write("Many", i + ".png", i);
        }
        back.putExtra("directory", "Many").putExtra("position", 39);
        gridView = Robolectric.buildActivity(GridViewActivity.class, back).setup().get().findViewById(R.id.grid_view);
        ShadowLooper.idleMainLooper();
        assertTrue(gridView.getFirstVisiblePosition() > 0);
        assertEquals(39, gridView.getLastVisiblePosition());

        // An empty folder closes the viewer at once and returns to the grid for that folder.
        Intent empty = new Intent(RuntimeEnvironment.getApplication(), FullScreenPagerActivity.class);
        empty.putExtra("externalDirectory", Environment.DIRECTORY_PICTURES).putExtra("directory", "Empty");
        viewer = Robolectric.buildActivity(FullScreenPagerActivity.class, empty).setup().get();
        assertTrue(viewer.isFinishing());
        assertEquals("Empty", next(viewer, GridViewActivity.class).getStringExtra("directory"));
    }

    private static int icon(ImageView view) {
        // The drawable resource id is the only way the test can tell the trash icons apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deleteArmsDisarmsAndRemoves() {
        FullScreenPagerActivity viewer = viewer(2);
        ViewPager pager = viewer.findViewById(R.id.pager);
        ImageView trash = viewer.findViewById(R.id.buttonRemove);
        // The first click only arms the delete, turning the icon red. Changing page disarms it.
        trash.performClick();
        assertEquals(R.drawable.trash_red, icon(trash));
        pager.setCurrentItem(1);
        assertEquals(R.drawable.trash, icon(trash));
        pager.setCurrentItem(2);
        trash.performClick();
        assertTrue(files[2].exists());
        // The second click on the same page deletes the file and disarms again.
        trash.performClick();
        assertFalse(files[2].exists());
        assertEquals(R.drawable.trash, icon(trash));
        // Deleting the last page of three moves back to the new last page, 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        trash.performClick();
        trash.performClick();
        assertFalse(files[0].exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // While pages remain, no activity is started.
        assertNull(shadowOf(viewer).getNextStartedActivity());

        // Deleting the final picture closes the viewer and returns to the grid.
        trash.performClick();
        trash.performClick();
        assertFalse(files[1].exists());
        assertTrue(viewer.isFinishing());
        next(viewer, GridViewActivity.class);
    }

    @Test
    public void positionPastChangedFolderDoesNothing() {
        FullScreenPagerActivity viewer = viewer(2);
        // The position now points past the end of the folder. Delete and share must then do
        // nothing rather than act on another file.
        files[2].delete();
        ImageView trash = viewer.findViewById(R.id.buttonRemove);
        trash.performClick();
        trash.performClick();
        assertEquals(R.drawable.trash, icon(trash));
        viewer.findViewById(R.id.buttonShare).performClick();
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertTrue(files[1].exists());
    }

    @Test
    public void folderChangedWhileOpen() throws Exception {
        // A page built after the folder was emptied keeps the picture the viewer opened with.
        FullScreenPagerActivity viewer = viewer(2);
        ViewPager pager = viewer.findViewById(R.id.pager);
        for (File file : files) {
            file.delete();
        }
        // Page 0 is built only after the folder was emptied.
        pager.setCurrentItem(0);
        assertEquals(0, pager.getCurrentItem());
        // A newer picture does not move the delete onto it.
        File newer = write(Constants.FOLDER_TO_SAVE, "d.jpg", -1);
        ImageView trash = viewer.findViewById(R.id.buttonRemove);
        trash.performClick();
        trash.performClick();
        assertTrue(newer.exists());
    }

    @Test
    public void shareSendsCurrentFile() {
        FullScreenPagerActivity viewer = viewer(1);
        viewer.findViewById(R.id.buttonShare).performClick();
        Intent chooser = next(viewer, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(files[1]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void editOpensEditorButNotOnGif() {
        FullScreenPagerActivity viewer = viewer(1);
        viewer.findViewById(R.id.buttonEdit).performClick();
        // The editor gets the same position and folder as the viewer.
        Intent edit = next(viewer, EditImageActivity.class);
        assertEquals(1, edit.getIntExtra("position", -1));
        assertEquals(Constants.FOLDER_TO_SAVE, edit.getStringExtra("directory"));

        viewer = viewer(2);
        // Position 2 is a.gif. The toast uses a custom view, so its text is read through
        // R.id.text.
        viewer.findViewById(R.id.buttonEdit).performClick();
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals("You cannot edit Live picture",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void uploadNeedsLogin() {
        FullScreenPagerActivity viewer = viewer(2);
        // When not logged in, upload goes to login and carries the source and the position so the
        // app can come back.
        viewer.findViewById(R.id.buttonUpload).performClick();
        Intent login = next(viewer, LoginActivity.class);
        assertEquals("shareActivity", login.getStringExtra("fromActivity"));
        assertEquals(2, login.getIntExtra("position", -1));

        // Once "is_facebook_login" is set, upload goes straight to the share screen.
        PreferenceManager.getDefaultSharedPreferences(viewer).edit().putBoolean("is_facebook_login", true).commit();
        viewer = viewer(1);
        viewer.findViewById(R.id.buttonUpload).performClick();
        Intent share = next(viewer, PhotoShareActivity.class);
        assertEquals(1, share.getIntExtra("position", -1));
        assertEquals(Environment.DIRECTORY_PICTURES, share.getStringExtra("externalDirectory"));
    }
}
