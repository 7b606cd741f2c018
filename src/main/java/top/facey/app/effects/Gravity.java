package top.facey.app.effects;

import android.graphics.Bitmap;

// TODO(issue 3)
public class Gravity {
    public static Bitmap gravity(Bitmap bitmap) {
        return bitmap;
    }
}
