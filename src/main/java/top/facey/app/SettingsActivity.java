/*
 * Shows and edits the camera settings kept in the default SharedPreferences. onCreate reads each
 * stored value into a field, pushes it into the seek bars, labels and checkboxes, and then
 * attaches listeners that write each change straight back with commit. The fields act as the
 * in-memory copy the listeners update. Leaving by the Save button or the back key starts
 * CameraActivity. The rate button opens the store page and logs an app event.
 */
package top.facey.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import top.facey.app.configurations.Constants;

public class SettingsActivity extends Activity {
    private TextView maxPhotosSeriesText;
    private SeekBar maxPhotosSeriesSeekBar;
    private TextView minFacesText;
    private TextView versionText;
    private SeekBar minFacesSeekBar;
    private Button buttonSave;
    private Button signOut;
    private CheckBox vibro;
    private CheckBox sound;
    private Button rateApp;
    private int maxPhotos;
    private int minFaces;
    private SharedPreferences sharedPrefs;
    private boolean isFaceMode;
    private boolean isFaceDetection;
    private boolean isVibro;
    private boolean isSound;
    private boolean isLoggedIn;
    private AppEventsLogger logger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The SDK is initialised before the logger is created on the next line.
        FacebookSdk.sdkInitialize(getApplicationContext());
        logger = AppEventsLogger.newLogger(this);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        maxPhotosSeriesSeekBar = (SeekBar) findViewById(R.id.maxPhotosSeekBar);
        maxPhotosSeriesText = (TextView) findViewById(R.id.maxPhotosTextView);
        minFacesSeekBar = (SeekBar) findViewById(R.id.minFacesSeekBar);
        minFacesText = (TextView) findViewById(R.id.minFacesTextView);
        versionText = (TextView) findViewById(R.id.versionTextView);
        buttonSave = (Button) findViewById(R.id.buttonSave);
        signOut = (Button) findViewById(R.id.logoutButton);
        vibro = (CheckBox) findViewById(R.id.vibro);
        sound = (CheckBox) findViewById(R.id.sound);
        rateApp = (Button) findViewById(R.id.rateApp);

        // Defaults apply only when a key has never been written: 5 photos, 1 face, and every
        // boolean on except the login flag.
        maxPhotos = sharedPrefs.getInt(Constants.MAX_PHOTOS_TEXT, 5);
        minFaces = sharedPrefs.getInt(Constants.MIN_FACES_TEXT, 1);
        isFaceMode = sharedPrefs.getBoolean(Constants.FACE_MODE, true);
        isFaceDetection = sharedPrefs.getBoolean(Constants.FACE_DETECTION, true);
        isVibro = sharedPrefs.getBoolean(Constants.VIBRO, true);
        isSound = sharedPrefs.getBoolean(Constants.SOUND, true);
        isLoggedIn = sharedPrefs.getBoolean(Constants.IS_LOGIN, false);

        // The sign-out button is made visible only when the stored login flag is set; logOut hides
        // it again after clearing that flag.
        if (isLoggedIn) {
            signOut.setVisibility(View.VISIBLE);
        }

        maxPhotosSeriesText.setText("Max " + maxPhotos + " photos per series");
        // Progress is restored here, before the listeners further down are attached, so restoring
        // values neither writes them back nor runs the label logic.
        maxPhotosSeriesSeekBar.setProgress(maxPhotos);
        // The bar's upper bound comes from a stored face count (default 5). It is set before the
        // progress, so a stored minimum within it is not clipped to the layout's max.
        int maxFacesDetected = sharedPrefs.getInt(Constants.MAX_FACES_DETECTED, 5);
        minFacesSeekBar.setMax(maxFacesDetected);
        minFacesText.setText("Min " + minFaces + " faces will be detected");
        minFacesSeekBar.setProgress(minFaces);

        // With face detection off (checked only on API 14 and later), both bars are disabled and
        // show 0 faces and 1 photo, while the stored values stay as they are. Progress 0 sticks
        // because the minimum-faces listener, which would snap 0 back to 1, is not registered yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!isFaceDetection) {
                minFacesSeekBar.setEnabled(false);
                maxPhotosSeriesSeekBar.setEnabled(false);
                minFacesSeekBar.setProgress(0);
                minFacesText.setText("Min " + 0 + " faces will be detected");
                maxPhotosSeriesText.setText("Max " + 1 + " photos per series");
                maxPhotosSeriesSeekBar.setProgress(0);
            }
        }

        // If the package lookup fails, the exception is swallowed and the version label keeps
        // whatever the layout gives it.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText("Version " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }


        if (isVibro) {
            vibro.setChecked(true);
        } else {
            vibro.setChecked(false);
        }

        if (isSound) {
            sound.setChecked(true);
        } else {
            sound.setChecked(false);
        }

        // The value is saved only when the drag ends, and a progress of 0 is stored as 1. The
        // label changes only at 1 or above. For example, dragging from 4 to 0 still shows "Max 4"
        // and saves 1.
        maxPhotosSeriesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                maxPhotos = maxPhotosSeriesSeekBar.getProgress();
                if (maxPhotos == 0) {
                    sharedPrefs.edit().putInt(Constants.MAX_PHOTOS_TEXT, 1).commit();
                } else {
                    sharedPrefs.edit().putInt(Constants.MAX_PHOTOS_TEXT, maxPhotos).commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                maxPhotos = maxPhotosSeriesSeekBar.getProgress();
                if (maxPhotos >= 1) {
                    maxPhotosSeriesText.setText("Max " + maxPhotos + " photos per series");
                }
            }
        });

        // On release the progress is committed, with 0 written as 1.
        minFacesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                minFaces = minFacesSeekBar.getProgress();
                if (minFaces == 0) {
                    sharedPrefs.edit().putInt(Constants.MIN_FACES_TEXT, 1).commit();
                } else {
                    sharedPrefs.edit().putInt(Constants.MIN_FACES_TEXT, minFaces).commit();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dropping to 0 calls setProgress(1), which re-enters this method with progress 1
                // and updates the field and label, so 0 is never shown.
                minFaces = minFacesSeekBar.getProgress();
                if (minFaces >= 1) {
                    minFacesText.setText("Min " + minFaces + " faces will be detected");
                } else if (minFaces == 0) {
                    // at least one face is required
                    minFacesSeekBar.setProgress(1);
                }
            }
        });

        // Nothing is saved here because each listener has already committed its value; the button
        // only starts CameraActivity.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, CameraActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        });

        // The stored flag is flipped from the isVibro field, not from the checkbox state. Both
        // start from the same stored value and each click flips both once, so they stay in step.
        vibro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVibro) {
                    sharedPrefs.edit().putBoolean(Constants.VIBRO, false).commit();
                } else {
                    sharedPrefs.edit().putBoolean(Constants.VIBRO, true).commit();
                }
                isVibro = !isVibro;
            }
        });

        // Same toggle pattern as vibration, for the sound flag.
        sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSound) {
                    sharedPrefs.edit().putBoolean(Constants.SOUND, false).commit();
                } else {
                    sharedPrefs.edit().putBoolean(Constants.SOUND, true).commit();
                }
                isSound = !isSound;
            }
        });

        // Tries the market URI first, then the same page over https, and shows a toast only if
        // neither intent finds an activity. The event is logged in every case.
        rateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                if (!tryStartActivity(intent)) {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                    if (!tryStartActivity(intent)) {
                        Toast.makeText(SettingsActivity.this, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                    }
                }
                logger.logEvent("Rate app from Settings");
            }
        });
    }

    /**
     * super.onBackPressed finishes this activity, and then CameraActivity is started, so back from
     * settings lands on the camera screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, CameraActivity.class);
        SettingsActivity.this.startActivity(intent);
    }

    /**
     * Logs an event each time the screen comes to the foreground, including right after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logger.logEvent("Resumed on Settings Activity");
    }


    /**
     * Returns false instead of throwing when no installed activity handles the intent, so the
     * caller can try a fallback.
     */
    private boolean tryStartActivity(Intent intent) {
        boolean started = false;

        try {
            startActivity(intent);
            started = true;
        } catch (ActivityNotFoundException e) {
            started = false;
        }

        return started;
    }

    /**
     * Clears the stored login flag and sets the given view to GONE, so it also stops taking layout
     * space.
     */
    public void logOut(View view) {
        sharedPrefs.edit().putBoolean(Constants.IS_LOGIN, false).commit();
        view.setVisibility(View.GONE);
    }
}
