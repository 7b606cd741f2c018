/*
 * Builds new bitmaps from a source bitmap: colour-adjusted and blurred, rotated, or
 * colour-filtered at full or thumbnail size. Both colour methods follow one path. They build a
 * ColorMatrix, pick a bitmap config, create a target bitmap and draw the source into it through a
 * ColorMatrixColorFilter paint. All methods are static and keep no state.
 */
package top.facey.app.imageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import top.facey.app.effects.Blur;

public class ImageEditor {

    /**
     * The four slider values go into one colour matrix, and the filtered copy is then passed to
     * Blur with the blur amount. The result is whatever blurRenderScript returns; bmp itself is
     * only read.
     */
    public static Bitmap changeBitmapContrastBrightness(Context context, Bitmap bmp, int contrast, int brightness, int blur,
                                                        int hue, int saturation) {

        // Collecting first makes the logged free-heap figure leave out garbage, so it can be
        // compared with the bitmap's byte count.
        System.gc();
        long size = Runtime.getRuntime().freeMemory();
        Log.d("DEBUG", "Free memory " + size);
        Log.d("DEBUG", "Bitmap size " + bmp.getByteCount());

        ColorMatrix cm = ColorFilterGenerator.adjustColor(brightness, contrast, saturation, hue);

        // getConfig can return null for some pixel formats, and createBitmap needs a config, so
        // RGB_565 is the fallback.
        Bitmap.Config config = bmp.getConfig();
        if (config == null) {
            config = Bitmap.Config.RGB_565;
        }
        Bitmap ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), config);

        Canvas canvas = new Canvas(ret);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bmp, 0, 0, paint);



        Blur blurEffect = new Blur(context);

        return blurEffect.blurRenderScript(ret, blur);

    }

    /**
     * The output is the bounding box of the rotated image, so 90 degrees on a 400x300 bitmap gives
     * 300x400. The filter flag smooths non-right angles.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, float angle) {
        Matrix m = new Matrix();
        m.postRotate(angle);

        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m,
                true);
    }

    /**
     * Presets 1 to 19 pass fixed values to adjustColor in the same argument order
     * changeBitmapContrastBrightness uses. With sizeIcon true, the result is a reduced RGB_565
     * thumbnail instead of a full-size copy.
     */
    public static Bitmap generateFilter(Bitmap bmp, int filterId, boolean sizeIcon) {
        System.gc();
        long size = Runtime.getRuntime().freeMemory();
        Log.d("DEBUG", "Free memory " + size);
        Log.d("DEBUG", "Bitmap size " + bmp.getByteCount());

        ColorMatrix cm;
        switch (filterId) {
            case 1:
                cm = ColorFilterGenerator.adjustColor(10, 5, 10, 5);
                break;
            case 2:
                cm = ColorFilterGenerator.adjustColor(-10, 20, -10, 10);
                break;
            case 3:
                cm = ColorFilterGenerator.adjustColor(-30, 20, -20, -30);
                break;
            case 4:
                cm = ColorFilterGenerator.adjustColor(-10, 20, -30, -50);
                break;

            case 5:
                cm = ColorFilterGenerator.adjustColor(50, -50, 20, -10);
                break;
            case 6:
                cm = ColorFilterGenerator.adjustColor(-10, 20, 20, 10);
                break;
            case 7:
                cm = ColorFilterGenerator.adjustColor(10, 10, -75, 10);
                break;
            case 8:
                cm = ColorFilterGenerator.adjustColor(-50, 30, -100, 10);
                break;
            case 9:
                cm = ColorFilterGenerator.adjustColor(-30, 50, -100, 0);
                break;
            case 10:
                cm = ColorFilterGenerator.adjustColor(80, 100, 100, 0);
                break;
            case 11:
                cm = ColorFilterGenerator.adjustColor(80, 100, -100, 0);
                break;
            case 12:
                cm = ColorFilterGenerator.adjustColor(-50, 40, 30, 15);
                break;
            case 13:
                cm = ColorFilterGenerator.adjustColor(50, 40, 40, 10);
                break;
            case 14:
                cm = ColorFilterGenerator.adjustColor(15, 60, 40, -20);
                break;
            case 15:
                cm = ColorFilterGenerator.adjustColor(-50, 40, -60, 50);
                break;
            case 16:
                cm = ColorFilterGenerator.adjustColor(50, 50, -100, 0);
                break;
            case 17:
                cm = ColorFilterGenerator.adjustColor(50, 0, -10, -30);
                break;
            case 18:
                cm = ColorFilterGenerator.adjustColor(60, 50, -30, 40);
                break;
            case 19:
                cm = ColorFilterGenerator.adjustColor(70, 50, -30, -40);
                break;
            default:
                // Any other id, including 0 or negatives, uses the identity matrix, which copies
                // the colours unchanged.
                cm = new ColorMatrix(new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0});
                break;
        }

        Bitmap.Config config = bmp.getConfig();
        if (config == null) {
            config = Bitmap.Config.RGB_565;
        }
        Bitmap ret;
        if (!sizeIcon) {
            ret = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), config);
            Canvas canvas = new Canvas(ret);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            canvas.drawBitmap(bmp, 0, 0, paint);
        } else {
            int bitmapWidth = bmp.getWidth();
            int bitmapHeight = bmp.getHeight();
            int requiredWidth = bmp.getWidth();
            int requiredHeight = bmp.getHeight();
            // scale the icon down to roughly 150px on its longer side
            if (bitmapWidth >= 150 && bitmapHeight >= 150) {
                int ratio;

                if (bitmapWidth >= bitmapHeight) {
                    // The ratio uses integer division, so the size is only roughly 150 on the
                    // longer side. For example, 1000x600 gives ratio 6 and a 166x100 icon, while
                    // 299x200 gives ratio 1 and stays 299x200. Images under 150 on either side are
                    // not scaled.
                    ratio = bitmapWidth / 150;

                } else {
                    ratio = bitmapHeight / 150;
                }
                requiredWidth = bmp.getWidth() / ratio;
                requiredHeight = bmp.getHeight() / ratio;
            }


            ret = Bitmap.createScaledBitmap(bmp, requiredWidth, requiredHeight, true);
            // Canvas needs a mutable bitmap, so the scaled result is copied as a mutable RGB_565
            // bitmap before drawing.
            ret = ret.copy(Bitmap.Config.RGB_565, true);
            Canvas canvas = new Canvas(ret);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
            // The full source is drawn, filtered, over the whole scaled copy, so the colour filter
            // applies at icon size.
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, requiredWidth, requiredHeight), paint);
        }

        return ret;

    }


}
