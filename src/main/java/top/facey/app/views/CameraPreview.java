/*
 * Shows the live camera preview on a SurfaceView and turns touches into camera controls. onMeasure
 * picks the largest supported preview size and sizes the view to its aspect ratio; surfaceChanged
 * then restarts the preview with that size. A single tap focuses and meters on a square around the
 * touch and shows a yellow box. A finger held down and moved after one second locks exposure on
 * camera id 0 and shows a red box instead. Two fingers pinch to zoom one step per move. The camera
 * sits in a static field, so every instance shares it.
 */
package top.facey.app.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import top.facey.app.configurations.Constants;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";
    /**
     * Finger spacing at the last pinch event, set when the second finger goes down and updated at
     * each zoom step.
     */
    private float mDist;
    /**
     * Frame holding the current box inside mPreviewArea; null when no box is shown. Each new box
     * removes the one before it.
     */
    private FrameLayout boxArea;
    private Box box;
    /**
     * True once a press has become a long press, so the same press neither locks again nor focuses
     * on release.
     */
    private boolean longClick;
    private float downX;



    /**
     * Dashed square outline shown where the user touched; the frame it is added to sets its
     * position on screen.
     */
    public class Box extends View {
        private Paint paint = new Paint();
        private int color = Color.YELLOW;
        private int x;
        private int y;

        Box(Context context, int x, int y, int color) {
            super(context);
            this.x = x;
            this.y = y;
            this.color = color;
        }

        public void setId(int id) {
            super.setId(id);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(2);
            paint.setAlpha(180);
            paint.setStrokeMiter(1f);
            paint.setPathEffect(new DashPathEffect(new float[]{95, 10, 190, 10, 190, 10, 190, 10}, 0));

            // The square's corners are fixed at 200 and 400 in the view's own coordinates, inside
            // the 500-pixel frame that holds it.
            canvas.drawRect(200, 200, 400, 400, paint);
        }
    }


    /**
     * Chosen in onMeasure and read in surfaceChanged, so it stays null until the first measure
     * pass.
     */
    public Size mPreviewSize;
    private List<Size> mSupportedPreviewSizes;
    /**
     * Static, so shared by every CameraPreview; setCamera and stopPreviewAndFreeCamera change it
     * for all of them.
     */
    private static Camera mCamera;
    private Context mContext;
    private FrameLayout mPreviewArea;
    private SurfaceHolder mHolder;
    private final SharedPreferences mSharedPrefs;

    public CameraPreview(Context context, Camera camera, FrameLayout previewArea) {
        super(context);

        mContext = context;
        mCamera = camera;
        mPreviewArea = previewArea;
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        try {
            // If the sizes cannot be read, mSupportedPreviewSizes stays null and onMeasure gives
            // the view zero height.
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            for (Size s : mSupportedPreviewSizes) {
                Log.e(TAG, s.width + "/" + s.height);
            }
        } catch (Exception ignored) {
        }

        mHolder = getHolder();
        mHolder.addCallback(this);
        // Needed by older platforms for a camera preview surface; newer platforms ignore it and
        // set the type themselves.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Runs after each size or format change and restarts the preview with mPreviewSize on this
     * holder.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.e(TAG, "surfaceChanged => w=" + w + ", h=" + h);
        if (mHolder.getSurface() == null) {
            return;
        }
        try {
            // Stopped first because the preview size cannot be changed while the preview runs; the
            // call can fail when no preview is running, and that is ignored.
            mCamera.stopPreview();
        } catch (Exception ignore) {
        }
        try {
// start preview with new settings
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

        } catch (Exception e) {
            // Any failure, including mPreviewSize still being null, is only logged and leaves the
            // preview stopped.
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Width follows the parent; height is width times the long-to-short side ratio of the chosen
     * preview size, so the view is measured in portrait shape.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        float aspectRatio;
        if (mSupportedPreviewSizes != null) {
            try {
                mPreviewSize = getBestPreviewSize(width, height, mCamera.getParameters());

                // The ratio is long side over short side and so at least 1: a 1920x1080 size gives
                // 1.777..., and a 1080-pixel width then measures a height of about 1920.
                if (mPreviewSize.height >= mPreviewSize.width)
                    aspectRatio = (float) mPreviewSize.height / (float) mPreviewSize.width;
                else
                    aspectRatio = (float) mPreviewSize.width / (float) mPreviewSize.height;
            } catch (Exception e) {
                // Any failure, such as an empty size list, measures the view with zero height.
                aspectRatio = 0f;
            }
        }
        else {
            aspectRatio = 0f;
        }
        setMeasuredDimension(width, (int) (width * aspectRatio));
    }


    /**
     * Returns the supported size with the largest area. On equal areas the earlier size stays,
     * since the comparison is strict. An empty list throws from get(0), which onMeasure catches.
     */
    private Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
        List<Size> sizeList = parameters.getSupportedPreviewSizes();
        Size result = sizeList.get(0);
        for (int j = 1; j < sizeList.size(); j++) {
            if ((sizeList.get(j).width * sizeList.get(j).height) > (result.width * result.height)) {
                result = sizeList.get(j);
            }
        }
        return result;
    }

    /**
     * Always returns true so the view keeps receiving the later events of each gesture; any camera
     * error is only logged.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try {
            Camera.Parameters cameraParams = mCamera.getParameters();
            int action = event.getActionMasked();
            // With two or more pointers only pinch handling runs; single-pointer events drive tap
            // focus and long press.
            if (event.getPointerCount() > 1) {
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    // Records the starting spacing so the first move has a value to compare with.
                    mDist = getFingerSpacing(event);
                }
                else if (action == MotionEvent.ACTION_MOVE && cameraParams.isZoomSupported()) {
                    mCamera.cancelAutoFocus();
                    handleZoom(event, cameraParams);
                }
            }
            else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        longClick = false;
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The time counts from the first finger going down, so a move counts as
                        // long only after one second of contact; later moves of the same press
                        // leave the lock and its box as they are.
                        if (event.getEventTime() - event.getDownTime() > 1000 && !longClick) {
                            int cameraId = mSharedPrefs.getInt(Constants.CAMERA_ID, 0);
                            // Only camera id 0 gets the lock; with any other id a long move does
                            // nothing and the later release still focuses.
                            if (cameraId == 0) {
                                longClick = true;
                                Camera.Parameters params = mCamera.getParameters();
                                // The exposure lock is set only when supported, but the red box
                                // and the message below appear either way.
                                if (params.isAutoExposureLockSupported()) {
                                    params.setAutoExposureLock(true);
                                    mCamera.setParameters(params);
                                }
                                int pointerId = event.getPointerId(0);
                                int pointerIndex = event.findPointerIndex(pointerId);
                                // Get the pointer's current position
                                float x = event.getX(pointerIndex);
                                float y = event.getY(pointerIndex);

                                try {
                                    mCamera.cancelAutoFocus();
                                    if (boxArea != null) {
                                        mPreviewArea.removeView(boxArea);
                                        boxArea = null;
                                    }

                                    box = new Box(mContext, (int) x, (int) y, Color.RED);
                                    RelativeLayout.LayoutParams boxParams =
                                            new RelativeLayout.LayoutParams(500, 500);
                                    boxArea = new FrameLayout(mContext);
                                    boxParams.leftMargin = (int)x;
                                    boxParams.topMargin = (int)y;
                                    // Offsetting by half the 500-pixel size centers the frame on
                                    // the touch.
                                    boxArea.setX(x - 500/2);
                                    boxArea.setY(y - 500/2);
                                    boxArea.setLayoutParams(boxParams);
                                    boxArea.addView(box);
                                    mPreviewArea.addView(boxArea);
                                    box.startAnimation(getScaleDownAnimation());

                                    Toast toast = Toast.makeText(mContext, "Focus and exposure are locked", Toast.LENGTH_SHORT);
                                    toast.setText("Focus and exposure are locked");
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                } catch (Exception ignored) {
                                }

                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A press that became long ends here without focusing, and the flag is
                        // reset for the next press.
                        if (longClick) {
                            longClick = false;
                            break;
                        }
                        handleFocus(event, cameraParams);
                        break;
                }
            }
        }
            catch ( Exception e ) {
                Log.d(TAG, "Error: " + e.getMessage());
            }
        return true;
    }

    /**
     * Changes zoom by one step per move event whose spacing differs from the last, kept within
     * 0..maxZoom, so a fast pinch zooms no faster than events arrive. Equal spacing leaves zoom
     * unchanged.
     */
    private void handleZoom(MotionEvent event, Camera.Parameters params) {
        int maxZoom = params.getMaxZoom();
        int zoom = params.getZoom();
        float newDist = getFingerSpacing(event);
        if (newDist > mDist) {
            //zoom in
            if (zoom < maxZoom)
                zoom++;
        } else if (newDist < mDist) {
            //zoom out
            if (zoom > 0)
                zoom--;
        }
        // Later moves compare with the latest spacing, not the starting one, so each step needs
        // further finger movement.
        mDist = newDist;
        params.setZoom(zoom);
        mCamera.setParameters(params);
    }

    /**
     * Sets focus and metering to one area built from a rectangle in preview-area pixels, then
     * starts autofocus. Returns early when the camera reports no focus area support.
     */
    private void submitFocusAreaRect(Rect touchRect, final Box box) {
        Camera.Parameters cameraParameters = mCamera.getParameters();

        if (cameraParameters.getMaxNumFocusAreas() == 0) {
            return;
        }

        // Convert from View's width and height to +/- 1000
        Rect focusArea = new Rect();
        // Camera areas use -1000..1000 on both axes. For a width of 1080, x = 540 maps to
        // 540*2000/1080 - 1000 = 0. The rect is clamped to that range, which a touch near an edge
        // would leave.
        focusArea.set(Math.max(-1000, touchRect.left * 2000 / mPreviewArea.getWidth() - 1000),
                Math.max(-1000, touchRect.top * 2000 / mPreviewArea.getHeight() - 1000),
                Math.min(1000, touchRect.right * 2000 / mPreviewArea.getWidth() - 1000),
                Math.min(1000, touchRect.bottom * 2000 / mPreviewArea.getHeight() - 1000));

        // Submit focus area to camera
        ArrayList<Camera.Area> focusList = new ArrayList<Camera.Area>();
        // Weight 1000 is the top of Camera.Area's 1..1000 range.
        focusList.add(new Camera.Area(focusArea, 1000));

        // Auto mode makes autoFocus below run one focus pass on the given area; the callback
        // ignores its result.
        cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        cameraParameters.setFocusAreas(focusList);
        cameraParameters.setMeteringAreas(focusList);
        mCamera.setParameters(cameraParameters);

        // Start the autofocus operation
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean b, Camera camera) {
            }
        });
    }

    /**
     * Draws a yellow box at the first pointer and focuses on a 200-pixel square around it when the
     * camera supports auto focus; otherwise it only clears any box. Either way it schedules the
     * fade and removal.
     */
    public void handleFocus(MotionEvent event, Camera.Parameters params) {

        int pointerId = event.getPointerId(0);
        int pointerIndex = event.findPointerIndex(pointerId);
		// Get the pointer's current position
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);

        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            if (boxArea != null) {
                mPreviewArea.removeView(boxArea);
                boxArea = null;
            }

            box = new Box(mContext, (int) x, (int) y, Color.YELLOW);
            RelativeLayout.LayoutParams boxParams =
                    new RelativeLayout.LayoutParams(500, 500);
            boxArea = new FrameLayout(mContext);
            boxParams.leftMargin = (int)x;
            boxParams.topMargin = (int)y;
            boxArea.setX(x - 500/2);
            boxArea.setY(y - 500/2);
            boxArea.setLayoutParams(boxParams);
            boxArea.addView(box);
            mPreviewArea.addView(boxArea);
            box.startAnimation(getScaleDownAnimation());

            // Square from x-100 to x+100; near an edge it reaches past the view, and
            // submitFocusAreaRect clamps it.
            Rect touchRect = new Rect(
                    (int)x - 100,
                    (int)y - 100,
                    (int)x + 100,
                    (int)y + 100);

            submitFocusAreaRect(touchRect, box);

        }

        else {
            if (boxArea != null) {
                mPreviewArea.removeView(boxArea);
                boxArea = null;
            }
        }
        // The runnables read boxArea when they run, so after a later tap they act on that newer
        // box: at 5 seconds it is dimmed to half alpha, at 8 seconds removed.
        mPreviewArea.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (boxArea != null) {
                    boxArea.setAlpha(0.5f);
                }
            }
        }, 5000);

        mPreviewArea.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (boxArea != null) {
                    if (boxArea != null) {
                        mPreviewArea.removeView(boxArea);
                        boxArea = null;
                    }
                }
            }
        }, 8000);

    }

    @NonNull
    private Animation getScaleDownAnimation() {
        Animation animation = new ScaleAnimation(1.8f, 0.8f, 1.8f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(400);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    /**
     * Distance between the first two pointers; callers reach it only with two or more pointers
     * down. For offsets of 3 and 4 it returns 5.
     */
    private float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Swaps in another camera: a different one releases the current one first, and null leaves the
     * view without a camera. requestLayout makes onMeasure pick a preview size for the new camera.
     */
    public void setCamera(Camera camera) {
        //method to set a camera instance
        if (mCamera != camera) {
            stopPreviewAndFreeCamera();
            mCamera = camera;

            if (mCamera != null) {
                mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
                requestLayout();

                try {
                    mCamera.setPreviewDisplay(mHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Important: Call startPreview() to start updating the preview
                // surface. Preview must be started before you can take a picture.
                mCamera.startPreview();
            }
        }
    }

    /**
     * Stops and releases the shared camera and nulls the field, so a second call does nothing.
     */
    private void stopPreviewAndFreeCamera() {
        if (mCamera != null) {
            // Call stopPreview() to stop updating the preview surface.
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage());
            }
            // Important: Call release() to release the camera for use by other
            // applications.
            mCamera.release();

            mCamera = null;
        }
    }
}
