package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;

// TODO(issue 4)
public class ImageFilter {
    public enum Filter {
        NEON, OIL, PIXELATE, BLOCK, OLD, SHARPEN, LIGHT, LOMO, HDR, TV, SKETCH, GOTHAM, RELIEF, GAUSSIAN_BLUR
    }

    public static Bitmap applyFilter(Bitmap bitmap, Filter filter, Object... options) {
        return bitmap;
    }
}
