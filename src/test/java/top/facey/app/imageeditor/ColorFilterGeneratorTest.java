package top.facey.app.imageeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.ColorMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorFilterGeneratorTest {

    /** The matrix applied to one colour, channels not clamped. */
    private static float[] apply(ColorMatrix cm, float r, float g, float b) {
        // ColorMatrix is 4x5 row major: row i gives channel i from r, g, b, a and an offset at
        // index 4. The alpha column is left out here.
        float[] m = cm.getArray();
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            out[i] = m[i * 5] * r + m[i * 5 + 1] * g + m[i * 5 + 2] * b + m[i * 5 + 4];
        }
        return out;
    }

    @Test
    public void zeroIsIdentityAndGreyStaysGrey() {
        assertArrayEquals(new ColorMatrix().getArray(), ColorFilterGenerator.adjustColor(0, 0, 0, 0).getArray(), 1e-4f);
        // Saturation -100 turns red grey, at red's share of luminance.
        float[] grey = apply(ColorFilterGenerator.adjustColor(0, 0, -100, 0), 255, 0, 0);
        // 54.3 is 255 times red's luminance weight of about 0.213.
        assertArrayEquals(new float[]{54.3f, 54.3f, 54.3f}, grey, 0.5f);
        // Hue turns about the grey axis, so a grey keeps its value.
        assertArrayEquals(new float[]{100, 100, 100}, apply(ColorFilterGenerator.adjustColor(0, 0, 0, 77), 100, 100, 100), 0.5f);
    }

    @Test
    public void contrastSpreadsBrightnessShiftsHueTurns() {
        // Contrast 50 scales each channel's distance from 127.5 by 1.5: 200 becomes 127.5 + 72.5 ×
        // 1.5 = 236.25, and 50 becomes 11.25.
        float[] spread = apply(ColorFilterGenerator.adjustColor(0, 50, 0, 0), 200, 50, 127.5f);
        assertArrayEquals(new float[]{236.25f, 11.25f, 127.5f}, spread, 0.5f);
        // Brightness 40 adds 40 to every channel with no clamp, so 255 becomes 295.
        assertArrayEquals(new float[]{140, 60, 295}, apply(ColorFilterGenerator.adjustColor(40, 0, 0, 0), 100, 20, 255), 0.5f);
        // A third of a turn moves red to green.
        float[] turned = apply(ColorFilterGenerator.adjustColor(0, 0, 0, 120), 255, 0, 0);
        // The turn leaves red and blue below zero, since the matrix is not clamped.
        assertTrue(turned[1] > 100 && turned[0] < 0 && turned[2] < 0);
        assertEquals(113, turned[1], 1);
    }
}
