/*
 * Robolectric tests that start SettingsActivity against the app's default shared preferences and
 * check how it shows, stores and locks its settings. Each test builds a fresh activity through
 * start(), so any preference a test seeds must be written before that call to be seen. The tests
 * cover the default labels and the values written by the bars and check boxes, and stored values
 * read back into the views. They also cover the face-detection flag locking both bars, the log-out
 * button tied to the login flag, and the rate button showing a toast when nothing can open it.
 */
package top.facey.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import top.facey.app.configurations.Constants;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // This is the preference file the activity's clicks and bars are checked against, so the
        // test can seed values before start() and read them back afterwards.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private SettingsActivity start() {
        // setup() runs create, start, post-create, resume and visible, so the views exist and
        // their listeners are attached before any findViewById.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void showsDefaultsAndStoresBarsAndFlags() {
        SettingsActivity activity = start();
        // With nothing stored the labels show the defaults: 5 photos and 1 face.
        assertEquals("Max 5 photos per series", ((TextView) activity.findViewById(R.id.maxPhotosTextView)).getText().toString());
        assertEquals("Min 1 faces will be detected", ((TextView) activity.findViewById(R.id.minFacesTextView)).getText().toString());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.versionTextView)).getText().toString());
        // IS_LOGIN is unset here, so the log-out button starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.logoutButton).getVisibility());

        SeekBar photos = activity.findViewById(R.id.maxPhotosSeekBar);
        // setProgress does not call onStopTrackingTouch, so the test calls the listener by hand,
        // and that is where the value is written. Progress 0 is stored as 1 while 4 stays 4, so
        // the stored count has a floor of 1 rather than an offset of one.
        photos.setProgress(0);
        shadowOf(photos).getOnSeekBarChangeListener().onStopTrackingTouch(photos);
        assertEquals(1, prefs.getInt(Constants.MAX_PHOTOS_TEXT, -1));
        photos.setProgress(4);
        shadowOf(photos).getOnSeekBarChangeListener().onStopTrackingTouch(photos);
        assertEquals(4, prefs.getInt(Constants.MAX_PHOTOS_TEXT, -1));

        SeekBar faces = activity.findViewById(R.id.minFacesSeekBar);
        faces.setProgress(0);
        // Reading back 1 after setting 0 shows that the face bar's own progress is held at 1 or
        // more, not only a stored value.
        assertEquals(1, faces.getProgress());

        CheckBox vibro = activity.findViewById(R.id.vibro);
        assertTrue(vibro.isChecked());
        // Each click writes the flag at once, before Save is pressed, and a second click writes it
        // back. The fallback passed to getBoolean is the opposite of the expected value, so a
        // missing key fails the check.
        vibro.performClick();
        assertFalse(prefs.getBoolean(Constants.VIBRO, true));
        vibro.performClick();
        assertTrue(prefs.getBoolean(Constants.VIBRO, false));
        // Sound also starts on, so one click stores false.
        activity.findViewById(R.id.sound).performClick();
        assertFalse(prefs.getBoolean(Constants.SOUND, true));

        // Save leads on to CameraActivity.
        activity.findViewById(R.id.buttonSave).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedValuesShownAndFaceDetectionOffLocksBars() {
        prefs.edit().putInt(Constants.MAX_PHOTOS_TEXT, 8).putInt(Constants.MIN_FACES_TEXT, 3)
                .putInt(Constants.MAX_FACES_DETECTED, 4).commit();
        SettingsActivity activity = start();
        assertEquals("Max 8 photos per series", ((TextView) activity.findViewById(R.id.maxPhotosTextView)).getText().toString());
        // The face bar's maximum comes from MAX_FACES_DETECTED (4 here), not from the stored
        // minimum of 3.
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.minFacesSeekBar)).getMax());

        prefs.edit().putBoolean(Constants.FACE_DETECTION, false).commit();
        // A new activity is started so that the changed flag is read while it is being created.
        activity = start();
        assertFalse(activity.findViewById(R.id.minFacesSeekBar).isEnabled());
        assertFalse(activity.findViewById(R.id.maxPhotosSeekBar).isEnabled());
        // With face detection off the label drops to 1 photo, while the stored 8 is not
        // overwritten.
        assertEquals("Max 1 photos per series", ((TextView) activity.findViewById(R.id.maxPhotosTextView)).getText().toString());
        assertEquals(8, prefs.getInt(Constants.MAX_PHOTOS_TEXT, -1));
    }

    @Test
    public void logOutClearsFlagAndHidesButton() {
        // A stored login makes the button visible; clicking it both clears the flag and hides the
        // button in the same activity.
        prefs.edit().putBoolean(Constants.IS_LOGIN, true).commit();
        SettingsActivity activity = start();
        View logout = activity.findViewById(R.id.logoutButton);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        assertFalse(prefs.getBoolean(Constants.IS_LOGIN, true));
        assertEquals(View.GONE, logout.getVisibility());
    }

    @Test
    public void rateAppFallsBackToWebThenToast() {
        SettingsActivity activity = start();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // Nothing is registered yet, so the click ends in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.rateApp).performClick();
        assertEquals("Could not open Android market, please install the market app.", ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=top.facey.app"));
        // Only the web page URL is made resolvable, so the next started intent must carry exactly
        // that URI.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        activity.findViewById(R.id.rateApp).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
