package top.facey.app.effects;

import android.content.Context;
import android.graphics.Bitmap;

// TODO(issue 3)
public class Blur {
    public Blur(Context context) {
    }

    public Bitmap blurRenderScript(Bitmap smallBitmap, int radius) {
        return smallBitmap;
    }
}
