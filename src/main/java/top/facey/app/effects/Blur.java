package top.facey.app.effects;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Gaussian blur with the radius rules of RenderScript's ScriptIntrinsicBlur.
 */
public class Blur {

    public Blur(Context context) {
    }

    /**
     * Returns a blurred copy of the same size. The radius is clamped to 1..25 like the intrinsic,
     * and sigma follows it as 0.4 * radius + 0.6.
     */
    public Bitmap blurRenderScript(Bitmap smallBitmap, int radius) {
        // RenderScript has no implementation on this host, so the pixels are blurred in plain
        // Java: one horizontal and one vertical pass of the same kernel, edges repeated.
        radius = Math.max(1, Math.min(25, radius));
        // For example, radius 10 gives sigma 4.6 and a kernel of 21 taps.
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * radius + 1];
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) {
            // The weights sum to 1, so flat areas keep their colour.
            kernel[i] /= sum;
        }
        int width = smallBitmap.getWidth();
        int height = smallBitmap.getHeight();
        int[] pixels = new int[width * height];
        smallBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Two 1-D passes equal the 2-D Gaussian, at 2(2r+1) reads per pixel instead of (2r+1)^2.
        pixels = pass(pass(pixels, width, height, kernel, true), width, height, kernel, false);
        // getConfig can return null, in which case ARGB_8888 is used.
        Bitmap.Config config = smallBitmap.getConfig() != null ? smallBitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap blurred = Bitmap.createBitmap(width, height, config);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * One blur pass along the rows when horizontal, else along the columns.
     */
    private static int[] pass(int[] in, int width, int height, float[] kernel, boolean horizontal) {
        int[] out = new int[in.length];
        int radius = kernel.length / 2;
        int step = horizontal ? 1 : width;
        int length = horizontal ? width : height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int position = horizontal ? x : y;
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    // Clamping the coordinate repeats the edge pixel beyond the border.
                    int p = in[index + (Math.max(0, Math.min(length - 1, position + k)) - position) * step];
                    // Unsigned shift, so alpha above 127 stays positive.
                    a += kernel[k + radius] * (p >>> 24);
                    r += kernel[k + radius] * ((p >> 16) & 0xff);
                    g += kernel[k + radius] * ((p >> 8) & 0xff);
                    b += kernel[k + radius] * (p & 0xff);
                }
                out[index] = Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
            }
        }
        return out;
    }
}
