package top.facey.app.effects;

import android.graphics.Bitmap;

/**
 * "Little planet": the picture is wrapped around the centre in polar coordinates.
 */
public class Gravity {

    /**
     * Returns a same-size copy. The angle around the centre picks the source column (a full turn
     * spans the width) and the distance picks the row: the bottom edge sits at the centre and the
     * top edge on the circle that fits the bitmap. Beyond that circle the top row repeats, so the
     * corners show sky.
     */
    public static Bitmap gravity(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        bitmap.getPixels(in, 0, width, 0, 0, width, height);
        float centreX = (width - 1) / 2f;
        float centreY = (height - 1) / 2f;
        // At least 1, so small bitmaps do not divide by zero.
        float radius = Math.max(1, Math.min(width, height) / 2f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double angle = Math.atan2(y - centreY, x - centreX);
                // Clamped to 1, so everything beyond the circle reads row 0.
                double r = Math.min(1, Math.hypot(x - centreX, y - centreY) / radius);
                // atan2 spans -pi..pi, and adding pi maps a full turn onto columns 0..width-1.
                // Straight left of the centre reads the ends, straight right the middle column.
                int sx = (int) ((angle + Math.PI) / (2 * Math.PI) * (width - 1));
                // The centre (r = 0) reads the bottom row.
                int sy = (int) Math.round((1 - r) * (height - 1));
                out[y * width + x] = in[sy * width + sx];
            }
        }
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(width, height, config);
        result.setPixels(out, 0, width, 0, 0, width, height);
        return result;
    }
}
