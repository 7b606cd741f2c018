/*
 * Exercises the editor's library filter tiles and its crop hand-off on a 160x120 PNG gradient
 * whose lossless pixels follow red = x*255/160, green = 2y and blue 128, so expected colours can
 * be worked out. setUp sets the login flag, writes the picture to Pictures/Test and opens
 * EditImageActivity on it. Tests open the effect panel and click a tile through tile(), which
 * first waits for every preview icon and then for the edit to finish, and check what save() reads
 * back. The crop tests build CropImageActivity from the intent the editor started and hand its
 * result back with receiveResult.
 */
package top.facey.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import top.facey.app.configurations.Constants;
import top.facey.app.configurations.Utils;

/** Library filter tiles 22-35 and crop, through EditImageActivity on a 160x120 PNG gradient. */
@RunWith(RobolectricTestRunner.class)
public class EditorFiltersAndCropTest {
    /**
     * Opened fresh in setUp for each test.
     */
    private EditImageActivity editor;
    /**
     * The source PNG; its parent's parent is the Pictures folder, where the temp folder is looked
     * for.
     */
    private File original;

    @Before
    public void setUp() throws Exception {
        // Without the login flag tile 10 is locked; with it, the first test checks that tiles 22
        // to 35 show no lock.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is_facebook_login", true).commit();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Test");
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) {
                // Worked values: (32, 12) is rgb(51, 24, 128) and (150, 110) is rgb(239, 220,
                // 128), so no source pixel is white.
                b.setPixel(x, y, Color.rgb(x * 255 / 160, y * 2, 128));
            }
        }
        original = new File(dir, "a.png");
        // PNG keeps the exact values, unlike JPEG.
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(original));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditImageActivity.class)
                .putExtra("position", 0).putExtra("externalDirectory", Environment.DIRECTORY_PICTURES)
                .putExtra("directory", "Test");
        editor = Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds, each advancing the looper clock 10 ms so delayed posts run, plus 10
        // ms of real sleep; the assert after the loop fails if the condition never held.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for every tile's icon, clicks one (the panel is open) and waits for its worker. */
    private void tile(int key) throws InterruptedException {
        ViewGroup tiles = editor.findViewById(R.id.shapeLayout);
        // Tiles show the spinner until their preview is ready; drawables from one resource share a
        // ConstantState, so an identity comparison tells the spinner from a finished icon.
        Drawable.ConstantState spinner = editor.getDrawable(R.drawable.spinner).getConstantState();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            ImageView icon = tiles.getChildAt(i).findViewById(R.id.imageFilter);
            // Each icon must be set and no longer the spinner before any tile is clicked.
            await(() -> icon.getDrawable() != null && icon.getDrawable().getConstantState() != spinner);
        }
        tiles.getChildAt(key).performClick();
        await(() -> editor.findViewById(R.id.loadingView).getVisibility() == View.GONE);
    }

    /** Presses Save and decodes the newest picture in the save folder. */
    private Bitmap save() {
        editor.findViewById(R.id.buttonSave).performClick();
        // The first file Utils lists in the save folder is taken as the one just written.
        File saved = new Utils(editor).getFiles(Environment.DIRECTORY_PICTURES, Constants.FOLDER_TO_SAVE).get(0);
        return BitmapFactory.decodeFile(saved.getAbsolutePath());
    }

    /**
     * Sum of absolute channel differences, from 0 to 765.
     */
    private static int diff(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
    }

    @Test
    public void libraryTilesRenderIconsAndPixelateIsSaved() throws Exception {
        editor.findViewById(R.id.buttonEffect).performClick();
        ViewGroup tiles = editor.findViewById(R.id.shapeLayout);
        assertEquals(36, tiles.getChildCount());
        tile(24);
        // Each of the 36 previews and the picture shown after the click has a file of its own.
        assertEquals(37, new File(original.getParentFile().getParent(), ReflectionHelpers.<String>getStaticField(EditImageActivity.class, "TEMP_FOLDER_NAME")).list().length);
        for (int key = 22; key <= 35; key++) {
            assertEquals(View.GONE, tiles.getChildAt(key).findViewById(R.id.lock).getVisibility());
            ImageView icon = tiles.getChildAt(key).findViewById(R.id.imageFilter);
            // Previews are 20 px wide.
            assertEquals(20, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        }
        Bitmap saved = save();
        assertEquals(160, saved.getWidth());
        assertEquals(120, saved.getHeight());
        // Trace: in the source, (x+1, y+1) and (x+8, y+8) differ by about 11 in red and 14 in
        // green, 25 in all, so a difference under 8 means each 10 px cell came out as one colour.
        for (int y = 0; y < 120; y += 10) {
            for (int x = 0; x < 160; x += 10) {
                assertTrue(diff(saved.getPixel(x + 1, y + 1), saved.getPixel(x + 8, y + 8)) < 8);
            }
        }
        // (5, 5) and (15, 15) lie in neighbouring cells and differ by about 16 red and 20 green in
        // the source, so a difference over 20 shows that the cells keep separate colours.
        assertTrue(diff(saved.getPixel(5, 5), saved.getPixel(15, 15)) > 20);
    }

    @Test
    public void cropRunsCropImageActivityAndLaterEditsUseTheSquare() throws Exception {
        editor.findViewById(R.id.buttonCrop).performClick();
        // Crop is started for a result, with the original file as data and a 1:1 aspect.
        IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("file://" + original.getAbsolutePath(), started.intent.getDataString());
        assertEquals(1, started.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, started.intent.getIntExtra("aspect_y", 0));

        Activity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        // Done is pressed only once the crop screen's latest dialog has closed.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        await(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Hands CropImageActivity's result intent to the editor as if that screen had returned.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        Bitmap saved = save();
        assertEquals(96, saved.getWidth());
        assertEquals(96, saved.getHeight());
        // rgb(51, 24, 128) is the source value at (32, 12): 32*255/160 = 51 and 12*2 = 24. That is
        // the top-left corner of a 96 px square centred in 160x120, since (160-96)/2 = 32 and
        // (120-96)/2 = 12.
        assertTrue(diff(Color.rgb(51, 24, 128), saved.getPixel(1, 1)) < 12);
        // Saving emptied the temp folder; a second crop still reads the first crop's output.
        editor.findViewById(R.id.buttonCrop).performClick();
        Uri second = shadowOf(editor).getNextStartedActivityForResult().intent.getData();
        assertEquals(started.intent.getExtras().get("output"), second);
        assertEquals(96, BitmapFactory.decodeFile(second.getPath()).getHeight());

        editor.findViewById(R.id.buttonEffect).performClick();
        // Tile 35 then works on the 96x96 crop, and its centre comes out with red close to blue.
        tile(35);
        Bitmap relief = save();
        assertEquals(96, relief.getWidth());
        assertEquals(96, relief.getHeight());
        int grey = relief.getPixel(48, 48);
        assertTrue(Math.abs(Color.red(grey) - Color.blue(grey)) < 4);
    }

    @Test
    public void cropOfAnEditReadsTheTempCopyAndCancelGoesBackToTheOriginal() throws Exception {
        editor.findViewById(R.id.buttonEffect).performClick();
        tile(25);
        // Crop after an edit: its input is the edited copy in the temp folder.
        editor.findViewById(R.id.buttonCrop).performClick();
        IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertTrue(started.intent.getDataString().contains("/" + ReflectionHelpers.getStaticField(EditImageActivity.class, "TEMP_FOLDER_NAME") + "/"));
        Bitmap input = BitmapFactory.decodeFile(started.intent.getData().getPath());
        // The source at (150, 110) is rgb(239, 220, 128), so white here shows that the crop input
        // is tile 25's output.
        assertEquals(Color.WHITE, input.getPixel(150, 110) | 0xff000000);

        // A cancelled crop returns no intent; the next edit starts again from the original, so the
        // saved picture is 160x120 and not white at (150, 110).
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        editor.findViewById(R.id.buttonEffect).performClick();
        tile(24);
        Bitmap saved = save();
        assertEquals(160, saved.getWidth());
        assertEquals(120, saved.getHeight());
        assertNotEquals(Color.WHITE, saved.getPixel(150, 110));
    }
}
