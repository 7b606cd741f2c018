package top.facey.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import top.facey.app.configurations.Constants;
import top.facey.app.imageeditor.ImageMaker;
import top.facey.app.imageviewer.GridViewActivity;
import top.facey.app.services.GifMakerService;
import top.facey.app.views.CameraPreview;

/**
 * Camera screen: shows the preview of the camera stored in the preferences, takes pictures and
 * records live pictures into Pictures/Constants.FOLDER_TO_SAVE, and opens the gallery and the
 * settings. The camera is held only while the screen is resumed. With face detection on, the
 * shutter starts a series: a picture each time enough faces are in view, up to the settings' count,
 * and a collage of the series.
 */
public class CameraActivity extends Activity implements Camera.FaceDetectionListener {
    private static final String TAG = "CameraActivity";
    private Camera mCamera;
    private CameraPreview mPreview;
    private FrameLayout mPreviewArea;
    private SharedPreferences mSharedPrefs;
    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    private long mRecordStart;
    /** The pictures of the running face series, null when none runs. */
    private List<Bitmap> mSeries;
    private boolean mTakingPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // CameraPreview sizes itself for portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPreviewArea = (FrameLayout) findViewById(R.id.previewArea);
    }

    /**
     * Opens the camera and stores how many faces it can detect, which bounds the settings
     * screen's faces bar.
     */
    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    /**
     * Opens the camera stored in the preferences, with the shutter sound the settings ask for; a
     * series of the camera before ends.
     */
    private void openCamera() {
        // openCamera also runs on switching cameras. A series belonged to the camera before, as
        // did its face listener, so the series and any pending picture are dropped here.
        mSeries = null;
        mTakingPicture = false;
        // The id defaults to 0, and switchCamera toggles it between 0 and 1.
        mCamera = Camera.open(mSharedPrefs.getInt(Constants.CAMERA_ID, 0));
        // Turns the preview to match the portrait lock set in onCreate.
        mCamera.setDisplayOrientation(90);
        // A count of 0 means the camera has no face detection, and takePicture then takes a single
        // picture. commit writes the count at once, before the settings screen can read it.
        mSharedPrefs.edit().putInt(Constants.MAX_FACES_DETECTED,
                mCamera.getParameters().getMaxNumDetectedFaces()).commit();
        // enableShutterSound exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mCamera.enableShutterSound(mSharedPrefs.getBoolean(Constants.SOUND, true));
        }
        // The preview view is added once. Later opens hand it the new camera.
        if (mPreview == null) {
            mPreview = new CameraPreview(this, mCamera, mPreviewArea);
            mPreviewArea.addView(mPreview);
        } else {
            mPreview.setCamera(mCamera);
        }
    }

    /**
     * Releases the camera, through the preview that shares it, so other apps can use it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The recorder holds the unlocked camera, so it goes before the camera is released. No GIF
        // is made of a recording cut off here.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        mPreview.setCamera(null);
        mCamera = null;
    }

    /**
     * With face detection on and supported, starts a series that the face reports take; else
     * takes one picture. Does nothing while a series runs or a picture is being taken.
     */
    public void takePicture(View view) {
        if (mSeries != null || mTakingPicture) {
            return;
        }
        // Face detection defaults to on. A camera that reports no detectable faces takes a single
        // picture instead.
        if (mSharedPrefs.getBoolean(Constants.FACE_DETECTION, true)
                && mCamera.getParameters().getMaxNumDetectedFaces() > 0) {
            mSeries = new ArrayList<>();
            mCamera.setFaceDetectionListener(this);
            mCamera.startFaceDetection();
        } else {
            shoot();
        }
    }

    /**
     * Takes a picture of the series when at least the settings' minimum of faces is in view.
     */
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // Reports keep coming while detection runs. mTakingPicture stops them starting a second
        // picture before the first is saved. The minimum defaults to 1.
        if (mSeries != null && !mTakingPicture
                && faces.length >= mSharedPrefs.getInt(Constants.MIN_FACES_TEXT, 1)) {
            shoot();
        }
    }

    /**
     * Vibrates if the settings ask for it, saves the JPEG as IMG_<timestamp>.jpg in the app's
     * folder and restarts the preview, which stops for the picture. In a series, face detection
     * starts again until the series holds the settings' maximum, which then becomes a collage.
     */
    private void shoot() {
        // Set before takePicture, so face reports that arrive before the callback do not shoot
        // again.
        mTakingPicture = true;
        if (mSharedPrefs.getBoolean(Constants.VIBRO, true)) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
        }
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    FileOutputStream fos = new FileOutputStream(
                            new File(getFolder(), "IMG_" + getTimeStamp() + ".jpg"));
                    fos.write(data);
                    fos.close();
                } catch (IOException e) {
                    Log.d(TAG, "Error saving picture: " + e.getMessage());
                }
                // takePicture stops the preview, and face detection only runs on a running
                // preview, so this must come before detection starts again.
                camera.startPreview();
                mTakingPicture = false;
                if (mSeries == null) {
                    return;
                }
                // The full-size picture stays decoded in memory until the series ends.
                mSeries.add(BitmapFactory.decodeByteArray(data, 0, data.length));
                // The maximum defaults to 5.
                if (mSeries.size() < mSharedPrefs.getInt(Constants.MAX_PHOTOS_TEXT, 5)) {
                    camera.setFaceDetectionListener(CameraActivity.this);
                    camera.startFaceDetection();
                    return;
                }
                camera.stopFaceDetection();
                // A series of one picture saves no collage.
                if (mSeries.size() >= 2) {
                    saveCollage(mSeries);
                }
                mSeries = null;
            }
        });
    }

    /**
     * Saves the series' collage as one more IMG_<timestamp>.jpg: 2, 3, 4 or 5 pictures take
     * ImageMaker's collage types 1, 3, 5 and 7.
     */
    private void saveCollage(List<Bitmap> pictures) {
        // Collage type is 2n - 3: 2 pictures give 1, 5 give 7.
        Bitmap collage = new ImageMaker(this).createCollage(pictures, 2 * pictures.size() - 3);
        try {
            FileOutputStream fos = new FileOutputStream(
                    new File(getFolder(), "IMG_" + getTimeStamp() + ".jpg"));
            collage.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (IOException e) {
            Log.d(TAG, "Error saving collage: " + e.getMessage());
        }
    }

    /**
     * The first tap records VID_<timestamp>.mp4 in the app's folder; the second stops it and has
     * GifMakerService turn it into a GIF of the same name, given the recorded length in
     * microseconds.
     */
    public void recordLive(View view) {
        if (mMediaRecorder == null) {
            mVideoFile = new File(getFolder(), "VID_" + getTimeStamp() + ".mp4");
            // The recorder can use the camera only once it is unlocked. The setters follow
            // MediaRecorder's required order: sources, output format, encoders, output file, then
            // prepare.
            mCamera.unlock();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
            mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
            try {
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                mRecordStart = SystemClock.elapsedRealtime();
            } catch (IOException e) {
                Log.d(TAG, "Error starting recording: " + e.getMessage());
                mMediaRecorder.release();
                mMediaRecorder = null;
                // Takes the camera back so the preview and pictures keep working.
                mCamera.lock();
            }
        } else {
            mMediaRecorder.stop();
            // Milliseconds times 1000 give microseconds, so 3.2 s recorded is 3,200,000. It is
            // measured before release.
            long maxDur = (SystemClock.elapsedRealtime() - mRecordStart) * 1000;
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
            String name = mVideoFile.getName();
            Intent intent = new Intent(this, GifMakerService.class);
            intent.putExtra("videoOut", mVideoFile);
            // Same base name and folder: VID_<timestamp>.mp4 becomes VID_<timestamp>.gif.
            intent.putExtra("gifOut", new File(mVideoFile.getParentFile(),
                    name.substring(0, name.lastIndexOf('.')) + ".gif"));
            intent.putExtra("maxDur", maxDur);
            startService(intent);
        }
    }

    /**
     * Toggles the stored camera id between 0 and 1 on a device with more than one camera and
     * opens that camera.
     */
    public void switchCamera(View view) {
        if (Camera.getNumberOfCameras() > 1) {
            // 1 - id swaps 0 and 1.
            mSharedPrefs.edit().putInt(Constants.CAMERA_ID,
                    1 - mSharedPrefs.getInt(Constants.CAMERA_ID, 0)).commit();
            // The old camera is released first, since one camera cannot be opened twice.
            mPreview.setCamera(null);
            openCamera();
        }
    }

    public void openSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void openGallery(View view) {
        Intent intent = new Intent(this, GridViewActivity.class);
        // The same folder that getFolder saves to.
        intent.putExtra("externalDirectory", Environment.DIRECTORY_PICTURES);
        intent.putExtra("directory", Constants.FOLDER_TO_SAVE);
        startActivity(intent);
    }

    /**
     * The app's folder in public Pictures, the one the gallery lists; made if missing.
     */
    private File getFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), Constants.FOLDER_TO_SAVE);
        // The result is ignored. If the folder cannot be made, the save that follows fails and is
        // logged.
        folder.mkdirs();
        return folder;
    }

    private String getTimeStamp() {
        // Locale.US keeps the digits ASCII. The fixed-width format sorts by name in time order.
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
    }
}
