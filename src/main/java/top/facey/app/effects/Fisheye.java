package top.facey.app.effects;

import android.graphics.Bitmap;

/**
 * Barrel distortion: the middle of the picture bulges outward, as through a fisheye lens.
 */
public class Fisheye {

    /**
     * Returns a same-size copy. Inside the circle that fits the bitmap, a pixel at distance r
     * (0 at the centre, 1 on the circle) takes the source pixel at (r + 1 - sqrt(1 - r * r)) / 2,
     * which is nearer the centre, so the middle grows; r = 0.5 reads from about 0.32. Pixels
     * outside the circle are copied unchanged.
     */
    public static Bitmap fisheye(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        bitmap.getPixels(in, 0, width, 0, 0, width, height);
        float centreX = (width - 1) / 2f;
        float centreY = (height - 1) / 2f;
        // At least 1, so a 1-pixel bitmap does not divide by zero.
        float radius = Math.max(1, Math.min(width, height) / 2f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float dx = (x - centreX) / radius;
                float dy = (y - centreY) / radius;
                double r = Math.sqrt(dx * dx + dy * dy);
                int source = y * width + x;
                // The centre maps to itself. r = 0 would divide by zero below.
                if (r > 0 && r < 1) {
                    // Dividing by r turns the source distance into a scale for dx and dy: r = 0.5
                    // gives a factor of about 0.63.
                    double factor = (r + 1 - Math.sqrt(1 - r * r)) / 2 / r;
                    int sx = (int) Math.round(centreX + dx * factor * radius);
                    int sy = (int) Math.round(centreY + dy * factor * radius);
                    source = sy * width + sx;
                }
                out[y * width + x] = in[source];
            }
        }
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(width, height, config);
        result.setPixels(out, 0, width, 0, 0, width, height);
        return result;
    }
}
