package top.facey.app.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView with pinch zoom: a ScaleGestureDetector scales its image matrix about the point
 * between the fingers, from the fitted picture (scale 1) up to MAX_SCALE times.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private ScaleGestureDetector mScaleDetector;
    private Matrix mMatrix = new Matrix();
    private float mScale = 1f;

    public TouchImageView(Context context) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Always returning true keeps the rest of the gesture coming; super is never called, so
        // the view gets no click handling from it.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The first pinch starts from the matrix the scale type fitted the picture with.
            if (getScaleType() != ScaleType.MATRIX) {
                mMatrix.set(getImageMatrix());
                // The fitted matrix counts as scale 1, which the clamp below uses as its lower
                // bound.
                mScale = 1f;
                setScaleType(ScaleType.MATRIX);
            }

            // The factor is clamped so that mScale stays between 1 and MAX_SCALE. For example, at
            // mScale 3.5 a detector factor of 1.5 is cut to 4 / 3.5 ≈ 1.14, which lands on 4.
            float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
            mScale *= factor;
            mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            setImageMatrix(mMatrix);
            return true;
        }
    }
}
