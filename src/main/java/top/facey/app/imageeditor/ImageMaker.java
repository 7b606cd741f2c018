/*
 * Builds collage bitmaps from lists of source bitmaps and crops a bitmap into a circle.
 * createCollage maps an integer type from 1 to 12 to one private layout method. Each layout sizes
 * an RGB_565 target from its sources and draws them at computed offsets. It then draws white
 * stroke borders and asks getLogoBitmap for a scaled watermark, which it draws at alpha 200 in the
 * bottom-right corner with a 10 px margin. The only instance state is the Context, used solely to
 * decode that watermark resource. The static getCroppedBitmap needs no instance.
 */
package top.facey.app.imageeditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import java.util.List;

import top.facey.app.R;
import top.facey.app.effects.BitmapProcessing;
import top.facey.app.effects.Fisheye;

public class ImageMaker {

    /**
     * Outer border width in pixels. The layouts draw inner panel borders at half this value. A
     * stroke straddles its rectangle edge, so only half of a border on the canvas edge stays
     * visible.
     */
    public static final float STROKE_WIDTH = 20.0f;
    /**
     * Read only by getLogoBitmap, to reach the resources that hold the watermark drawable.
     */
    private final Context context;

    public ImageMaker(Context context) {
        this.context = context;
    }

    /**
     * Returns a circular crop at one fifth of the source size. For a 1000x800 source the output is
     * 200x160, with a circle at (99.5, 79.5) of radius 80. Corners outside the circle stay
     * transparent because the output is ARGB_8888. If a side is under 5 px the width or height is
     * 0 and createBitmap throws. A null bitmap throws as well. Both cases are caught, and the
     * method returns a blank 100x100 bitmap instead.
     */
    @TargetApi(21)
    public static Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output;
        try {
            final int width = bitmap.getWidth() / 5;
            final int height = bitmap.getHeight() / 5;
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            Canvas canvas = new Canvas(output);
            final Path circlePath = new Path();
            // Radius is half the shorter side, so on a non-square output the circle touches only
            // the two nearer edges.
            circlePath.addCircle((float) (width - 1) / 2, (float) (height - 1) / 2, (float) Math.min(width, (height)) / 2, Path.Direction.CCW);
            // The clip must be set before drawBitmap. Pixels drawn outside it are discarded.
            canvas.clipPath(circlePath);
            final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final Rect dst = new Rect(0, 0, width, height);
            // The whole source is scaled into dst. Both sides shrink by the same factor, apart
            // from integer truncation, so the aspect ratio is kept.
            canvas.drawBitmap(bitmap, src, dst, paint);
        } catch (Exception e) {
            // Fallback when anything above throws: an empty transparent square, never null.
            output = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        }
        return output;
    }

    /**
     * Types 1, 2 and 10 read two bitmaps; 3, 4 and 9 read three; 5 and 6 read four; 7 and 8 read
     * five; 11 and 12 read only the first. Each layout reads sizes before its try block. A list
     * that is too short therefore throws IndexOutOfBoundsException to the caller rather than being
     * swallowed.
     */
    public Bitmap createCollage(final List<Bitmap> bitmapList, final int collageType) {
        if (collageType == 1) {
            return twinCollage(bitmapList);
        } else if (collageType == 2) {
            return twinCollageColored(bitmapList);
        } else if (collageType == 3) {
            return trioCollage(bitmapList);
        } else if (collageType == 4) {
            return trioCollageColored(bitmapList);
        } else if (collageType == 5) {
            return quadCollage(bitmapList);
        } else if (collageType == 6) {
            return quadCollageColored(bitmapList);
        } else if (collageType == 7) {
            return royalCollage(bitmapList);
        } else if (collageType == 8) {
            return royalCollageFisheye(bitmapList);
        } else if (collageType == 9) {
            return trioTwinCollage(bitmapList);
        } else if (collageType == 10) {
            return overlapCollage(bitmapList);
        } else if (collageType == 11) {
            return flipVerticalCollage(bitmapList);
        } else if (collageType == 12) {
            return flipHorizontalCollage(bitmapList);
        }
        // Any type outside 1..12 yields null, so callers must check for it.
        return null;
    }

    /**
     * Places two images side by side. The width is the sum of both widths and the height the
     * smaller height, so the taller image loses its bottom rows. For example, 600x800 and 400x900
     * give a 1000x800 target, with the second image drawn at x=600.
     */
    @NonNull
    private Bitmap twinCollage(List<Bitmap> bitmapList) {
        int width = bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth();
        int height = Math.min(bitmapList.get(0).getHeight(), bitmapList.get(1).getHeight());
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        Canvas comboImage = new Canvas(targetBitmap);
        // Any exception while drawing is swallowed. The target is returned with whatever was drawn
        // before the failure, for example without the watermark if the logo scaling throws.
        try {
            comboImage.drawBitmap(bitmapList.get(0), 0f, 0f, null);
            comboImage.drawBitmap(bitmapList.get(1), bitmapList.get(0).getWidth(), 0f, null);
            // Outer border first at full width. The inner borders drawn next at half width cover
            // the inner edge of the same lines.
            comboImage.drawRect(0, 0, width, height, paint);
            paint.setStrokeWidth(STROKE_WIDTH / 2);
            comboImage.drawRect(0, 0, bitmapList.get(0).getWidth(), height, paint);
            comboImage.drawRect(bitmapList.get(0).getWidth(), 0, width, height, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            // The x and y offsets put the logo's bottom-right corner 10 px inside the target's
            // bottom-right corner.
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * Same layout as twinCollage, with a translucent tint filled over each half before that half's
     * border. The left tint uses two identical stops, so it is a solid color. The right tint runs
     * vertically from one color at the top to another at the bottom.
     */
    @NonNull
    private Bitmap twinCollageColored(List<Bitmap> bitmapList) {
        int width = bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth();
        int height = Math.min(bitmapList.get(0).getHeight(), bitmapList.get(1).getHeight());
        int[] co1 = {Color.parseColor("#8A2BE2"), Color.parseColor("#8A2BE2")};
        int[] co2 = {Color.parseColor("#FF5300"), Color.parseColor("#FFFF00")};
        float[] coP = {0.0f, 1.0f};
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas comboImage = new Canvas(targetBitmap);
        // The gradient spans y=0 to the canvas height. CLAMP only matters outside that range,
        // which the panels never reach.
        LinearGradient grad1 = new LinearGradient(0, 0, 0, comboImage.getHeight(), co1, coP, LinearGradient.TileMode.CLAMP);
        LinearGradient grad2 = new LinearGradient(0, 0, 0, comboImage.getHeight(), co2, coP, Shader.TileMode.CLAMP);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        // Paint alpha 100 of 255 scales the shader's colors, leaving about 39% tint over the
        // photos.
        p.setAlpha(100);
        p.setShader(grad1);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        try {
            comboImage.drawBitmap(bitmapList.get(0), 0f, 0f, null);
            comboImage.drawBitmap(bitmapList.get(1), bitmapList.get(0).getWidth(), 0f, null);
            // The stroke is halved before any border is drawn. Every border here, including the
            // outer one drawn last, is therefore 10 px, unlike twinCollage.
            paint.setStrokeWidth(STROKE_WIDTH / 2);
            comboImage.drawRect(0, 0, bitmapList.get(0).getWidth(), height, p);
            comboImage.drawRect(0, 0, bitmapList.get(0).getWidth(), height, paint);
            // Swapping the shader on the same paint keeps the alpha of 100 for the second panel.
            p.setShader(grad2);
            comboImage.drawRect(bitmapList.get(0).getWidth(), 0, width, height, p);
            comboImage.drawRect(bitmapList.get(0).getWidth(), 0, width, height, paint);
            comboImage.drawRect(0, 0, width, height, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * Three images in a row at x offsets 0, w0 and w0+w1. For example, widths 300, 400 and 500
     * give a 1200 px wide target with panels at 0, 300 and 700. The height is the smallest of the
     * three heights, so taller images are cut at the bottom.
     */
    @NonNull
    private Bitmap trioCollage(List<Bitmap> bitmapList) {
        int width = bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth() + bitmapList.get(2).getWidth();
        int height = Math.min(Math.min(bitmapList.get(0).getHeight(), bitmapList.get(1).getHeight()), bitmapList.get(2).getHeight());
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas comboImage = new Canvas(targetBitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        try {
            comboImage.drawBitmap(bitmapList.get(0), 0f, 0f, null);
            comboImage.drawBitmap(bitmapList.get(1), bitmapList.get(0).getWidth(), 0f, null);
            comboImage.drawBitmap(bitmapList.get(2), bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth(), 0f, null);
            comboImage.drawRect(0, 0, width, height, paint);
            paint.setStrokeWidth(STROKE_WIDTH / 2);
            comboImage.drawRect(0, 0, bitmapList.get(0).getWidth(), height, paint);
            comboImage.drawRect(bitmapList.get(0).getWidth(), 0, bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth(), height, paint);
            comboImage.drawRect(bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth(), 0, width, height, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * Same row as trioCollage, with a solid translucent tint per panel, since each color pair has
     * identical stops. Each tint is drawn before that panel's border, so the border stays
     * untinted.
     */
    @NonNull
    private Bitmap trioCollageColored(List<Bitmap> bitmapList) {
        int width = bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth() + bitmapList.get(2).getWidth();
        int height = Math.min(Math.min(bitmapList.get(0).getHeight(), bitmapList.get(1).getHeight()), bitmapList.get(2).getHeight());
        int[] co1 = {Color.parseColor("#87CEEB"), Color.parseColor("#87CEEB")};
        int[] co2 = {Color.parseColor("#00FF00"), Color.parseColor("#00FF00")};
        int[] co3 = {Color.parseColor("#FF69B4"), Color.parseColor("#FF69B4")};
        float[] coP = {0.0f, 1.0f};
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas comboImage = new Canvas(targetBitmap);
        LinearGradient grad1 = new LinearGradient(0, 0, 0, comboImage.getHeight(), co1, coP, LinearGradient.TileMode.CLAMP);
        LinearGradient grad2 = new LinearGradient(0, 0, 0, comboImage.getHeight(), co2, coP, Shader.TileMode.CLAMP);
        LinearGradient grad3 = new LinearGradient(0, 0, 0, comboImage.getHeight(), co3, coP, Shader.TileMode.CLAMP);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAlpha(100);
        p.setShader(grad1);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        try {
            comboImage.drawBitmap(bitmapList.get(0), 0f, 0f, null);
            comboImage.drawBitmap(bitmapList.get(1), bitmapList.get(0).getWidth(), 0f, null);
            comboImage.drawBitmap(bitmapList.get(2), bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth(), 0f, null);
            // The outer border is drawn at full width before the tints. The tint fills then cover
            // its inner half, while the later panel borders redraw 10 px lines on the same edges.
            comboImage.drawRect(0, 0, width, height, paint);
            paint.setStrokeWidth(STROKE_WIDTH / 2);
            comboImage.drawRect(0, 0, bitmapList.get(0).getWidth(), height, p);
            comboImage.drawRect(0, 0, bitmapList.get(0).getWidth(), height, paint);
            p.setShader(grad2);
            comboImage.drawRect(bitmapList.get(0).getWidth(), 0, bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth(), height, p);
            comboImage.drawRect(bitmapList.get(0).getWidth(), 0, bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth(), height, paint);
            p.setShader(grad3);
            comboImage.drawRect(bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth(), 0, width, height, p);
            comboImage.drawRect(bitmapList.get(0).getWidth() + bitmapList.get(1).getWidth(), 0, width, height, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * The first image fills the left column at full size. Images 2 and 3 are halved and stacked in
     * a right column as wide as half the narrower of the two. For example, with 600x800, 800x1000
     * and 700x900 the target is 950x800. bm2 (400x500) at (600,0) is cut 50 px on the right. bm3
     * (350x450) at (600,400) is cut at the bottom. A half-size image shorter than height/2 leaves
     * black target pixels below it.
     */
    @NonNull
    private Bitmap trioTwinCollage(List<Bitmap> bitmapList) {
        int height = Math.min(Math.min(bitmapList.get(0).getHeight(), bitmapList.get(1).getHeight()), bitmapList.get(2).getHeight());
        int width2 = Math.min(bitmapList.get(1).getWidth(), bitmapList.get(2).getWidth());
        Bitmap targetBitmap = Bitmap.createBitmap(bitmapList.get(0).getWidth() + width2 / 2, height, Bitmap.Config.RGB_565);
        Canvas comboImage = new Canvas(targetBitmap);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // Scaling runs outside the try, so a failure here reaches the caller.
        Bitmap bm2 = Bitmap.createScaledBitmap(bitmapList.get(1), bitmapList.get(1).getWidth() / 2, bitmapList.get(1).getHeight() / 2, true);
        Bitmap bm3 = Bitmap.createScaledBitmap(bitmapList.get(2), bitmapList.get(2).getWidth() / 2, bitmapList.get(2).getHeight() / 2, true);
        try {
            comboImage.drawBitmap(bitmapList.get(0), 0f, 0f, null);
            // bm2 is drawn before bm3, so where bm2 is taller than height/2, bm3 covers its lower
            // part.
            comboImage.drawBitmap(bm2, bitmapList.get(0).getWidth(), 0f, null);
            comboImage.drawBitmap(bm3, bitmapList.get(0).getWidth(), height / 2, null);
            comboImage.drawRect(0, 0, bitmapList.get(0).getWidth() + width2 / 2, height, paint);
            paint.setStrokeWidth(STROKE_WIDTH / 2);
            comboImage.drawRect(0, 0, bitmapList.get(0).getWidth(), height, paint);
            comboImage.drawRect(bitmapList.get(0).getWidth(), 0, bitmapList.get(0).getWidth() + width2 / 2, height / 2, paint);
            comboImage.drawRect(bitmapList.get(0).getWidth(), height / 2, bitmapList.get(0).getWidth() + width2 / 2, height, paint);

            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            // The x base equals the target width computed above, so this matches the bottom-right
            // placement used by the other layouts.
            comboImage.drawBitmap(resizedBitmap, bitmapList.get(0).getWidth() + width2 / 2 - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * A 2x2 grid whose cell is the smallest source width by the smallest source height. For
     * example, sources no smaller than 400x300 give an 800x600 target. Sources are drawn unscaled
     * at each quadrant origin. A larger image spills into later quadrants, and the later draws
     * cover the spill. Spill from the last image is cut at the canvas edge, so the draw order
     * matters.
     */
    @NonNull
    private Bitmap quadCollage(List<Bitmap> bitmapList) {
        int width = Math.min(Math.min(bitmapList.get(0).getWidth(), bitmapList.get(1).getWidth()), Math.min(bitmapList.get(2).getWidth(), bitmapList.get(3).getWidth())) * 2;
        int height = Math.min(Math.min(bitmapList.get(0).getHeight(), bitmapList.get(1).getHeight()), Math.min(bitmapList.get(2).getHeight(), bitmapList.get(3).getHeight())) * 2;
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        Canvas comboImage = new Canvas(targetBitmap);
        try {
            comboImage.drawBitmap(bitmapList.get(0), 0f, 0f, null);
            comboImage.drawBitmap(bitmapList.get(1), width / 2, 0f, null);
            comboImage.drawBitmap(bitmapList.get(2), 0f, height / 2, null);
            comboImage.drawBitmap(bitmapList.get(3), width / 2, height / 2, null);
            comboImage.drawRect(0, 0, width, height, paint);
            paint.setStrokeWidth(STROKE_WIDTH / 2);
            comboImage.drawRect(0, 0, width / 2, height / 2, paint);
            comboImage.drawRect(width / 2, 0, width, height / 2, paint);
            comboImage.drawRect(0, height / 2, width / 2, height, paint);
            comboImage.drawRect(width / 2, height / 2, width, height, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * The quad grid with a solid translucent tint on each quadrant, applied by swapping the shader
     * on one alpha-100 paint. Each quadrant's tint is drawn before its 10 px border.
     */
    @NonNull
    private Bitmap quadCollageColored(List<Bitmap> bitmapList) {
        int width = Math.min(Math.min(bitmapList.get(0).getWidth(), bitmapList.get(1).getWidth()), Math.min(bitmapList.get(2).getWidth(), bitmapList.get(3).getWidth())) * 2;
        int height = Math.min(Math.min(bitmapList.get(0).getHeight(), bitmapList.get(1).getHeight()), Math.min(bitmapList.get(2).getHeight(), bitmapList.get(3).getHeight())) * 2;
        int[] co1 = {Color.parseColor("#FFFF00"), Color.parseColor("#FFFF00")};
        int[] co2 = {Color.parseColor("#00FF00"), Color.parseColor("#00FF00")};
        int[] co3 = {Color.parseColor("#87CEEB"), Color.parseColor("#87CEEB")};
        int[] co4 = {Color.parseColor("#FF69B4"), Color.parseColor("#FF69B4")};
        float[] coP = {0.0f, 1.0f};
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas comboImage = new Canvas(targetBitmap);
        LinearGradient grad1 = new LinearGradient(0, 0, 0, comboImage.getHeight(), co1, coP, LinearGradient.TileMode.CLAMP);
        LinearGradient grad2 = new LinearGradient(0, 0, 0, comboImage.getHeight(), co2, coP, Shader.TileMode.CLAMP);
        LinearGradient grad3 = new LinearGradient(0, 0, 0, comboImage.getHeight(), co3, coP, Shader.TileMode.CLAMP);
        LinearGradient grad4 = new LinearGradient(0, 0, 0, comboImage.getHeight(), co4, coP, Shader.TileMode.CLAMP);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setAlpha(100);
        p.setShader(grad1);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        try {
            comboImage.drawBitmap(bitmapList.get(0), 0f, 0f, null);
            comboImage.drawBitmap(bitmapList.get(1), width / 2, 0f, null);
            comboImage.drawBitmap(bitmapList.get(2), 0f, height / 2, null);
            comboImage.drawBitmap(bitmapList.get(3), width / 2, height / 2, null);
            comboImage.drawRect(0, 0, width, height, paint);
            paint.setStrokeWidth(STROKE_WIDTH / 2);
            comboImage.drawRect(0, 0, width / 2, height / 2, p);
            comboImage.drawRect(0, 0, width / 2, height / 2, paint);
            p.setShader(grad2);
            comboImage.drawRect(width / 2, 0, width, height / 2, p);
            comboImage.drawRect(width / 2, 0, width, height / 2, paint);
            p.setShader(grad3);
            comboImage.drawRect(0, height / 2, width / 2, height, p);
            comboImage.drawRect(0, height / 2, width / 2, height, paint);
            p.setShader(grad4);
            comboImage.drawRect(width / 2, height / 2, width, height, p);
            comboImage.drawRect(width / 2, height / 2, width, height, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * The quad grid plus a fifth image cut into a circle and centered on the grid's center. The
     * circle's radius is half the fifth image's shorter side, and it is outlined with a ring.
     */
    @NonNull
    private Bitmap royalCollage(List<Bitmap> bitmapList) {
        int width = Math.min(Math.min(bitmapList.get(0).getWidth(), bitmapList.get(1).getWidth()), Math.min(bitmapList.get(2).getWidth(), bitmapList.get(3).getWidth())) * 2;
        int height = Math.min(Math.min(bitmapList.get(0).getHeight(), bitmapList.get(1).getHeight()), Math.min(bitmapList.get(2).getHeight(), bitmapList.get(3).getHeight())) * 2;
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        Canvas comboImage = new Canvas(targetBitmap);
        // ARGB_8888 keeps the area outside the circle transparent, so the grid shows around it
        // when composited.
        Bitmap roundedBitmap = Bitmap.createBitmap(bitmapList.get(4).getWidth(), bitmapList.get(4).getHeight(), Bitmap.Config.ARGB_8888);
        Path path = new Path();
        path.addCircle((float) (bitmapList.get(4).getWidth() - 1) / 2, (float) (bitmapList.get(4).getHeight() - 1) / 2, (float) Math.min(bitmapList.get(4).getWidth(), (bitmapList.get(4).getHeight())) / 2, Path.Direction.CCW);
        Canvas circle = new Canvas(roundedBitmap);
        try {
            comboImage.drawBitmap(bitmapList.get(0), 0f, 0f, null);
            comboImage.drawBitmap(bitmapList.get(1), width / 2, 0f, null);
            comboImage.drawBitmap(bitmapList.get(2), 0f, height / 2, null);
            comboImage.drawBitmap(bitmapList.get(3), width / 2, height / 2, null);
            comboImage.drawRect(0, 0, width, height, paint);
            paint.setStrokeWidth(STROKE_WIDTH / 2);
            comboImage.drawRect(0, 0, width / 2, height / 2, paint);
            comboImage.drawRect(width / 2, 0, width, height / 2, paint);
            comboImage.drawRect(0, height / 2, width / 2, height, paint);
            comboImage.drawRect(width / 2, height / 2, width, height, paint);
            // The clip must come before drawing the fifth image into roundedBitmap. Otherwise its
            // full rectangle would be copied.
            circle.clipPath(path);
            final Rect src = new Rect(0, 0, roundedBitmap.getWidth(), roundedBitmap.getHeight());
            final Rect dst = new Rect(0, 0, roundedBitmap.getWidth(), roundedBitmap.getHeight());
            circle.drawBitmap(bitmapList.get(4), src, dst, null);
            // Offsetting by half the fifth image's size aligns its center with (width/2,
            // height/2), the corner where the four quadrants meet.
            comboImage.drawBitmap(roundedBitmap, width / 2 - (bitmapList.get(4).getWidth() / 2), height / 2 - (bitmapList.get(4).getHeight() / 2), null);
            // Stroke width is still the halved value here, so the ring is 10 px. It is centered on
            // the clip circle's edge, covering the cut.
            comboImage.drawCircle(width / 2, height / 2, (float) Math.min(bitmapList.get(4).getWidth(), (bitmapList.get(4).getHeight())) / 2, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * The same layout as royalCollage, except the centre image is first passed through
     * Fisheye.fisheye, and the ring is blurred.
     */
    @NonNull
    private Bitmap royalCollageFisheye(List<Bitmap> bitmapList) {
        int width = Math.min(Math.min(bitmapList.get(0).getWidth(), bitmapList.get(1).getWidth()), Math.min(bitmapList.get(2).getWidth(), bitmapList.get(3).getWidth())) * 2;
        int height = Math.min(Math.min(bitmapList.get(0).getHeight(), bitmapList.get(1).getHeight()), Math.min(bitmapList.get(2).getHeight(), bitmapList.get(3).getHeight())) * 2;
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        Canvas comboImage = new Canvas(targetBitmap);
        Bitmap roundedBitmap = Bitmap.createBitmap(bitmapList.get(4).getWidth(), bitmapList.get(4).getHeight(), Bitmap.Config.ARGB_8888);
        // This runs outside the try, so an exception from the fisheye step reaches the caller.
        Bitmap newBm = Fisheye.fisheye(bitmapList.get(4));
        Path path = new Path();
        // The clip circle is sized from the processed bitmap. roundedBitmap, src, dst and the
        // placement below use the fifth image's own size.
        path.addCircle((float) (newBm.getWidth() - 1) / 2, (float) (newBm.getHeight() - 1) / 2, (float) Math.min(newBm.getWidth(), (newBm.getHeight())) / 2, Path.Direction.CCW);
        Canvas circle = new Canvas(roundedBitmap);
        try {
            comboImage.drawBitmap(bitmapList.get(0), 0f, 0f, null);
            comboImage.drawBitmap(bitmapList.get(1), width / 2, 0f, null);
            comboImage.drawBitmap(bitmapList.get(2), 0f, height / 2, null);
            comboImage.drawBitmap(bitmapList.get(3), width / 2, height / 2, null);
            comboImage.drawRect(0, 0, width, height, paint);
            paint.setStrokeWidth(STROKE_WIDTH / 2);
            comboImage.drawRect(0, 0, width / 2, height / 2, paint);
            comboImage.drawRect(width / 2, 0, width, height / 2, paint);
            comboImage.drawRect(0, height / 2, width / 2, height, paint);
            comboImage.drawRect(width / 2, height / 2, width, height, paint);
            circle.clipPath(path);
            final Rect src = new Rect(0, 0, roundedBitmap.getWidth(), roundedBitmap.getHeight());
            final Rect dst = new Rect(0, 0, roundedBitmap.getWidth(), roundedBitmap.getHeight());
            circle.drawBitmap(newBm, src, dst, null);
            comboImage.drawBitmap(roundedBitmap, width / 2 - (bitmapList.get(4).getWidth() / 2), height / 2 - (bitmapList.get(4).getHeight() / 2), null);
            // The mask filter is set after the grid borders, so only the ring is blurred. INNER
            // with radius 20 softens the ring toward its inside.
            paint.setMaskFilter(new BlurMaskFilter(20, BlurMaskFilter.Blur.INNER));
            comboImage.drawCircle(width / 2, height / 2, (float) Math.min(bitmapList.get(4).getWidth(), (bitmapList.get(4).getHeight())) / 2, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * Blends two images in one frame. The first is drawn opaque and the second on top at alpha 120
     * of 255, about 47%. The target takes the smaller width and height, so larger images are cut
     * at the right and bottom. Only the outer border is drawn.
     */
    @NonNull
    private Bitmap overlapCollage(List<Bitmap> bitmapList) {
        int width = Math.min(bitmapList.get(0).getWidth(), bitmapList.get(1).getWidth());
        int height = Math.min(bitmapList.get(0).getHeight(), bitmapList.get(1).getHeight());
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        Paint alphaPaint = new Paint();
        alphaPaint.setAlpha(120);
        Canvas comboImage = new Canvas(targetBitmap);
        try {
            comboImage.drawBitmap(bitmapList.get(0), 0f, 0f, null);
            comboImage.drawBitmap(bitmapList.get(1), 0f, 0f, alphaPaint);
            comboImage.drawRect(0, 0, width, height, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * Stacks an image above the copy that BitmapProcessing.flip returns. The height doubles, so a
     * 500x400 source gives a 500x800 target with the copy at y=400. Only the outer border is
     * drawn.
     */
    @NonNull
    private Bitmap flipVerticalCollage(List<Bitmap> bitmapList) {
        Bitmap image = bitmapList.get(0);
        int width = image.getWidth();
        int height = image.getHeight() * 2;
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        Canvas comboImage = new Canvas(targetBitmap);
        try {
            comboImage.drawBitmap(image, 0f, 0f, null);
            Bitmap flippedBm = BitmapProcessing.flip(image, false, true);
            comboImage.drawBitmap(flippedBm, 0f, height / 2, null);
            comboImage.drawRect(0, 0, width, height, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * Places an image beside the copy that BitmapProcessing.flip returns. The width doubles, so a
     * 500x400 source gives a 1000x400 target with the copy at x=500.
     */
    @NonNull
    private Bitmap flipHorizontalCollage(List<Bitmap> bitmapList) {
        Bitmap image = bitmapList.get(0);
        int width = image.getWidth() * 2;
        int height = image.getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Paint paint = new Paint();
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        Canvas comboImage = new Canvas(targetBitmap);
        try {
            comboImage.drawBitmap(image, 0f, 0f, null);
            Bitmap flippedBm = BitmapProcessing.flip(image, true, false);
            comboImage.drawBitmap(flippedBm, width / 2, 0f, null);
            comboImage.drawRect(0, 0, width, height, paint);
            Bitmap resizedBitmap = getLogoBitmap(targetBitmap);
            Paint pLogo = new Paint();
            pLogo.setAlpha(200);
            comboImage.drawBitmap(resizedBitmap, width - resizedBitmap.getWidth() - 10, height - resizedBitmap.getHeight() - 10, pLogo);
        } catch (Exception e) {
        }
        return targetBitmap;
    }

    /**
     * Decodes the watermark on every call and scales it to a fifth of its size, times the parent's
     * short-to-long side ratio. For example, a 1000x300 logo on a 1000x800 parent gives ratio 0.8
     * and a 160x48 result.
     */
    private Bitmap getLogoBitmap(Bitmap parentBm) {
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark6);
        double parentWidth = parentBm.getWidth(), parentHeight = parentBm.getHeight(), ratio;
        // Dividing the shorter side by the longer keeps the ratio within (0, 1]. Square parents
        // get the full fifth-size logo, and elongated ones get a smaller one.
        if (parentWidth <= parentHeight) {
            ratio = parentWidth / parentHeight;
        } else {
            ratio = parentHeight / parentWidth;
        }
        // logo.getWidth() / 5 is integer division before the multiply. A scaled side that
        // truncates to 0 makes createScaledBitmap throw, and the callers' try blocks then skip the
        // logo.
        int scaleWidth = (int) ((logo.getWidth() / 5) * ratio), scaleHeight = (int) ((logo.getHeight() / 5) * ratio);
        // Only the width is checked, and the logo is halved once. For example, a 120x100 parent
        // gives ratio 0.833. A 1000x300 logo scales to 166x50, which is over 80 (2/3 of 120), so
        // it becomes 83x25, still wider than 80.
        if (scaleWidth > (2 * parentWidth / 3)) {
            scaleWidth /= 2;
            scaleHeight /= 2;
        }
        return Bitmap.createScaledBitmap(logo, scaleWidth, scaleHeight, true);
    }
}
