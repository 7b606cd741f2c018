package top.facey.app.effects;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Whole-bitmap transforms used by the collages.
 */
public class BitmapProcessing {

    /**
     * Returns a mirrored copy: horizontal mirrors left and right, vertical mirrors top and bottom.
     */
    public static Bitmap flip(Bitmap src, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // -1 on an axis mirrors it. filter false copies the pixels without smoothing, keeping the
        // size.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
    }
}
