package top.facey.app.effects;

import android.graphics.Bitmap;

// TODO(issue 3)
public class Fisheye {
    public static Bitmap fisheye(Bitmap bitmap) {
        return bitmap;
    }
}
