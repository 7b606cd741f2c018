/*
 * Replacement for the net.alhazmy13.imagefilter filter library, which no registry here serves:
 * own code written from the editor's calls, with only applyFilter and the filters it names. Each
 * filter computes every pixel of a new bitmap of the same size from the input's pixels.
 */
package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageFilter {
    public enum Filter {
        NEON, OIL, PIXELATE, BLOCK, OLD, SHARPEN, LIGHT, LOMO, HDR, TV, SKETCH, GOTHAM, RELIEF, GAUSSIAN_BLUR
    }

    private static final int[] SHARPEN_KERNEL = {0, -1, 0, -1, 5, -1, 0, -1, 0};
    private static final int[] GAUSSIAN_KERNEL = {1, 2, 1, 2, 4, 2, 1, 2, 1};

    /**
     * Options: PIXELATE the block size (default 10), LOMO the vignette radius as a double (default
     * half the shorter side), NEON the background, weak-edge and strong-edge colours (default
     * black, cyan, magenta).
     */
    public static Bitmap applyFilter(Bitmap bitmap, Filter filter, Object... options) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        bitmap.getPixels(in, 0, w, 0, 0, w, h);
        int size = options.length > 0 && filter == Filter.PIXELATE ? ((Number) options[0]).intValue() : 10;
        double radius = options.length > 0 && filter == Filter.LOMO ? ((Number) options[0]).doubleValue() : Math.min(w, h) / 2d;
        int[] neon = options.length > 2 ? new int[]{(Integer) options[0], (Integer) options[1], (Integer) options[2]}
                : new int[]{Color.BLACK, Color.CYAN, Color.MAGENTA};
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = pixel(filter, in, w, h, x, y, size, radius, neon);
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    private static int pixel(Filter filter, int[] p, int w, int h, int x, int y, int size, double radius, int[] neon) {
        int c = p[y * w + x];
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        double centre = Math.hypot(x - w / 2d, y - h / 2d);
        switch (filter) {
            case NEON: // three-stop gradient over the edge strength
                double e = edge(p, w, h, x, y);
                return e < 0.5 ? mix(neon[0], neon[1], e * 2) : mix(neon[1], neon[2], e * 2 - 1);
            case OIL: // average colour of the most frequent intensity level around the pixel
                int[] count = new int[16], sr = new int[16], sg = new int[16], sb = new int[16];
                int best = 0;
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        int n = at(p, w, h, x + dx, y + dy), l = lum(n) * 16 / 256;
                        count[l]++;
                        sr[l] += Color.red(n);
                        sg[l] += Color.green(n);
                        sb[l] += Color.blue(n);
                        best = count[l] > count[best] ? l : best;
                    }
                }
                return Color.rgb(sr[best] / count[best], sg[best] / count[best], sb[best] / count[best]);
            case PIXELATE: // every pixel of a block takes the block's average colour
                int bx = x - x % size, by = y - y % size, n = 0, tr = 0, tg = 0, tb = 0;
                for (int yy = by; yy < Math.min(by + size, h); yy++) {
                    for (int xx = bx; xx < Math.min(bx + size, w); xx++, n++) {
                        tr += Color.red(p[yy * w + xx]);
                        tg += Color.green(p[yy * w + xx]);
                        tb += Color.blue(p[yy * w + xx]);
                    }
                }
                return Color.rgb(tr / n, tg / n, tb / n);
            case BLOCK: // black or white by brightness
                return lum(c) >= 128 ? Color.WHITE : Color.BLACK;
            case OLD: // sepia
                return Color.rgb(clip(r * .393 + g * .769 + b * .189), clip(r * .349 + g * .686 + b * .168),
                        clip(r * .272 + g * .534 + b * .131));
            case SHARPEN:
                return convolve(p, w, h, x, y, SHARPEN_KERNEL, 1);
            case LIGHT: // glow brightening towards the centre
                double glow = Math.max(0, 1 - centre / Math.hypot(w / 2d, h / 2d)) * 0.6;
                return Color.rgb(clip(r + (255 - r) * glow), clip(g + (255 - g) * glow), clip(b + (255 - b) * glow));
            case LOMO: // darkens beyond the radius, to black at one and a half radii
                double keep = Math.min(1, Math.max(0, 1 - (centre - radius) / (radius / 2)));
                return Color.rgb(clip(r * keep), clip(g * keep), clip(b * keep));
            case HDR: // pushes each channel away from its 7x7 local mean
                int mr = 0, mg = 0, mb = 0;
                for (int dy = -3; dy <= 3; dy++) {
                    for (int dx = -3; dx <= 3; dx++) {
                        int m = at(p, w, h, x + dx, y + dy);
                        mr += Color.red(m);
                        mg += Color.green(m);
                        mb += Color.blue(m);
                    }
                }
                return Color.rgb(clip(2 * r - mr / 49), clip(2 * g - mg / 49), clip(2 * b - mb / 49));
            case TV: // every third row is a dark scan line
                return y % 3 == 0 ? Color.rgb(r / 3, g / 3, b / 3) : c | 0xff000000;
            case SKETCH: // dark pencil lines where the brightness changes, white paper elsewhere
                int s = clip(255 - edge(p, w, h, x, y) * 255);
                return Color.rgb(s, s, s);
            case GOTHAM: // half desaturated, contrast 1.5, blue raised and red lowered
                int l = lum(c);
                return Color.rgb(clip(((r + l) / 2 - 128) * 1.5 + 128 - 20), clip(((g + l) / 2 - 128) * 1.5 + 128),
                        clip(((b + l) / 2 - 128) * 1.5 + 128 + 30));
            case RELIEF: // emboss: grey plus the brightness step along the diagonal
                int v = clip(128 + lum(at(p, w, h, x + 1, y + 1)) - lum(at(p, w, h, x - 1, y - 1)));
                return Color.rgb(v, v, v);
            default:
                return convolve(p, w, h, x, y, GAUSSIAN_KERNEL, 16);
        }
    }

    /** Pixel at x, y with the coordinates clamped to the picture. */
    private static int at(int[] p, int w, int h, int x, int y) {
        return p[Math.min(h - 1, Math.max(0, y)) * w + Math.min(w - 1, Math.max(0, x))];
    }

    private static int lum(int c) {
        return (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
    }

    private static int clip(double v) {
        return (int) Math.max(0, Math.min(255, v));
    }

    private static int mix(int a, int b, double t) {
        return Color.rgb(clip(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                clip(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                clip(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }

    /** Sobel gradient of the brightness, 0 (flat) to 1 (strong edge). */
    private static double edge(int[] p, int w, int h, int x, int y) {
        int[] l = new int[9];
        for (int i = 0; i < 9; i++) {
            l[i] = lum(at(p, w, h, x + i % 3 - 1, y + i / 3 - 1));
        }
        int gx = l[2] + 2 * l[5] + l[8] - l[0] - 2 * l[3] - l[6];
        int gy = l[6] + 2 * l[7] + l[8] - l[0] - 2 * l[1] - l[2];
        return Math.min(1, Math.hypot(gx, gy) / 512);
    }

    /** 3x3 convolution of each channel, divided by div. */
    private static int convolve(int[] p, int w, int h, int x, int y, int[] kernel, int div) {
        int r = 0, g = 0, b = 0;
        for (int i = 0; i < 9; i++) {
            int n = at(p, w, h, x + i % 3 - 1, y + i / 3 - 1);
            r += Color.red(n) * kernel[i];
            g += Color.green(n) * kernel[i];
            b += Color.blue(n) * kernel[i];
        }
        return Color.rgb(clip(r / div), clip(g / div), clip(b / div));
    }
}
