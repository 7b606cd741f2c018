/*
 * Robolectric test of the blur radius in ImageEditor.changeBitmapContrastBrightness. It reads off
 * how far a one-pixel white column spreads across a black strip.
 */
package top.facey.app.imageeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageEditorTest {

    /** One row of a black 61x5 bitmap with a white column at x = 30, blurred with the radius. */
    private static int[] blurredRow(int radius) {
        Bitmap line = Bitmap.createBitmap(61, 5, Bitmap.Config.ARGB_8888);
        line.eraseColor(Color.BLACK);
        for (int y = 0; y < 5; y++) {
            line.setPixel(30, y, Color.WHITE);
        }
        // Only the radius argument is non-zero, so any change to the row comes from the blur. The
        // output keeps the 61x5 size.
        Bitmap out = ImageEditor.changeBitmapContrastBrightness(RuntimeEnvironment.getApplication(), line, 0, 0, radius, 0, 0);
        assertEquals(61, out.getWidth());
        assertEquals(5, out.getHeight());
        int[] row = new int[61];
        // Row y = 2 is the middle of the five rows, away from the top and bottom edges.
        out.getPixels(row, 0, 61, 0, 2, 61, 1);
        return row;
    }

    @Test
    public void blurRadiusIsClampedToOneTo25() {
        int[] one = blurredRow(1);
        int[] max = blurredRow(25);
        // Radius 0 gives the same row as radius 1, and 100 the same as 25, so the radius is
        // clamped to 1..25 before blurring.
        assertArrayEquals(one, blurredRow(0));
        assertArrayEquals(max, blurredRow(100));
        assertFalse(Arrays.equals(one, max));
        // Radius 1 spreads the line to its neighbours only; 25 reaches 25 px away.
        assertTrue(Color.red(one[31]) > 0 && Color.red(one[30]) < 255);
        // With the column at x = 30, radius 1 leaves x = 33 dark, and radius 25 lights x = 55 (30
        // + 25) but not x = 56.
        assertEquals(0, Color.red(one[33]));
        assertTrue(Color.red(max[55]) > 0);
        assertEquals(0, Color.red(max[56]));
    }
}
