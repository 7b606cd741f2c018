package top.facey.app.imageeditor;

import android.graphics.ColorMatrix;

// TODO(issue 3)
public class ColorFilterGenerator {
    public static ColorMatrix adjustColor(int brightness, int contrast, int saturation, int hue) {
        return new ColorMatrix();
    }
}
