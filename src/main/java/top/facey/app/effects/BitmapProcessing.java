package top.facey.app.effects;

import android.graphics.Bitmap;

// TODO(issue 3)
public class BitmapProcessing {
    public static Bitmap flip(Bitmap src, boolean horizontal, boolean vertical) {
        return src;
    }
}
