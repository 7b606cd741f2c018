/*
 * Lets the user edit one picture from a folder with colour adjustments, preset filters, fisheye,
 * gravity and special filters, crop and rotation, then saves the result as a new JPEG. Each
 * full-size edit runs in an AsyncTask that shrinks its input, processes it off the UI thread,
 * shows the result by writing a temp JPEG and loading it with Picasso, and stores the result in
 * one of four bitmap fields. Each new edit picks its input from those fields in a fixed priority
 * order, or else decodes mCroppedFile or the original file, so edits build on one another. Colour
 * settings are pushed to a string stack for undo. Leaving the editor saves mBitmapToSave if an
 * edit finished, then opens the pager.
 */
package top.facey.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import net.alhazmy13.imagefilter.ImageFilter;

import top.facey.app.configurations.Constants;
import top.facey.app.configurations.Utils;
import top.facey.app.effects.Fisheye;
import top.facey.app.effects.Gravity;
import top.facey.app.imageeditor.ImageEditor;
import top.facey.app.imageviewer.FullScreenPagerActivity;
import top.facey.app.views.FacebookDialog;
import top.facey.app.views.TouchImageView;

/**
 * State lives in fields shared by the UI-thread click handlers and the tasks' onPostExecute, which
 * also runs on the UI thread; only doInBackground runs elsewhere, reading the colour fields and
 * the bitmap it was handed.
 */
public class EditImageActivity extends Activity {

    /**
     * Public Pictures subfolder that getOutputMediaFile writes saved edits into; savePhoto also
     * opens the pager on it.
     */
    private static String FOLDER_NAME = Constants.FOLDER_TO_SAVE;
    /**
     * Scratch folder for intermediate JPEGs used for display, icons and crop input.
     * clearTempFolder empties it but for the current crop file.
     */
    private static String TEMP_FOLDER_NAME = "FaceyCameraTemp";

    private TouchImageView imageView;
    /**
     * Bitmap that saveEditedImage writes. Every finished full-size task and each successful crop
     * replace it, so it holds the latest finished edit.
     */
    private Bitmap mBitmapToSave;
    /**
     * Source picture, chosen in onCreate from the folder listing by mPosition; edits decode it
     * while mCroppedFile is null.
     */
    private File file;
    /**
     * Shared EXIF reader. onCreate opens it on the source file and drawBitmap reopens it on each
     * temp JPEG it writes.
     */
    private ExifInterface exif;
    private SeekBar contrastBar;
    private SeekBar brightnessBar;
    private SeekBar blurBar;
    private SeekBar hueBar;
    private SeekBar saturationBar;
    private LinearLayout mColorBarContainer;
    private FrameLayout mFiltersLayout;
    private FrameLayout mInstrumentsLayout;
    private ImageView mButtonEdit;
    private ImageView mButtonRedo;
    private FrameLayout mLoadingView;
    /**
     * Colour settings that BitmapWorkerTask reads when it runs. Contrast starts at 1 and the
     * contrast listener keeps it there or above; brightness, hue and saturation are offsets from
     * the centre of their bars, 0 being the centre.
     */
    private int mContrast = 1;
    private int mBrightness = 0;
    private int mHue = 0;
    private int mSaturation = 0;
    /**
     * Blur level, kept at 1 or more by BlurSeekBarListener; unlike the other four settings it is
     * not stored in colorHistory.
     */
    private int mBlur = 1;
    /**
     * Temp JPEG that edits decode when no result bitmap is usable; null means they decode the
     * original file. clearTempFolder spares this path, and a failed crop sets it back to null.
     */
    private String mCroppedFile;
    /**
     * Crop result. When handleCrop sets it, the other three result bitmaps are recycled and
     * cleared.
     */
    private Bitmap croppedBitmap;
    /**
     * Result of the last preset, fisheye, gravity or special filter. The filter methods never take
     * it as their input, so picking another filter replaces the previous one rather than stacking
     * on it.
     */
    private Bitmap filterBitmap;
    /**
     * Result of the last colour adjustment. Colour tasks never read it; they apply all current
     * settings to the filter, crop or rotation result, so repeated drags do not compound.
     */
    private Bitmap contrBriBitmap;
    /**
     * Result of the last rotation. When it arrives, the other three result bitmaps are recycled
     * and cleared.
     */
    private Bitmap rotatedBitmap;
    /**
     * True from a rotation's start until its result arrives, which recycles the bitmap it read.
     */
    private boolean mRotating;
    /**
     * Where the picture came from: an index into the listing and the two folder names given to
     * Utils.getFiles. They are handed back to the pager on exit and to FacebookDialog.
     */
    private int mPosition;
    private String mExternalDirectory;
    private String mDirectory;
    /**
     * Horizontal strip that showEffect fills with one inflated frame per filter key.
     */
    private LinearLayout mShapeLayout;
    /**
     * Copy of the current edit shrunk by resizeBitmap's icon rule; every icon task for the strip
     * filters this one bitmap.
     */
    private Bitmap bitmapIcon;
    /**
     * Read once in onCreate; unless it is true, filters with keys 10 and above show a lock and
     * open the login dialog.
     */
    private boolean mIsLoggedIn;
    /**
     * Number of undo steps taken since the last reset. showBrightnessControl reads the entry that
     * many places below the top of colorHistory.
     */
    private int mBackStep = 0;
    /**
     * Undo stack of colour settings stored as "brightness:contrast:hue:saturation". A drag on any
     * of those four bars pushes the values from before that drag.
     */
    private Stack<String> colorHistory = new Stack<>();
    /**
     * Filter key to label. A TreeMap keeps the keys sorted, so showEffect lays the frames out in
     * key order 0 to 35.
     */
    private Map<Integer, String> filtersMap = new TreeMap<>();
    /**
     * Set once the strip has been built, so reopening the panel with no result bitmap keeps the
     * existing frames instead of rebuilding them.
     */
    private boolean filtersReady = false;
    /**
     * Set by each finished full-size edit; onBackPressed saves only when it is true.
     */
    private boolean isModified = false;
    private AppEventsLogger logger;
    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);

        // The SDK is set up before a logger is made from it; almost every user action below logs
        // an event through that logger.
        FacebookSdk.sdkInitialize(getApplicationContext());
        logger = AppEventsLogger.newLogger(this);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mFiltersLayout = (FrameLayout) findViewById(R.id.filtersView);
        mInstrumentsLayout = (FrameLayout) findViewById(R.id.instrumentsPanel);
        mButtonRedo = (ImageView) findViewById(R.id.buttonRedo);
        mShapeLayout = (LinearLayout) findViewById(R.id.shapeLayout);
        mColorBarContainer = (LinearLayout) findViewById(R.id.colorBarContainer);
        mLoadingView = (FrameLayout) findViewById(R.id.loadingView);
        // Intent extras win. When either folder extra is missing, both come from the pair stored
        // the last time, so the editor can be reopened without them.
        mPosition = getIntent().getIntExtra("position", 0);
        mExternalDirectory = getIntent().getStringExtra("externalDirectory");
        mDirectory = getIntent().getStringExtra("directory");
        if (mExternalDirectory == null || mDirectory == null) {
            mExternalDirectory = mSharedPrefs.getString("externalDirectory", "");
            mDirectory = mSharedPrefs.getString("directory", "");
        } else {
            // Stores the pair for the case above; commit writes synchronously.
            mSharedPrefs.edit().putString("externalDirectory", mExternalDirectory).commit();
            mSharedPrefs.edit().putString("directory", mDirectory).commit();
        }
        mIsLoggedIn = mSharedPrefs.getBoolean(Constants.IS_LOGIN, false);
        mButtonRedo.setAlpha(0.3f);
        mButtonRedo.setEnabled(false);
        imageView = (TouchImageView) findViewById(R.id.image);
        // The picture edited is the entry at mPosition in the listing Utils returns for the two
        // folders.
        file = new Utils(EditImageActivity.this).getFiles(mExternalDirectory, mDirectory).get(mPosition);
        // The keys are what showEffect dispatches on: 20 is fisheye, 21 gravity, 22 to 35 special
        // filters, and every other key goes to ImageEditor.generateFilter. Keys 10 and up are
        // locked without login.
        filtersMap.put(0, "None");
        filtersMap.put(1, "Mercury");
        filtersMap.put(2, "Venus");
        filtersMap.put(3, "Earth");
        filtersMap.put(4, "Mars");
        filtersMap.put(5, "Jupiter");
        filtersMap.put(6, "Saturn");
        filtersMap.put(7, "Uranus");
        filtersMap.put(8, "Neptune");
        filtersMap.put(9, "Pluto");
        filtersMap.put(10, "Sirius");
        filtersMap.put(11, "Pollux");
        filtersMap.put(12, "Arcturus");
        filtersMap.put(13, "Aldebaran");
        filtersMap.put(14, "Rigel");
        filtersMap.put(15, "Antares");
        filtersMap.put(16, "Betel");
        filtersMap.put(17, "Cephei");
        filtersMap.put(18, "Cephei A");
        filtersMap.put(19, "Canis Majoris");
        filtersMap.put(20, "Parallel");
        filtersMap.put(21, "Gravity");
        filtersMap.put(22, "Neon");
        filtersMap.put(23, "Oil");
        filtersMap.put(24, "Pixelate");
        filtersMap.put(25, "Block");
        filtersMap.put(26, "Retro");
        filtersMap.put(27, "Sharpen");
        filtersMap.put(28, "Light");
        filtersMap.put(29, "Lomo");
        filtersMap.put(30, "HDR");
        filtersMap.put(31, "Shadow");
        filtersMap.put(32, "TV");
        filtersMap.put(33, "Sketch");
        filtersMap.put(34, "Gotham");
        filtersMap.put(35, "Relief");
        try {
            // Keeps the source picture's EXIF in the field; drawBitmap overwrites it later.
            exif = new ExifInterface(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        String filePath = file.getAbsolutePath();
        int width;
        int height;
        // Non-PNG files report their size through EXIF tags, with the display size as the fallback
        // when a tag is missing; PNGs are measured by decoding bounds only, which reads the size
        // without allocating pixels.
        if (!filePath.endsWith("png")) {
            ExifInterface exif = null;
            try {
                exif = new ExifInterface(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, Resources.getSystem().getDisplayMetrics().widthPixels);
            height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, Resources.getSystem().getDisplayMetrics().heightPixels);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            height = options.outHeight;
            width = options.outWidth;
        }
        // Picks the size Glide loads the preview at. Traced: 4000x3000 is not over 3000 on both
        // sides, so it halves to 2000x1500; 4000x4000 takes the else of the inner check and
        // becomes 1600x1600; 6000x6000 becomes 2400x2400; 800x600 keeps its size.
        if (height > 1000 && width > 1000) {
            if(height > 3000 && width > 3000){
                if(height <= 3000 && height >= 4000 && width <= 3000 && width >= 4000){
                    if(height <= 4000 && height >= 5000 && width <= 4000 && width >= 5000){
                        if(height <= 5000 && width <= 5000 ){
                            height = 1024;
                            width = 768;
                        }else {
                            height = (int)(height / 4.5);
                            width = (int)(width / 4.5);
                        }
                    }else {
                        height = (int)(height / 3.5);
                        width = (int)(width / 3.5);
                    }
                }else {
                    height = (int)(height / 2.5);
                    width = (int)(width / 2.5);
                }
            }else {
                height = height / 2;
                width = width / 2;
            }
        }
        // Clearing the view first cancels any earlier load into it before the new one starts.
        Glide.clear(imageView);
        Glide.with(EditImageActivity.this)
                .load("file://" + filePath)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .override(width, height)
                .into(imageView);
        // Removes temp files left from earlier sessions; mCroppedFile is still null here, so no
        // file is spared.
        clearTempFolder();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bar fields are first assigned here, not in onCreate, so stepBack,
        // showBrightnessControl and the listeners rely on onResume having run. New listeners
        // replace the old ones on each resume.
        contrastBar = (SeekBar) findViewById(R.id.contrastBar);
        contrastBar.setOnSeekBarChangeListener(new ContrastSeekBarListener());

        brightnessBar = (SeekBar) findViewById(R.id.brightnessBar);
        brightnessBar.setOnSeekBarChangeListener(new BrightnessSeekBarListener());

        blurBar = (SeekBar) findViewById(R.id.blurBar);
        blurBar.setOnSeekBarChangeListener(new BlurSeekBarListener());

        hueBar = (SeekBar) findViewById(R.id.hueBar);
        hueBar.setOnSeekBarChangeListener(new HueSeekBarListener());

        saturationBar = (SeekBar) findViewById(R.id.saturationBar);
        saturationBar.setOnSeekBarChangeListener(new SaturationSeekBarListener());
        logger.logEvent("Resumed on Image Edit Activity");
    }

    public void savePhoto(View v) {
        // Writes the edit, then opens the pager on the save folder at position 0 rather than on
        // the source folder.
        saveEditedImage();
        Intent intent = new Intent(EditImageActivity.this, FullScreenPagerActivity.class);
        intent.putExtra("position", 0);
        intent.putExtra("externalDirectory", Environment.DIRECTORY_PICTURES);
        intent.putExtra("directory", FOLDER_NAME);
        logger.logEvent("Save photo");
        startActivity(intent);
    }

    public void cancelEdit(View v) {
        logger.logEvent("Cancel edit");
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one layer per press: first the filter panel, then the colour panel, then
        // the editor itself.
        if (mFiltersLayout.getVisibility() == View.VISIBLE) {
            mFiltersLayout.setVisibility(View.GONE);
            // Closing the filter panel re-applies key 0, labelled None, to the current base; its
            // result replaces filterBitmap and mBitmapToSave.
            setFilter(0);
        } else if (mColorBarContainer.getVisibility() == View.VISIBLE) {
            mColorBarContainer.setVisibility(View.GONE);
        } else {
            // Saving happens only after some edit finished; the custom toast reports whether the
            // JPEG was written.
            if (isModified) {
                boolean saved = saveEditedImage();
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout_id));
                ImageView image = (ImageView) layout.findViewById(R.id.image);
                image.setImageResource(R.drawable.ic_launcher_1);
                TextView text = (TextView) layout.findViewById(R.id.text);
                text.setText(saved ? "Image is saved" : "Image is not saved");
                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(android.view.Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
            }
            // super.onBackPressed is not called, so this activity is not finished here; the pager
            // is started at the picture's original position and folders.
            clearTempFolder();
            Intent intent = new Intent(EditImageActivity.this, FullScreenPagerActivity.class);
            intent.putExtra("position", mPosition);
            intent.putExtra("externalDirectory", mExternalDirectory);
            intent.putExtra("directory", mDirectory);
            startActivity(intent);
        }
    }

    /**
     * Writes mBitmapToSave as a full-quality JPEG with a timestamped name. Nothing is written when
     * no edit has produced a bitmap yet. Returns whether the picture was written.
     */
    private boolean saveEditedImage() {
        boolean saved = false;
        // Each save gets a new millisecond-stamped name, so saves made at different moments do not
        // overwrite each other.
        File out = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        Log.d("DEBUG", String.valueOf(out));
        if (out != null) {
            if (mBitmapToSave != null) {
                try (FileOutputStream stream = new FileOutputStream(out)) {
                    saved = mBitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The temp folder is emptied whether or not the write worked.
        clearTempFolder();
        return saved;
    }

    /**
     * Deletes the files directly inside the temp folder, except mCroppedFile, which the next crop
     * reads; it does nothing if the folder does not exist.
     */
    private void clearTempFolder() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), TEMP_FOLDER_NAME);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // mCroppedFile holds an absolute path, so comparing absolute paths is what lets
                // the current crop file survive.
                if (!new File(dir, children[i]).getAbsolutePath().equals(mCroppedFile)) {
                    new File(dir, children[i]).delete();
                }
            }
        }
    }

    /**
     * Type codes for getOutputMediaFile; any other value makes it return null.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    private File getOutputMediaFile(int type) {
        File file = null;
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
        // Creates the Pictures subfolder on the first save and returns null when it cannot, which
        // saveEditedImage reports as not saved.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(FOLDER_NAME, "failed to create directory");
                return null;
            }
        }
        // Millisecond timestamp; the name is IMG_ or VID_, the date and time digits, then .jpg or
        // .mp4.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        String sFilePath;
        if (type == MEDIA_TYPE_IMAGE) {
            sFilePath = mediaStorageDir.getPath() + File.separator +
                    "IMG_" + timeStamp + ".jpg";
            file = new File(sFilePath);
        } else if (type == MEDIA_TYPE_VIDEO) {
            sFilePath = mediaStorageDir.getPath() + File.separator +
                    "VID_" + timeStamp + ".mp4";
            file = new File(sFilePath);
        }
        return file;
    }

    /**
     * Creates a new empty .jpg in the temp folder, named like getOutputMediaFile's with random
     * digits after the timestamp, so files made in the same millisecond (the filter icons) stay
     * apart. Every display, icon and crop step writes a fresh file here. Returns null if the
     * folder or the file cannot be created.
     */
    private static File getTempOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), TEMP_FOLDER_NAME);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(FOLDER_NAME, "failed to create directory");
                return null;
            }
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        try {
            return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", mediaStorageDir);
        } catch (IOException e) {
            Log.d(FOLDER_NAME, "failed to create file");
            return null;
        }
    }

    public void showEffect(View view) {
        // Emptying the temp folder here keeps only the crop file before new icons are written.
        clearTempFolder();
        if (mFiltersLayout.getVisibility() == View.GONE) {
            mFiltersLayout.setVisibility(View.VISIBLE);
            mColorBarContainer.setVisibility(View.GONE);
            // The strip is rebuilt when a crop, rotation or colour result exists, or on the first
            // opening, so the icons preview the current edit; a filter result alone does not
            // trigger a rebuild.
            if((contrBriBitmap != null || rotatedBitmap != null || croppedBitmap != null) || !filtersReady) {
                // removeAllViewsInLayout drops the old frames without requesting a layout; the
                // addView calls below request one.
                mShapeLayout.removeAllViewsInLayout();
                // Icon source priority: rotation, colour, filter, crop result, skipping recycled
                // ones; with none left it decodes the crop file or the original.
                if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
                    bitmapIcon = resizeBitmap(rotatedBitmap, true);
                } else if (contrBriBitmap != null && !contrBriBitmap.isRecycled()) {
                    bitmapIcon = resizeBitmap(contrBriBitmap, true);
                } else if (filterBitmap != null && !filterBitmap.isRecycled()) {
                    bitmapIcon = resizeBitmap(filterBitmap, true);
                } else if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                    bitmapIcon = resizeBitmap(croppedBitmap, true);
                } else {
                    BitmapFactory.Options resample = new BitmapFactory.Options();
                    // Sample size 4 keeps every fourth pixel in each direction, so a 4000x3000
                    // file decodes as 1000x750 before the icon rule shrinks it further.
                    resample.inSampleSize = 4;
                    Bitmap myBitmap;
                    if (mCroppedFile == null) {
                        myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
                    } else {
                        myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
                    }
                    bitmapIcon = resizeBitmap(myBitmap, true);
                }
                // showEffect is called on the UI thread, so this runnable runs at once, before
                // filtersReady is set below.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        for (final Map.Entry<Integer, String> entry : filtersMap.entrySet()) {
                            View frame = layoutInflater.inflate(R.layout.filter_layout, mShapeLayout, false);
                            final ImageView imageView = (ImageView) frame.findViewById(R.id.imageFilter);
                            TextView textView = (TextView) frame.findViewById(R.id.descFilter);
                            final ImageView lockFrame = (ImageView) frame.findViewById(R.id.lock);
                            final int filterKey = entry.getKey();
                            // Premium keys: without login the lock shows and a tap opens the login
                            // dialog instead of applying the filter. Their icons are still
                            // generated.
                            if (filterKey >= 10 && !mIsLoggedIn) {
                                lockFrame.setVisibility(View.VISIBLE);
                                frame.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FacebookDialog dialog = new FacebookDialog(EditImageActivity.this, "Log in and unlock PREMIUM filters for FREE!", mPosition, mExternalDirectory, mDirectory);
                                        dialog.show();
                                    }
                                });
                            } else {
                                // Clicks dispatch on the key the same way as the icon thread below
                                // does.
                                frame.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (filterKey == 20) {               // Set Fisheye
                                            setFisheye();
                                        } else if (filterKey == 21) {        // Set Pano
                                            setPano();
                                        } else if (filterKey >= 22 && filterKey <= 35) {
                                            setSpecialFilter(filterKey);
                                        } else {
                                            setFilter(filterKey);
                                        }
                                    }
                                });
                            }
                            // Each frame starts its own thread to launch its icon task, so all the
                            // icon tasks read the same bitmapIcon.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (filterKey == 20) {               // Set Fisheye
                                        setFisheyeIcon(imageView);
                                    } else if (filterKey == 21) {        // Set Pano
                                        setPanoIcon(imageView);
                                    } else if (filterKey >= 22 && filterKey <= 35) {
                                        setSpecialFilterIcon(imageView, filterKey);
                                    } else {
                                        // Passes true where setFilter passes false for the same
                                        // key.
                                        new FilterIconWorkerTask(imageView).execute(bitmapIcon, filterKey, true);
                                    }
                                }
                            }).start();
                            textView.setText(entry.getValue());
                            mShapeLayout.addView(frame);
                        }
                    }
                });
                // Marks the strip as built, so a later opening with no result bitmaps reuses it.
                filtersReady = true;
            }
        } else {
            mFiltersLayout.setVisibility(View.GONE);
        }
        logger.logEvent("Filters panel");
    }

    /**
     * Opens the colour panel and resets blur to 1. If the history reaches that deep, it loads the
     * colour settings from the entry mBackStep places below the top of the stack.
     */
    public void showBrightnessControl(View view) {
        clearTempFolder();
        mFiltersLayout.setVisibility(View.GONE);
        if (mColorBarContainer.getVisibility() != View.VISIBLE) {
            // setProgress(1) goes through BlurSeekBarListener, which also resets mBlur to 1.
            blurBar.setProgress(1);
            mColorBarContainer.setVisibility(View.VISIBLE);
            // Only the fields change here; the bars keep their positions. Example: with history
            // ["0:1:0:0", "40:1:0:0"] and mBackStep 1, the entry at index 2 - 1 - 1 = 0 is read,
            // giving brightness 0, contrast 1, hue 0 and saturation 0.
            if(colorHistory.size() > mBackStep) {
                mBrightness = Integer.valueOf(colorHistory.get(colorHistory.size() - 1 - mBackStep).split(":")[0]);
                mContrast = Integer.valueOf(colorHistory.get(colorHistory.size() - 1 - mBackStep).split(":")[1]);
                mHue = Integer.valueOf(colorHistory.get(colorHistory.size() - 1 - mBackStep).split(":")[2]);
                mSaturation = Integer.valueOf(colorHistory.get(colorHistory.size() - 1 - mBackStep).split(":")[3]);
            }
        } else {
            mColorBarContainer.setVisibility(View.GONE);
        }
        logger.logEvent("Show contrast brightness panel");
    }

    public void stepBack(View view) {
        // Counted on every call; the else branch sets it back to 0 when the history is emptied.
        mBackStep++;
        // Each entry holds the settings from before one drag, so popping undoes the last drag.
        // Example: from defaults, dragging brightness to 40 pushes "0:1:0:0", then dragging
        // contrast to 5 pushes "40:1:0:0"; one step back pops "40:1:0:0", giving brightness 40 and
        // contrast 1. With one entry or none, the else branch resets everything.
        if (colorHistory.size() > 1) {
            String param = colorHistory.pop();
            mBrightness = Integer.valueOf(param.split(":")[0]);
            mContrast = Integer.valueOf(param.split(":")[1]);
            mHue = Integer.valueOf(param.split(":")[2]);
            mSaturation = Integer.valueOf(param.split(":")[3]);

            // Bars hold offsets: brightness 0 sits at progress 255, hue and saturation 0 at
            // progress 100. setProgress calls onProgressChanged, which maps each value back to the
            // same field.
            brightnessBar.setProgress(mBrightness + 255);
            contrastBar.setProgress(mContrast);
            hueBar.setProgress(mHue + 100);
            saturationBar.setProgress(mSaturation + 100);
            // Re-renders from the filter, crop or rotation result rather than from contrBriBitmap,
            // so the restored settings replace the undone ones instead of stacking on them.
            if (filterBitmap != null) {
                new BitmapWorkerTask(imageView).execute(filterBitmap);
            } else if (croppedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(croppedBitmap);
            } else if (rotatedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(rotatedBitmap);
            } else {
                BitmapFactory.Options resample = new BitmapFactory.Options();
                Bitmap myBitmap;
                if (mCroppedFile == null) {
                    resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                    myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
                } else {
                    resample.inSampleSize = calculateSampleSize(mCroppedFile);
                    myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
                }
                new BitmapWorkerTask(imageView).execute(myBitmap);
            }
        } else {
            // Back to the values the fields start with.
            mBrightness = 0;
            mContrast = 1;
            mHue = 0;
            mSaturation = 0;

            brightnessBar.setProgress(mBrightness + 255);
            contrastBar.setProgress(mContrast);
            hueBar.setProgress(mHue + 100);
            saturationBar.setProgress(mSaturation + 100);
            if (filterBitmap != null) {
                new BitmapWorkerTask(imageView).execute(filterBitmap);
            } else if (croppedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(croppedBitmap);
            } else if (rotatedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(rotatedBitmap);
            } else {
                BitmapFactory.Options resample = new BitmapFactory.Options();
                Bitmap myBitmap;
                if (mCroppedFile == null) {
                    resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                    myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
                } else {
                    resample.inSampleSize = calculateSampleSize(mCroppedFile);
                    myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
                }
                new BitmapWorkerTask(imageView).execute(myBitmap);
            }
            // Nothing is left to undo, so the redo button is dimmed and disabled, the step count
            // reset and the history emptied.
            mButtonRedo.setAlpha(0.3f);
            mButtonRedo.setEnabled(false);
            mBackStep = 0;
            colorHistory.clear();
        }
        logger.logEvent("Step back");
    }

    /**
     * Picks a decode sample size from the EXIF size, with the display size as fallback: both sides
     * over 5000 give 5, over 3000 give 4, over 2000 give 3, over 1000 give 2, otherwise 1. The
     * decoder rounds 3 and 5 down to the powers of two 2 and 4. Example: 4032x3024 gives 4 and
     * decodes as 1008x756.
     */
    private int calculateSampleSize(String filePath){
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int inSampleSize = 2;
        int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, Resources.getSystem().getDisplayMetrics().widthPixels);
        int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, Resources.getSystem().getDisplayMetrics().heightPixels);
        if(height > 1000 && width > 1000){
            if((height <= 1000 && width <= 1000) || (height > 2000 && width > 2000)){
                if((height <= 2000 && width <= 2000) || (height > 3000 && width > 3000)){
                    if((height <= 3000 && width <= 3000) || (height > 5000 && width > 5000)){
                        if(height  > 5000 || width > 5000){
                            inSampleSize = 5;
                        }
                    }else {
                        inSampleSize = 4;
                    }
                }else {
                    inSampleSize = 3;
                }
            }else {
                inSampleSize = 2;
            }
        }else {
            inSampleSize = 1;
        }
        return inSampleSize;
    }

    public void setFilter(int filterType) {
        // Base priority: rotation, colour, crop result, skipping any a crop or rotation has
        // recycled; otherwise a decode of the crop file or the original at calculateSampleSize.
        if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
            new FilterWorkerTask(imageView).execute(rotatedBitmap, filterType, false);
        } else if (contrBriBitmap != null && !contrBriBitmap.isRecycled()) {
            new FilterWorkerTask(imageView).execute(contrBriBitmap, filterType, false);
        } else if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            new FilterWorkerTask(imageView).execute(croppedBitmap, filterType, false);
        } else {
            BitmapFactory.Options resample = new BitmapFactory.Options();
            Bitmap myBitmap;
            if (mCroppedFile == null) {
                resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
            } else {
                resample.inSampleSize = calculateSampleSize(mCroppedFile);
                myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
            }
            new FilterWorkerTask(imageView).execute(myBitmap, filterType, false);
        }
        logger.logEvent("Set filter " + filterType);
    }

    /**
     * Same base choice as setFilter; FisheyeWorkerTask stores its result in filterBitmap.
     */
    public void setFisheye() {
        if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
            new FisheyeWorkerTask(imageView).execute(rotatedBitmap);
        } else if (contrBriBitmap != null && !contrBriBitmap.isRecycled()) {
            new FisheyeWorkerTask(imageView).execute(contrBriBitmap);
        } else if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            new FisheyeWorkerTask(imageView).execute(croppedBitmap);
        } else {
            BitmapFactory.Options resample = new BitmapFactory.Options();
            Bitmap myBitmap;
            if (mCroppedFile != null) {
                resample.inSampleSize = calculateSampleSize(mCroppedFile);
                myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
            } else {
                resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
            }
            new FisheyeWorkerTask(imageView).execute(myBitmap);
        }
        logger.logEvent("Set fisheye filter");
    }

    /**
     * Same base choice as setFilter; PanoWorkerTask applies the gravity effect and stores the
     * result in filterBitmap.
     */
    public void setPano() {
        if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
            new PanoWorkerTask(imageView).execute(rotatedBitmap);
        } else if (contrBriBitmap != null && !contrBriBitmap.isRecycled()) {
            new PanoWorkerTask(imageView).execute(contrBriBitmap);
        } else if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            new PanoWorkerTask(imageView).execute(croppedBitmap);
        } else {
            BitmapFactory.Options resample = new BitmapFactory.Options();
            Bitmap myBitmap;
            if (mCroppedFile != null) {
                resample.inSampleSize = calculateSampleSize(mCroppedFile);
                myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
            } else {
                resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
            }
            new PanoWorkerTask(imageView).execute(myBitmap);
        }
        logger.logEvent("Set gravity filter");
    }

    /**
     * The key, 22 to 35 from the strip, selects the ImageFilter effect inside
     * SpecialFilterWorkerTask.
     */
    public void setSpecialFilter(int type) {
        if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
            new SpecialFilterWorkerTask(imageView).execute(rotatedBitmap, type);
        } else if (contrBriBitmap != null && !contrBriBitmap.isRecycled()) {
            new SpecialFilterWorkerTask(imageView).execute(contrBriBitmap, type);
        } else if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            new SpecialFilterWorkerTask(imageView).execute(croppedBitmap, type);
        } else {
            BitmapFactory.Options resample = new BitmapFactory.Options();
            Bitmap myBitmap;
            if (mCroppedFile != null) {
                resample.inSampleSize = calculateSampleSize(mCroppedFile);
                myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
            } else {
                resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
            }
            new SpecialFilterWorkerTask(imageView).execute(myBitmap, type);
        }
        logger.logEvent("Set special filter");
    }

    public void setSpecialFilterIcon(ImageView imageView, int type) {
        // Called from a frame's thread; while bitmapIcon is null no task starts and the frame has
        // no icon.
        if (bitmapIcon != null) {
            new SpecialFilterIconWorkerTask(imageView).execute(bitmapIcon, type);
        }
    }

    public void setFisheyeIcon(ImageView imageView) {
        if (bitmapIcon != null) {
            new FisheyeIconWorkerTask(imageView).execute(bitmapIcon);
        }
    }

    public void setPanoIcon(ImageView imageView) {
        if (bitmapIcon != null) {
            new PanoIconWorkerTask(imageView).execute(bitmapIcon);
        }
    }

    public void cropImage(View view) {
        mFiltersLayout.setVisibility(View.GONE);
        mColorBarContainer.setVisibility(View.GONE);
        // The current edit is written to a temp JPEG so the crop starts from it, preferring
        // colour, then filter, then rotation. croppedBitmap is not written, because mCroppedFile
        // already holds the last crop output it was decoded from.
        if (contrBriBitmap != null && !contrBriBitmap.isRecycled()) {
            File file = getTempOutputMediaFile();
            mCroppedFile = file.getAbsolutePath();
            try (FileOutputStream stream = new FileOutputStream(file)) {
                contrBriBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (filterBitmap != null && !filterBitmap.isRecycled()) {
            File file = getTempOutputMediaFile();
            mCroppedFile = file.getAbsolutePath();
            try (FileOutputStream stream = new FileOutputStream(file)) {
                filterBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
            File file = getTempOutputMediaFile();
            mCroppedFile = file.getAbsolutePath();
            try (FileOutputStream stream = new FileOutputStream(file)) {
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With no earlier crop or edit, the original file is cropped into a fresh temp file.
        // Otherwise mCroppedFile is cropped into a new file, and mCroppedFile moves to that output
        // before the crop screen returns, so handleCrop and clearTempFolder see the new path.
        if (mCroppedFile == null) {
            mCroppedFile = getTempOutputMediaFile().getAbsolutePath();
            // asSquare fixes the crop to a 1:1 aspect; the result comes back through
            // onActivityResult with Crop.REQUEST_CROP.
            Crop.of(Uri.parse("file://" + file.getAbsolutePath()), Uri.parse("file://" + mCroppedFile)).asSquare().start(EditImageActivity.this);
        } else {
            String newCroppedFile = getTempOutputMediaFile().getAbsolutePath();
            Crop.of(Uri.parse("file://" + mCroppedFile), Uri.parse("file://" + newCroppedFile)).asSquare().start(EditImageActivity.this);
            mCroppedFile = newCroppedFile;
        }
        logger.logEvent("Crop image start");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only crop results are handled; other request codes are ignored.
        if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            imageView.setImageURI(Crop.getOutput(result));
            croppedBitmap = BitmapFactory.decodeFile(String.valueOf(Crop.getOutput(result)).replace("file://", ""));
            croppedBitmap = resizeBitmap(croppedBitmap, false);
            // mBitmapToSave moves to the crop before the others are recycled, so saving does not
            // read a recycled bitmap.
            mBitmapToSave = croppedBitmap;
            // Clearing the other results leaves croppedBitmap as the base that every priority
            // chain reaches.
            if (filterBitmap != null) {
                filterBitmap.recycle();
                filterBitmap = null;
            }
            if (contrBriBitmap != null) {
                contrBriBitmap.recycle();
                contrBriBitmap = null;
            }
            if (rotatedBitmap != null) {
                rotatedBitmap.recycle();
                rotatedBitmap = null;
            }
            logger.logEvent("Crop image finish successfully");
        } else {
            // After a cancelled or failed crop, later decode fallbacks use the original file.
            mCroppedFile = null;
            logger.logEvent("Crop image finish not successfully");
        }
    }

    /**
     * Rotates the current edit by -90 degrees. Priority: contrast/brightness, filtered, cropped,
     * rotated, then a file decode. Does nothing while a rotation is running.
     */
    public void rotateImage(View view) {
        if (mRotating) {
            return;
        }
        // contrBriBitmap is tried first and rotatedBitmap last; after a rotation the other three
        // are cleared, so the rotated result is then the only one left and turns build up, four
        // calls returning to the starting orientation.
        if (contrBriBitmap != null && !contrBriBitmap.isRecycled()) {
            new BitmapRotationWorkerTask(imageView).execute(contrBriBitmap);
        } else if (filterBitmap != null && !filterBitmap.isRecycled()) {
            new BitmapRotationWorkerTask(imageView).execute(filterBitmap);
        } else if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
            new BitmapRotationWorkerTask(imageView).execute(croppedBitmap);
        } else if (rotatedBitmap != null && !rotatedBitmap.isRecycled()) {
            new BitmapRotationWorkerTask(imageView).execute(rotatedBitmap);
        } else {
            BitmapFactory.Options resample = new BitmapFactory.Options();
            Bitmap myBitmap;
            if (mCroppedFile == null) {
                resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
            } else {
                resample.inSampleSize = calculateSampleSize(mCroppedFile);
                myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
            }
            new BitmapRotationWorkerTask(imageView).execute(myBitmap);
        }
        logger.logEvent("Rotate image");
    }

    private void drawBitmap(Bitmap bitmap, ImageView imageView) throws IOException {
        // Requests a collection and logs free memory and the bitmap's byte count before the
        // full-quality write.
        System.gc();
        long freeMem = Runtime.getRuntime().freeMemory();
        Log.d("DEBUG", "Free memory " + freeMem);
        Log.d("DEBUG", "Bitmap size " + bitmap.getByteCount());
        // The result is shown by writing it to a temp JPEG and having Picasso load that file, not
        // by setting the bitmap on the view.
        File out = getTempOutputMediaFile();

        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }
        try {
            // The display size comes from the written file's EXIF tags, or from the screen size
            // when a tag is absent.
            exif = new ExifInterface(out.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, Resources.getSystem().getDisplayMetrics().widthPixels);
        int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, Resources.getSystem().getDisplayMetrics().heightPixels);
        // Target display size, traced: 2500x2500 halves to 1250x1250; 3500x3500 divides by 2.5 to
        // 1400x1400; 4500x4500 divides by 3.5 to 1285x1285; 6000x6000 divides by 4.5 to 1333x1333;
        // exactly 4000x4000 falls in no range and becomes 1024 high, 768 wide; 1500x2500 keeps its
        // size.
        if (height > 2000 && width > 2000) {
            if(height > 3000 && width > 3000) {
                if((height > 3000 && height < 4000) || (width > 3000 && width < 4000)){
                    height = (int)(height / 2.5);
                    width = (int)(width / 2.5);
                }else if((height > 4000 && height < 5000) || (width > 4000 && width < 5000)){
                    height = (int)(height / 3.5);
                    width = (int)(width / 3.5);
                }else if(height > 5000 || width > 5000){
                    height = (int)(height / 4.5);
                    width = (int)(width / 4.5);
                }else {
                    height = 1024;
                    width = 768;
                }
            }else {
                height = height / 2;
                width = width / 2;
            }
        }
        // RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving the memory of the
        // decoded preview.
        Picasso.with(EditImageActivity.this).load("file://" + out.getAbsolutePath()).resize(width, height).config(Bitmap.Config.RGB_565).into(imageView);
        mLoadingView.setVisibility(View.GONE);
        System.gc();
    }

    /**
     * Accepts Object and casts it, so the tasks pass their AsyncTask params straight in; any
     * non-Bitmap argument throws ClassCastException.
     */
    private Bitmap resizeBitmap(Object source, boolean isIcon) {
        Bitmap bmp = (Bitmap) source;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap bitmap;
        if (isIcon) {
            // Icon rule: divide both sides by the longer side over 150, in integer division.
            // Example: 600x400 gives ratio 4 and a 150x100 icon; 299x200 gives ratio 1 and stays
            // that size; below 150 on either side the ratio is 2, so 120x90 becomes 60x45.
            int ratio = 2;
            if(width >= 150 && height >= 150) {
                if (width >= height) {
                    ratio = width / 150;
                } else {
                    ratio = height / 150;
                }
            }
            width = bmp.getWidth() / ratio;
            height = bmp.getHeight() / ratio;
            bitmap = Bitmap.createScaledBitmap(bmp, width, height, true);
            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
            Canvas canvas = new Canvas(mutableBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, width, height), paint);
            return bitmap;
        }else if (height > 1000 && width > 1000) {
            if((height <= 1000 && width <= 1000) || (height > 2000 && width > 2000)){
                if((height <= 2000 && width <= 2000) || (height > 3000 && width > 3000)){
                    if((height <= 3000 && width <= 3000) || (height > 5000 && width > 5000)){
                        if(height <= 5000 && width <= 5000){
                            bitmap = bmp;
                        }else {
                            width = width / 4;
                            height = height / 4;
                            bitmap = Bitmap.createScaledBitmap(bmp, width, height, true);
                            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
                            Canvas canvas = new Canvas(mutableBitmap);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setDither(true);
                            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, width, height), paint);
                        }
                    }else {
                        width = width / 3;
                        height = height / 3;
                        bitmap = Bitmap.createScaledBitmap(bmp, width, height, true);
                        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
                        Canvas canvas = new Canvas(mutableBitmap);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setDither(true);
                        canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, width, height), paint);
                    }
                }else {
                    width = width / 2;
                    height = height / 2;
                    bitmap = Bitmap.createScaledBitmap(bmp, width, height, true);
                    Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
                    Canvas canvas = new Canvas(mutableBitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, width, height), paint);
                }
            }else {
                bitmap = bmp;
            }
        } else {
            bitmap = bmp;
        }
        return bitmap;
    }

    /**
     * Saturation bar centred at progress 100: 150 gives +50, 0 gives -100.
     */
    public class SaturationSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mSaturation = progress - 100;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pushes the values from before this drag. Only a touch starts tracking, so stepBack's
            // setProgress calls push nothing.
            colorHistory.push(mBrightness + ":" + mContrast + ":" + mHue + ":" + mSaturation);
            Log.d("DEBUG", "Push parameters: " + mBrightness + ":" + mContrast + ":" + mHue + ":" + mSaturation);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Renders from the filter result first, then the crop, then the rotation, then a
            // decode; the colour task applies all five current settings in one pass.
            if (filterBitmap != null) {
                new BitmapWorkerTask(imageView).execute(filterBitmap);
            } else if (croppedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(croppedBitmap);
            } else if (rotatedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(rotatedBitmap);
            } else {
                BitmapFactory.Options resample = new BitmapFactory.Options();
                Bitmap myBitmap;
                if (mCroppedFile == null) {
                    resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                    myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
                } else {
                    resample.inSampleSize = calculateSampleSize(mCroppedFile);
                    myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
                }
                new BitmapWorkerTask(imageView).execute(myBitmap);
                mButtonRedo.setAlpha(1f);
                mButtonRedo.setEnabled(true);
            }
        }
    }

    /**
     * Hue bar centred at progress 100: 30 gives -70.
     */
    public class HueSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mHue = progress - 100;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Same pre-drag push as the saturation bar, so undo covers hue too.
            colorHistory.push(mBrightness + ":" + mContrast + ":" + mHue + ":" + mSaturation);
            Log.d("DEBUG", "Push parameters: " + mBrightness + ":" + mContrast + ":" + mHue + ":" + mSaturation);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (filterBitmap != null) {
                new BitmapWorkerTask(imageView).execute(filterBitmap);
            } else if (croppedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(croppedBitmap);
            } else if (rotatedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(rotatedBitmap);
            } else {
                BitmapFactory.Options resample = new BitmapFactory.Options();
                Bitmap myBitmap;
                if (mCroppedFile == null) {
                    resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                    myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
                } else {
                    resample.inSampleSize = calculateSampleSize(mCroppedFile);
                    myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
                }
                new BitmapWorkerTask(imageView).execute(myBitmap);
                mButtonRedo.setAlpha(1f);
                mButtonRedo.setEnabled(true);
            }
        }
    }

    /**
     * Blur bar; a drag on it pushes nothing, so stepBack does not undo blur.
     */
    public class BlurSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 is clamped to 1. setProgress(1) calls back into this method with 1, which
            // then just stores it.
            if (progress == 0) {
                progress = 1;
                blurBar.setProgress(progress);
            }
            mBlur = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Same base order as the colour bars, so the blur is applied together with the current
            // colour settings.
            if (filterBitmap != null) {
                new BitmapWorkerTask(imageView).execute(filterBitmap);
            } else if (croppedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(croppedBitmap);
            } else if (rotatedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(rotatedBitmap);
            } else {
                BitmapFactory.Options resample = new BitmapFactory.Options();
                Bitmap myBitmap;
                if (mCroppedFile == null) {
                    resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                    myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
                } else {
                    resample.inSampleSize = calculateSampleSize(mCroppedFile);
                    myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
                }
                new BitmapWorkerTask(imageView).execute(myBitmap);
            }
        }
    }

    /**
     * Brightness bar centred at progress 255: 300 gives +45, 0 gives -255.
     */
    public class BrightnessSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mBrightness = progress - 255;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            colorHistory.push(mBrightness + ":" + mContrast + ":" + mHue + ":" + mSaturation);
            Log.d("DEBUG", "Push parameters: " + mBrightness + ":" + mContrast + ":" + mHue + ":" + mSaturation);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (filterBitmap != null) {
                new BitmapWorkerTask(imageView).execute(filterBitmap);
            } else if (croppedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(croppedBitmap);
            } else if (rotatedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(rotatedBitmap);
            } else {
                BitmapFactory.Options resample = new BitmapFactory.Options();
                Bitmap myBitmap;
                if (mCroppedFile == null) {
                    resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                    myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
                } else {
                    resample.inSampleSize = calculateSampleSize(mCroppedFile);
                    myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
                }
                new BitmapWorkerTask(imageView).execute(myBitmap);
            }
            // Redo is enabled after every brightness drag, whichever base was used.
            mButtonRedo.setAlpha(1f);
            mButtonRedo.setEnabled(true);
        }
    }

    /**
     * Contrast bar; values start at 1.
     */
    public class ContrastSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 is clamped to 1 and the bar moved there; setProgress with the bar's
            // current value does not call back again, so only the clamp causes a second call.
            if (progress == 0) {
                progress = 1;
            }
            mContrast = progress;
            contrastBar.setProgress(mContrast);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            colorHistory.push(mBrightness + ":" + mContrast + ":" + mHue + ":" + mSaturation);
            Log.d("DEBUG", "Push parameters: " + mBrightness + ":" + mContrast + ":" + mHue + ":" + mSaturation);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (filterBitmap != null) {
                new BitmapWorkerTask(imageView).execute(filterBitmap);
            } else if (croppedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(croppedBitmap);
            } else if (rotatedBitmap != null) {
                new BitmapWorkerTask(imageView).execute(rotatedBitmap);
            } else {
                BitmapFactory.Options resample = new BitmapFactory.Options();
                Bitmap myBitmap;
                if (mCroppedFile == null) {
                    resample.inSampleSize = calculateSampleSize(file.getAbsolutePath());
                    myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), resample);
                } else {
                    resample.inSampleSize = calculateSampleSize(mCroppedFile);
                    myBitmap = BitmapFactory.decodeFile(mCroppedFile, resample);
                }
                new BitmapWorkerTask(imageView).execute(myBitmap);
            }
            mButtonRedo.setAlpha(1f);
            mButtonRedo.setEnabled(true);
        }

    }

    /**
     * Colour adjustment task. doInBackground reads the colour fields when it runs, so a bar change
     * made before it starts is included.
     */
    class BitmapWorkerTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {
            // The spinner stays until the draw runnable hides it.
            mLoadingView.setVisibility(View.VISIBLE);
        }
        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            // The base is shrunk by the full-size rule before ImageEditor applies contrast,
            // brightness, blur, hue and saturation.
            return ImageEditor.changeBitmapContrastBrightness(EditImageActivity.this, resizeBitmap(params[0], false), mContrast, mBrightness, mBlur, mHue, mSaturation);
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    // onPostExecute already runs on the UI thread, so the runnable runs at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                drawBitmap(bitmap, imageView);
                            } catch (Exception e) {
                                // Write or load errors are only logged; the spinner is hidden
                                // either way.
                                Log.e("ERROR", e.getMessage());
                            }
                            mLoadingView.setVisibility(View.GONE);
                        }
                    });
                }
            }
            // These assignments sit outside the null check, so a null result clears contrBriBitmap
            // and mBitmapToSave and still marks the picture as modified.
            contrBriBitmap = bitmap;
            mBitmapToSave = bitmap;
            isModified = true;
        }
    }

    /**
     * Preset filter task; its params are the base bitmap, the filter key and the boolean passed on
     * to generateFilter.
     */
    class FilterWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public FilterWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        @Override
        protected Bitmap doInBackground(Object... params) {
            // The base is shrunk by the full-size rule before the filter runs.
            return ImageEditor.generateFilter(resizeBitmap(params[0], false), (Integer) params[1], (boolean) params[2]);
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                drawBitmap(bitmap, imageView);
                            } catch (Exception e) {
                                Log.e("ERROR", e.getMessage());
                            }
                            mLoadingView.setVisibility(View.GONE);
                        }
                    });
                }
                // Stored only for a non-null result, so a failed filter leaves the previous result
                // and save target in place.
                filterBitmap = bitmap;
                mBitmapToSave = bitmap;
                isModified = true;
            }
        }
    }

    /**
     * Icon task for keys that generateFilter handles. It shows no spinner, does no resize, since
     * bitmapIcon is already small, and leaves the edit state alone; the result only fills one
     * frame.
     */
    class FilterIconWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private int data = 0;
        private final WeakReference<ImageView> imageViewReference;

        public FilterIconWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // Receives bitmapIcon, the key and true from showEffect.
            return ImageEditor.generateFilter((Bitmap) params[0], (Integer) params[1], (boolean) params[2]);
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The icon takes a temp JPEG of its own; Picasso loads it with no
                                // resize, unlike drawBitmap.
                                File out = getTempOutputMediaFile();
                                try (FileOutputStream stream = new FileOutputStream(out)) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                }
                                Picasso.with(EditImageActivity.this).load("file://" + out.getAbsolutePath()).config(Bitmap.Config.RGB_565).into(imageView);
                            } catch (Exception e) {
                                Log.e("ERROR", e.getMessage());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Rotation task; its result becomes the only result bitmap left.
     */
    class BitmapRotationWorkerTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapRotationWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {
            // execute runs onPreExecute on the calling UI thread before returning, so
            // rotateImage's guard is set as soon as it starts the task.
            mRotating = true;
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            // The base is shrunk by the full-size rule, then turned by -90 degrees.
            return ImageEditor.rotateBitmap(resizeBitmap(params[0], false), -90);
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            // Cleared before the checks below, so even a null result lets rotateImage run again.
            mRotating = false;
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                drawBitmap(bitmap, imageView);
                            } catch (Exception e) {
                                Log.e("ERROR", e.getMessage());
                            }
                            mLoadingView.setVisibility(View.GONE);
                        }
                    });
                }
            }
            try {
                rotatedBitmap = bitmap;
                mBitmapToSave = bitmap;
                isModified = true;
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage());
            }
            // The other three results are recycled because the rotation replaces them. One of them
            // may be the very bitmap this task read, which is why a second rotation must wait for
            // this one.
            if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
                croppedBitmap = null;
            }
            if (contrBriBitmap != null && !contrBriBitmap.isRecycled()) {
                contrBriBitmap.recycle();
                contrBriBitmap = null;
            }
            if (filterBitmap != null && !filterBitmap.isRecycled()) {
                filterBitmap.recycle();
                filterBitmap = null;
            }
        }
    }

    /**
     * Gravity effect task for key 21; its result is stored like a filter, in filterBitmap.
     */
    class PanoWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public PanoWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // The base is shrunk by the full-size rule before Gravity processes it.
            return Gravity.gravity(resizeBitmap(params[0], false));
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                drawBitmap(bitmap, imageView);
                            } catch (Exception e) {
                                Log.e("ERROR", e.getMessage());
                            }
                            mLoadingView.setVisibility(View.GONE);
                        }
                    });
                }
                // Like the other filters, a non-null result replaces filterBitmap and the save
                // target.
                filterBitmap = bitmap;
                mBitmapToSave = bitmap;
                isModified = true;
            }
        }
    }

    /**
     * Fisheye task for key 20; its result is stored in filterBitmap like the other filters.
     */
    class FisheyeWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public FisheyeWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // The base is shrunk by the full-size rule before Fisheye processes it.
            return Fisheye.fisheye(resizeBitmap(params[0], false));
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                drawBitmap(bitmap, imageView);
                            } catch (Exception e) {
                                Log.e("ERROR", e.getMessage());
                            }
                            mLoadingView.setVisibility(View.GONE);
                        }
                    });
                }
                filterBitmap = bitmap;
                mBitmapToSave = bitmap;
                isModified = true;
            }
        }
    }

    /**
     * Maps keys 22 to 35 to ImageFilter effects applied to the base after the full-size rule.
     */
    class SpecialFilterWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private int data = 0;
        private final WeakReference<ImageView> imageViewReference;

        public SpecialFilterWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(final Object... params) {
            // Shrunk first, so heavy effects such as OIL run on at most the full-size rule's
            // output.
            Bitmap mutableBitmap = resizeBitmap(params[0], false);
            Bitmap bitmap;
            switch((Integer)params[1]){
                case 22:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.NEON);
                    break;
                case 23:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.OIL);
                    break;
                case 24:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.PIXELATE);
                    break;
                case 25:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.BLOCK);
                    break;
                case 26:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.OLD);
                    break;
                case 27:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.SHARPEN);
                    break;
                case 28:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.LIGHT);
                    break;
                case 29:
                    // LOMO gets a radius of 96% of half the longer side. Example: 1000x800 gives
                    // (1000 / 2) * 96 / 100 = 480.0; the halving is integer, so a width of 1001
                    // also gives 480.0.
                    if(mutableBitmap.getWidth() > mutableBitmap.getHeight()){
                        bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.LOMO, (mutableBitmap.getWidth() / 2) * 96d / 100d);
                    }else{
                        bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.LOMO, (mutableBitmap.getHeight() / 2) * 96d / 100d);
                    }
                    break;
                case 30:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.HDR);
                    break;
                case 31:
                    // Key 31, labelled Shadow, reuses NEON with three colour arguments.
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.NEON, Color.BLACK, Color.BLUE, Color.GREEN);
                    break;
                case 32:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.TV);
                    break;
                case 33:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.SKETCH);
                    break;
                case 34:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.GOTHAM);
                    break;
                case 35:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.RELIEF);
                    break;
                // Reached only for keys outside 22 to 35, which the strip does not pass here.
                default:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.GAUSSIAN_BLUR);
                    break;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                drawBitmap(bitmap, imageView);
                            } catch (Exception e) {
                                Log.e("ERROR", e.getMessage());
                            }
                            mLoadingView.setVisibility(View.GONE);
                        }
                    });
                }
                // A non-null result replaces filterBitmap and the save target, as for the preset
                // filters.
                filterBitmap = bitmap;
                mBitmapToSave = bitmap;
                isModified = true;
            }
        }
    }

    /**
     * Fisheye icon. Unlike FilterIconWorkerTask it shows its result through drawBitmap, so it also
     * gets drawBitmap's sizing and hides the loading view.
     */
    class FisheyeIconWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public FisheyeIconWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // Works on bitmapIcon directly, with no resize.
            return Fisheye.fisheye((Bitmap)params[0]);
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                drawBitmap(bitmap, imageView);
                            } catch (Exception e) {
                                Log.e("ERROR", e.getMessage());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Gravity icon, shown through drawBitmap like the fisheye icon.
     */
    class PanoIconWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public PanoIconWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // Works on bitmapIcon directly, with no resize.
            return Gravity.gravity((Bitmap)params[0]);
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                drawBitmap(bitmap, imageView);
                            } catch (Exception e) {
                                Log.e("ERROR", e.getMessage());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Icon version of SpecialFilterWorkerTask with three differences: PIXELATE gets the extra
     * argument 3, LOMO gets no radius, and the JPEG is written at quality 50 instead of 100.
     */
    class SpecialFilterIconWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        private int data = 0;
        private final WeakReference<ImageView> imageViewReference;

        public SpecialFilterIconWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // bitmapIcon is filtered as is; no full-size rule is applied.
            Bitmap mutableBitmap = ((Bitmap) params[0]);
            Bitmap bitmap;
            switch((Integer)params[1]){
                case 22:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.NEON);
                    break;
                case 23:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.OIL);
                    break;
                case 24:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.PIXELATE, 3);
                    break;
                case 25:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.BLOCK);
                    break;
                case 26:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.OLD);
                    break;
                case 27:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.SHARPEN);
                    break;
                case 28:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.LIGHT);
                    break;
                case 29:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.LOMO);
                    break;
                case 30:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.HDR);
                    break;
                case 31:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.NEON, Color.BLACK, Color.BLUE, Color.GREEN);
                    break;
                case 32:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.TV);
                    break;
                case 33:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.SKETCH);
                    break;
                case 34:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.GOTHAM);
                    break;
                case 35:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.RELIEF);
                    break;
                default:
                    bitmap = ImageFilter.applyFilter(mutableBitmap, ImageFilter.Filter.GAUSSIAN_BLUR);
                    break;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Each icon gets its own temp JPEG; Picasso loads it in RGB_565
                                // with no resize.
                                File out = getTempOutputMediaFile();
                                try (FileOutputStream stream = new FileOutputStream(out)) {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                }
                                Picasso.with(EditImageActivity.this).load("file://" + out.getAbsolutePath()).config(Bitmap.Config.RGB_565).into(imageView);
                            } catch (Exception e) {
                                Log.e("ERROR", e.getMessage());
                            }
                        }
                    });
                }
            }
        }
    }
}
