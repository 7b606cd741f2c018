package top.facey.app.imageeditor;

import android.graphics.Bitmap;

import java.io.OutputStream;

// TODO(issue 7)
public class AnimatedGifEncoder {
    public void setDelay(int ms) {
    }

    public void setQuality(int quality) {
    }

    public boolean start(OutputStream os) {
        return false;
    }

    public boolean addFrame(Bitmap im) {
        return false;
    }

    public boolean finish() {
        return false;
    }
}
