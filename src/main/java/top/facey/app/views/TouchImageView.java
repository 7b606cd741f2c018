package top.facey.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// TODO(issue 5): pinch zoom
public class TouchImageView extends ImageView {
    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
