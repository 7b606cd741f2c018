/*
 * Robolectric tests of ImageMaker's collage layouts and its circle crop, built from solid blue
 * bitmaps so that frames, watermark and mirroring stand out by colour. createCollage takes a
 * layout type, is checked for types 1 to 12, and returns null for 0 and 13. Each type throws
 * IndexOutOfBoundsException when given one picture fewer than it reads. The expected sizes fix how
 * several layouts derive their canvas from the pictures, and getCroppedBitmap is checked as a
 * static helper.
 */
package top.facey.app.imageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageMakerTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets its own ImageMaker.
     */
    private final ImageMaker maker = new ImageMaker(RuntimeEnvironment.getApplication());

    /** Blue bitmaps of the given width, height pairs. */
    private static List<Bitmap> blue(int... sizes) {
        List<Bitmap> list = new ArrayList<>();
        // Sizes are read in pairs, so an odd count reads past the array and throws.
        for (int i = 0; i < sizes.length; i += 2) {
            Bitmap bitmap = Bitmap.createBitmap(sizes[i], sizes[i + 1], Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            list.add(bitmap);
        }
        return list;
    }

    private void assertCollage(int type, List<Bitmap> list, int width, int height) {
        Bitmap collage = maker.createCollage(list, type);
        assertEquals("type " + type, width, collage.getWidth());
        assertEquals("type " + type, height, collage.getHeight());
        // The watermark sits at the bottom right, inside the white frame: the row 14 px up
        // differs there from the same cell further left.
        assertNotEquals("type " + type, collage.getPixel(width - 115, height - 14), collage.getPixel(width - 14, height - 14));
    }

    @Test
    public void collageSizesAndWatermark() {
        for (int type : new int[]{1, 2}) {
            // Two pictures side by side: the widths add (400 + 300 = 700) and the height is the
            // smaller one, 500.
            assertCollage(type, blue(400, 600, 300, 500), 700, 500);
        }
        for (int type : new int[]{3, 4}) {
            // The same rule with three pictures: 400 + 300 + 200 = 900 wide, and the smallest
            // height, 500.
            assertCollage(type, blue(400, 600, 300, 500, 200, 550), 900, 500);
        }
        for (int type : new int[]{5, 6, 7, 8}) {
            assertCollage(type, blue(200, 300, 150, 250, 180, 260, 220, 280, 100, 100), 300, 500);
        }
        // The tinted trio has the white outer frame, under the cell's tint and deeper than the
        // cells' own frames.
        assertTrue(Color.red(maker.createCollage(blue(400, 600, 300, 500, 200, 550), 4).getPixel(7, 250)) > 180);
        assertCollage(9, blue(400, 300, 300, 200, 250, 260), 525, 200);
        assertCollage(10, blue(400, 600, 300, 500), 300, 500);
        // Types 11 and 12 take one picture and add a mirrored copy. Type 11 stacks it, so 300x200
        // becomes 300x400, and type 12 puts it alongside, giving 600x200.
        assertCollage(11, blue(300, 200), 300, 400);
        assertCollage(12, blue(300, 200), 600, 200);
        assertNull(maker.createCollage(blue(400, 600, 300, 500), 0));
        assertNull(maker.createCollage(blue(400, 600, 300, 500), 13));
    }

    @Test
    public void shortListThrows() {
        // Pictures each type reads, indexed by type, with index 0 unused. Each list is cut to one
        // fewer, so type 1 gets one picture and types 11 and 12 get none.
        int[] needed = {0, 2, 2, 3, 3, 4, 4, 5, 5, 3, 2, 1, 1};
        for (int type = 1; type <= 12; type++) {
            List<Bitmap> list = blue(100, 100, 100, 100, 100, 100, 100, 100, 100, 100).subList(0, needed[type] - 1);
            try {
                maker.createCollage(list, type);
                fail("type " + type);
            } catch (IndexOutOfBoundsException expected) {
            }
        }
    }

    @Test
    public void flipCollagesMirrorTheCopy() {
        // Red over the top 20 rows and the left 20 columns of a blue 200x100 picture.
        Bitmap picture = blue(200, 100).get(0);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(picture).drawRect(0, 0, 200, 20, red);
        new Canvas(picture).drawRect(0, 0, 20, 100, red);
        List<Bitmap> list = new ArrayList<>();
        list.add(picture);
        Bitmap vertical = maker.createCollage(list, 11);
        // In the lower copy the original's red top rows end up at the bottom (y = 185) and its
        // blue bottom sits just under the seam (y = 110), so the copy is flipped vertically. ORing
        // in 0xff000000 compares the colour with alpha forced to full.
        assertEquals(Color.RED, vertical.getPixel(40, 185) | 0xff000000);
        assertEquals(Color.BLUE, vertical.getPixel(40, 110) | 0xff000000);
        Bitmap horizontal = maker.createCollage(list, 12);
        // Side by side, the red left columns reappear at the right edge of the copy (x = 385) and
        // blue at its left (x = 210), so the copy is flipped horizontally.
        assertEquals(Color.RED, horizontal.getPixel(385, 50) | 0xff000000);
        assertEquals(Color.BLUE, horizontal.getPixel(210, 50) | 0xff000000);
    }

    @Test
    public void croppedBitmapIsCircleAtFifthOrFallback() {
        Bitmap circle = ImageMaker.getCroppedBitmap(blue(500, 300).get(0));
        // The circle is cut at a fifth of each side: 500x300 gives 100x60. Its corners are
        // transparent and its centre is opaque blue.
        assertEquals(100, circle.getWidth());
        assertEquals(60, circle.getHeight());
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(0, Color.alpha(circle.getPixel(99, 59)));
        assertEquals(Color.BLUE, circle.getPixel(50, 30));
        // A fifth of 4 px is under one pixel, and the result is then 100x100 instead.
        Bitmap fallback = ImageMaker.getCroppedBitmap(blue(4, 300).get(0));
        assertEquals(100, fallback.getWidth());
        assertEquals(100, fallback.getHeight());
    }
}
