/*
 * Drives EditImageActivity on small JPEGs written into Pictures/Test, covering colour bars, undo,
 * preset tiles with their login lock, fisheye and gravity effects, rotation and the save and back
 * paths. Each test writes a picture and starts the activity with position, externalDirectory and
 * directory extras. It then triggers an edit by click or seek-bar drag and calls await, which
 * pumps the main looper until the loading overlay is gone. Results are checked by pressing Save
 * and sampling pixels of the first file Utils lists in the save folder with isRed and isGrey, and
 * through the intents, dialogs and toasts the activity raises.
 */
package top.facey.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import top.facey.app.configurations.Constants;
import top.facey.app.configurations.Utils;
import top.facey.app.imageviewer.FullScreenPagerActivity;

@RunWith(RobolectricTestRunner.class)
public class EditImageActivityTest {
    /**
     * Public directory type shared by the test folder and the save folder that Utils lists.
     */
    private static final String PICTURES = Environment.DIRECTORY_PICTURES;

    /** White picture, red where the given rectangle lies. */
    private static Bitmap picture(int width, int height, int left, int top, int right, int bottom) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Red covers columns left to right - 1 and rows top to bottom - 1.
        new Canvas(bitmap).drawRect(left, top, right, bottom, red);
        return bitmap;
    }

    /** A 100x100 picture with a red band over rows 30 to 39. */
    private static Bitmap band() {
        return picture(100, 100, 0, 30, 100, 40);
    }

    private static void write(Bitmap bitmap, String name) throws Exception {
        // Pictures written here are what the activity opens through the directory extra "Test".
        File dir = new File(Environment.getExternalStoragePublicDirectory(PICTURES), "Test");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // JPEG at quality 100 is still lossy, which is why the pixel checks use ranges instead
            // of exact colours.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /**
     * Writes the picture as IMG_1.jpg, the only file in Test unless a test adds another, and opens
     * the editor on it.
     */
    private static EditImageActivity start(Bitmap bitmap, int position) throws Exception {
        write(bitmap, "IMG_1.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditImageActivity.class)
                .putExtra("position", position).putExtra("externalDirectory", PICTURES).putExtra("directory", "Test");
        return Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the loading overlay of the running edit is gone. */
    private static void await(EditImageActivity activity) throws Exception {
        View loading = activity.findViewById(R.id.loadingView);
        // Up to 1200 rounds of idling plus a 25 ms sleep, roughly 30 s in all, before giving up.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The check comes after idling, so work posted since the last round is applied first;
            // if the overlay is already GONE, the wait ends at once.
            if (loading.getVisibility() == View.GONE) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("edit did not finish");
    }

    private static List<File> saved() {
        // Files in Pictures under FOLDER_TO_SAVE, where the activity's Save writes.
        return new Utils(RuntimeEnvironment.getApplication()).getFiles(PICTURES, Constants.FOLDER_TO_SAVE);
    }

    private static Bitmap save(EditImageActivity activity) {
        activity.findViewById(R.id.buttonSave).performClick();
        // Decodes the first file Utils lists; the tests treat it as the one just saved.
        return BitmapFactory.decodeFile(saved().get(0).getPath());
    }

    private static void drag(SeekBar bar, int progress) {
        // Calls the listener's start and stop around setProgress, as a drag would; setProgress
        // alone reaches only onProgressChanged.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    private static boolean isRed(int pixel) {
        // A strong red channel with weak green and blue, loose enough for JPEG noise at the band's
        // centre.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    private static boolean isGrey(int pixel) {
        // Channels within 8 of each other, with no limit on brightness; tests add their own red <
        // 100 to ask for a dark grey.
        return Math.abs(Color.red(pixel) - Color.green(pixel)) < 8 && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 8;
    }

    @Test
    public void colourBarDragRendersAndSaves() throws Exception {
        EditImageActivity activity = start(band(), 0);
        activity.findViewById(R.id.buttonColor).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.colorBarContainer).getVisibility());
        // The check at (50, 35), inside the band, expects a dark grey once saturation is 0.
        drag((SeekBar) activity.findViewById(R.id.saturationBar), 0);
        await(activity);
        int pixel = save(activity).getPixel(50, 35);
        assertTrue(isGrey(pixel) && Color.red(pixel) < 100);
    }

    @Test
    public void stepBackRestoresThenResets() throws Exception {
        EditImageActivity activity = start(band(), 0);
        activity.findViewById(R.id.buttonColor).performClick();
        SeekBar saturation = activity.findViewById(R.id.saturationBar);
        SeekBar brightness = activity.findViewById(R.id.brightnessBar);
        // buttonRedo acts as the step-back button here: disabled with no edits, enabled once one
        // is made.
        View undo = activity.findViewById(R.id.buttonRedo);
        assertFalse(undo.isEnabled());
        drag(saturation, 0);
        await(activity);
        // 355 differs from the brightness that undo restores, 255.
        drag(brightness, 355);
        await(activity);
        assertTrue(undo.isEnabled());
        // One step back undoes only the brightness change: brightness returns to 255 while
        // saturation stays 0, and the button stays enabled because the saturation step remains.
        undo.performClick();
        await(activity);
        assertEquals(255, brightness.getProgress());
        assertEquals(0, saturation.getProgress());
        assertTrue(undo.isEnabled());
        // Closing and reopening the panel after an undo keeps the restored values.
        activity.findViewById(R.id.buttonColor).performClick();
        activity.findViewById(R.id.buttonColor).performClick();
        int pixel = save(activity).getPixel(50, 35);
        assertTrue(isGrey(pixel) && Color.red(pixel) < 100);
        // A second step back empties the history: saturation returns to 100, the button is
        // disabled, and the band saves red again.
        undo.performClick();
        await(activity);
        assertEquals(100, saturation.getProgress());
        assertFalse(undo.isEnabled());
        assertTrue(isRed(save(activity).getPixel(50, 35)));
    }

    @Test
    public void lockedPresetAsksToLogInAndOpenPresetApplies() throws Exception {
        EditImageActivity activity = start(band(), 0);
        activity.findViewById(R.id.buttonEffect).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filtersView).getVisibility());
        ViewGroup tiles = activity.findViewById(R.id.shapeLayout);
        // Of the 36 tiles, 9 is the unlocked preset Pluto and 10 is locked while the login flag is
        // unset.
        assertEquals(36, tiles.getChildCount());
        assertEquals("Pluto", ((TextView) tiles.getChildAt(9).findViewById(R.id.descFilter)).getText().toString());
        assertEquals(View.GONE, tiles.getChildAt(9).findViewById(R.id.lock).getVisibility());
        assertEquals(View.VISIBLE, tiles.getChildAt(10).findViewById(R.id.lock).getVisibility());

        // A locked tile opens a dialog instead of applying; yes starts LoginActivity with the
        // editor's own position and folder extras plus fromActivity, and closes the dialog.
        tiles.getChildAt(10).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_yes).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(0, login.getIntExtra("position", -1));
        assertEquals(PICTURES, login.getStringExtra("externalDirectory"));
        assertEquals("Test", login.getStringExtra("directory"));
        assertEquals("editActivity", login.getStringExtra("fromActivity"));
        assertFalse(dialog.isShowing());
        // The second attempt is answered no: the dialog closes and nothing new is started, the
        // login intent having been taken off the queue already.
        tiles.getChildAt(10).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The unlocked preset applies, and the band saves as dark grey.
        tiles.getChildAt(9).performClick();
        await(activity);
        int pixel = save(activity).getPixel(50, 35);
        assertTrue(isGrey(pixel) && Color.red(pixel) < 100);
    }

    @Test
    public void loggedInFisheyeGravityAndBack() throws Exception {
        // The login flag, set before start, unlocks tile 10.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_facebook_login", true).commit();
        EditImageActivity activity = start(band(), 0);
        activity.findViewById(R.id.buttonEffect).performClick();
        ViewGroup tiles = activity.findViewById(R.id.shapeLayout);
        assertEquals(View.GONE, tiles.getChildAt(10).findViewById(R.id.lock).getVisibility());

        tiles.getChildAt(20).performClick();
        await(activity);
        // The band (rows 30 to 39) bulges outward: row 25 now shows it, the centre does not.
        Bitmap fisheye = save(activity);
        assertTrue(isRed(fisheye.getPixel(50, 25)));
        assertFalse(isRed(fisheye.getPixel(50, 50)));

        // Worked distances from the centre (50, 50): (82, 50) and (50, 18) are both 32 px away,
        // inside the 30 to 35 ring, while (50, 35) at 15 px and the centre lie outside it.
        tiles.getChildAt(21).performClick();
        await(activity);
        // Rows 30 to 39 become a ring 30 to 35 px from the centre, which holds the bottom row.
        Bitmap gravity = save(activity);
        assertTrue(isRed(gravity.getPixel(82, 50)) && isRed(gravity.getPixel(50, 18)));
        assertFalse(isRed(gravity.getPixel(50, 50)) || isRed(gravity.getPixel(50, 35)));

        // Back with the filter panel open closes the panel and starts work that brings back the
        // unfiltered picture, hence the await: the band is again at row 35 and not at 25.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.filtersView).getVisibility());
        await(activity);
        Bitmap none = save(activity);
        assertTrue(isRed(none.getPixel(50, 35)));
        assertFalse(isRed(none.getPixel(50, 25)));
    }

    @Test
    public void rotateTurnsByMinus90() throws Exception {
        // 100x60 with a red left edge: turned counter-clockwise, the edge lands at the bottom.
        EditImageActivity activity = start(picture(100, 60, 0, 0, 20, 60), 0);
        // Trace: turning counter-clockwise sends column x of the 100 px width to row 99 - x, so
        // red columns 0 to 19 land in rows 80 to 99 of a 60x100 result.
        activity.findViewById(R.id.buttonRotate).performClick();
        await(activity);
        Bitmap rotated = save(activity);
        assertEquals(60, rotated.getWidth());
        assertEquals(100, rotated.getHeight());
        assertTrue(isRed(rotated.getPixel(30, 95)));
        assertFalse(isRed(rotated.getPixel(30, 5)));

        // After a colour change, a second tap while the turn runs is ignored: the first turn
        // recycles the bitmap that both would read.
        activity.findViewById(R.id.buttonColor).performClick();
        drag((SeekBar) activity.findViewById(R.id.saturationBar), 0);
        await(activity);
        List<Runnable> held = new ArrayList<>();
        // From here AsyncTasks are queued in held instead of running, so both taps land before any
        // turn starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.findViewById(R.id.buttonRotate).performClick();
        activity.findViewById(R.id.buttonRotate).performClick();
        // The first queued turn runs; held being empty afterwards shows that the second tap queued
        // nothing, and a width of 100 shows exactly one more quarter turn, 60x100 back to 100x60.
        held.remove(0).run();
        await(activity);
        assertTrue(held.isEmpty());
        assertEquals(100, save(activity).getWidth());
    }

    @Test
    public void saveAndBackReturnToViewer() throws Exception {
        // A second file in Test makes position 1 a real entry; the test checks only that the
        // position is passed back.
        write(band(), "IMG_0.jpg");
        EditImageActivity activity = start(band(), 1);
        // Back with no edit saves nothing and returns to FullScreenPagerActivity with the same
        // position and folder extras.
        activity.onBackPressed();
        assertEquals(0, saved().size());
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(PICTURES, viewer.getStringExtra("externalDirectory"));
        assertEquals("Test", viewer.getStringExtra("directory"));

        // With a folder that cannot be made (its link leads nowhere), leaving after an edit says
        // that nothing was saved and still opens the viewer.
        Path folder = new File(Environment.getExternalStoragePublicDirectory(PICTURES), Constants.FOLDER_TO_SAVE).toPath();
        // The relative target resolves from Pictures and passes through the file IMG_0.jpg, so
        // nothing can be created under the link.
        Files.createSymbolicLink(folder, Paths.get("Test/IMG_0.jpg/none"));
        activity.findViewById(R.id.buttonRotate).performClick();
        await(activity);
        activity.onBackPressed();
        // The toast uses a custom view, so its text is read from R.id.text.
        assertEquals("Image is not saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertEquals(FullScreenPagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Removing the link lets the next save create the folder.
        Files.delete(folder);

        // The same flow with a working folder gives one file, the saved toast, and the viewer back
        // at position 1.
        activity.findViewById(R.id.buttonRotate).performClick();
        await(activity);
        activity.onBackPressed();
        assertEquals(1, saved().size());
        assertEquals("Image is saved", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("position", -1));

        // Save writes a second file and opens the viewer on the save folder at position 0 instead
        // of on Test.
        activity.findViewById(R.id.buttonSave).performClick();
        assertEquals(2, saved().size());
        assertTrue(saved().get(0).getName().matches("IMG_\\d{8}_\\d{9}\\.jpg"));
        viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("position", -1));
        assertEquals(PICTURES, viewer.getStringExtra("externalDirectory"));
        assertEquals(Constants.FOLDER_TO_SAVE, viewer.getStringExtra("directory"));
    }
}
