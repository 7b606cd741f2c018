/*
 * Drives the login, registration, share and forgot-password screens under Robolectric against one
 * in-process backend. The backend is started once for the whole class, so accounts made in one
 * test remain for the others, and each test registers its own e-mail. Screens start with fixed
 * extras and buttons are clicked. The main looper is then idled so each background request has
 * answered before the assertions read the error label, the latest toast, the next started intent
 * or the stored login preferences. The last test stops the backend to check every screen's
 * fallback message, then starts it again on the same port.
 */
package top.facey.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import top.facey.app.configurations.Constants;
import top.facey.app.views.ForgotPasswordDialog;
import top.facey.backend.BackendServer;

/**
 * The account flows against the backend replacement: e-mail sign-in, Facebook and Google login,
 * sign-up, forgotten password, photo upload, and what each shows when no answer comes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The fixed text each screen shows when a request gets no reply, compared in
     * noAnswerShowsServerError.
     */
    private static final String SERVER_ERROR = "Server error. Please, try again.";
    private static BackendServer backend;
    private SharedPreferences prefs;

    @BeforeClass
    public static void startBackend() throws IOException {
        // The port is later read back from the text after the URL's last colon, so a restart can
        // reuse the address Constants already holds.
        backend = BackendServer.start(0);
        // Read once, when Constants is first used
        System.setProperty("api.url", backend.getUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() {
        // doInBackground runs in place; idling the main looper then runs onPostExecute
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screens keep the login flag and the token in the app's default preferences, so those
        // are what the assertions read.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static <T extends Activity> T start(Class<T> type, String from) {
        // Every screen starts with the same position and folders, so assertWentOn can check they
        // were passed on unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("position", 2)
                .putExtra("externalDirectory", "Pictures").putExtra("directory", Constants.FOLDER_TO_SAVE)
                .putExtra("fromActivity", from);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle() {
        // Runs the main-thread work waiting in the looper, such as onPostExecute and the toasts
        // and labels it sets.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        // performClick runs the handler at once; the idle afterwards lets the answer of any
        // request it started reach the views.
        view.performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity) {
        TextView view = activity.findViewById(R.id.errorMsg);
        // Returns null while the label is hidden, so an assertion can tell no error apart from an
        // error with empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Asserts that activity went on to next with the extras it had, logged in; returns the token. */
    private String assertWentOn(Activity activity, Class<?> next) {
        // Taking the intent removes it from Robolectric's record, so a later call sees only
        // activities started after this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("position", 0));
        assertEquals("Pictures", intent.getStringExtra("externalDirectory"));
        assertEquals(Constants.FOLDER_TO_SAVE, intent.getStringExtra("directory"));
        assertTrue(prefs.getBoolean(Constants.IS_LOGIN, false));
        String token = prefs.getString(Constants.AUTH_TOKEN, "");
        // When no token is stored, the empty default fails this length check, so a missing token
        // is caught as well.
        assertEquals(32, token.length());
        // Clearing leaves the next step of the same test logged out; the check after the wrong
        // password depends on it.
        prefs.edit().clear().commit();
        return token;
    }

    private RegistrationActivity registration(String from, String name, String email, String password) {
        RegistrationActivity activity = start(RegistrationActivity.class, from);
        type(activity, R.id.editTextName, name);
        type(activity, R.id.editTextEmail, email);
        type(activity, R.id.editTextPassword, password);
        return activity;
    }

    private String signUp(String email, String password) {
        // Registration is entered as if from the edit screen, so a successful sign-up must go on
        // to EditImageActivity.
        RegistrationActivity activity = registration("editActivity", "Ann", email, password);
        click(activity.findViewById(R.id.buttonSignUp));
        return assertWentOn(activity, EditImageActivity.class);
    }

    @Test
    public void emailSignIn() {
        String token = signUp("ann@example.org", "secret");
        LoginActivity activity = start(LoginActivity.class, "editActivity");
        View signIn = activity.findViewById(R.id.buttonSignIn);
        click(signIn);
        assertEquals("You must provide an email", error(activity));
        // The spaces stay in the field through the later tries, so the eventual successful sign-in
        // shows that the address is trimmed before sending.
        type(activity, R.id.editTextEmail, " ann@example.org ");
        click(signIn);
        assertEquals("You must provide a password", error(activity));

        type(activity, R.id.editTextPassword, "wrong");
        click(signIn);
        assertEquals("Login failed. Incorrect credentials", error(activity));
        // The sign-up's token was cleared by assertWentOn, so any token found here could only come
        // from the failed attempt.
        assertFalse(prefs.contains(Constants.AUTH_TOKEN));

        type(activity, R.id.editTextPassword, "secret");
        click(signIn);
        // Signing in returns the same token the sign-up produced for this account.
        assertEquals(token, assertWentOn(activity, EditImageActivity.class));

        // Started from the share screen, the same login goes on to PhotoShareActivity instead.
        activity = start(LoginActivity.class, "shareActivity");
        type(activity, R.id.editTextEmail, "ann@example.org");
        type(activity, R.id.editTextPassword, "secret");
        click(activity.findViewById(R.id.buttonSignIn));
        assertEquals(token, assertWentOn(activity, PhotoShareActivity.class));

        // Sign-up and sign-in both send UTF-8: a password outside Latin-1 signs in.
        token = signUp("zoe@example.org", "пароль€1");
        activity = start(LoginActivity.class, "editActivity");
        type(activity, R.id.editTextEmail, "zoe@example.org");
        type(activity, R.id.editTextPassword, "пароль€1");
        click(activity.findViewById(R.id.buttonSignIn));
        assertEquals(token, assertWentOn(activity, EditImageActivity.class));
    }

    /** Clicks the sign-in button, then answers the sign-in screen it started. */
    private static LoginActivity social(int button, int resultCode, Intent result) {
        LoginActivity activity = start(LoginActivity.class, "editActivity");
        // There is no idle after the click, which only starts the provider's screen for a result;
        // the idle after receiveResult runs the backend call that the result triggers.
        activity.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        idle();
        return activity;
    }

    private static Intent account(String email, String name) {
        // The result carries the profile's e-mail and name as extras; a null e-mail models a
        // profile without one.
        return new Intent().putExtra("email", email).putExtra("name", name);
    }

    @Test
    public void facebookLoginRegistersThenLogsIn() {
        Intent account = account("fay@example.org", "Fay");
        String token = assertWentOn(social(R.id.fbLoginButton, Activity.RESULT_OK, account), EditImageActivity.class);
        // The second login with the same profile finds the account the first one created and
        // returns its token.
        assertEquals(token, assertWentOn(social(R.id.fbLoginButton, Activity.RESULT_OK, account), EditImageActivity.class));

        social(R.id.fbLoginButton, Activity.RESULT_CANCELED, null);
        assertEquals("Login Cancel", ShadowToast.getTextOfLatestToast());
        // A profile without an e-mail cannot sign up: that is said, not dropped.
        LoginActivity noEmail = social(R.id.fbLoginButton, Activity.RESULT_OK, account(null, "Fay"));
        assertEquals("Something goes wrong. Please, try another way to log in.", error(noEmail));
    }

    @Test
    public void googleSignInRegistersThenLogsIn() {
        Intent account = account("gus@example.org", "Gus");
        String token = assertWentOn(social(R.id.buttonGoogle, Activity.RESULT_OK, account), EditImageActivity.class);
        assertEquals(token, assertWentOn(social(R.id.buttonGoogle, Activity.RESULT_OK, account), EditImageActivity.class));

        // A failed sign-in result with a status code and message; the screen shows its own generic
        // text instead of that message.
        Intent failure = new Intent().putExtra("statusCode", 7).putExtra("statusMessage", "Network error");
        LoginActivity activity = social(R.id.buttonGoogle, Activity.RESULT_CANCELED, failure);
        assertEquals("Something went wrong. Please, try another way to log in.", error(activity));
    }

    @Test
    public void signUp() {
        LoginActivity login = start(LoginActivity.class, "shareActivity");
        click(login.findViewById(R.id.buttonSignUp));
        // The sign-up button only opens registration, so that intent is built into an activity
        // here to keep the fromActivity value from the share screen.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals("shareActivity", intent.getStringExtra("fromActivity"));
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        View signUp = activity.findViewById(R.id.buttonSignUp);
        click(signUp);
        // Each click fills one more field, which shows the checks run name, then e-mail, then
        // password, and that each missing field stops the request.
        assertEquals("You must provide a name", error(activity));
        type(activity, R.id.editTextName, "Sue");
        click(signUp);
        assertEquals("You must provide an email", error(activity));
        type(activity, R.id.editTextEmail, "sue@example.org");
        click(signUp);
        assertEquals("You must provide a password", error(activity));
        type(activity, R.id.editTextPassword, "pw");
        click(signUp);
        assertWentOn(activity, PhotoShareActivity.class);

        // The e-mail from above is reused with another password to reach the duplicate-account
        // answer.
        activity = registration("editActivity", "Sue", "sue@example.org", "other");
        click(activity.findViewById(R.id.buttonSignUp));
        assertEquals("Sorry, this email already existed", error(activity));
        // A rejected sign-up starts no next screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static ForgotPasswordDialog forgotDialog() {
        click(start(LoginActivity.class, "editActivity").findViewById(R.id.buttonForgot));
        // The dialog belongs to no activity view, so Robolectric's record of the latest shown
        // dialog hands it back.
        return (ForgotPasswordDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void forgottenPassword() {
        signUp("dan@example.org", "pw");
        ForgotPasswordDialog dialog = forgotDialog();
        assertEquals("Provide Your email", ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString());
        EditText email = dialog.findViewById(R.id.editTextEmail);
        View send = dialog.findViewById(R.id.btn_send);
        click(send);
        assertEquals("You must provide an email", email.getError().toString());
        // No toast at all means the empty field never reached the backend.
        assertNull(ShadowToast.getTextOfLatestToast());

        email.setText("nobody@example.org");
        click(send);
        assertEquals("Sorry, no account with this email", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after an unknown address, so the next try reuses the same
        // instance.
        assertTrue(dialog.isShowing());
        email.setText("dan@example.org");
        click(send);
        assertEquals("Password reset instructions sent to dan@example.org", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        dialog = forgotDialog();
        click(dialog.findViewById(R.id.btn_cancel));
        assertFalse(dialog.isShowing());
    }

    /** Writes a red picture into Pictures/Share and opens the share screen on it. */
    private static PhotoShareActivity share(File photo) throws IOException {
        // Creates Pictures/Share under Robolectric's external storage when it does not exist yet.
        photo.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so the view's first pixel can be compared with Color.RED exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoShareActivity.class)
                .putExtra("position", 0).putExtra("externalDirectory", Environment.DIRECTORY_PICTURES)
                .putExtra("directory", "Share");
        return Robolectric.buildActivity(PhotoShareActivity.class, intent).setup().get();
    }

    private static File photoFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Share/p.png");
    }

    @Test
    public void photoUploadWithStoredToken() throws IOException {
        prefs.edit().putString(Constants.AUTH_TOKEN, signUp("pat@example.org", "pw")).commit();
        File photo = photoFile();
        PhotoShareActivity activity = share(photo);
        ImageView view = activity.findViewById(R.id.photoView);
        assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));
        click(activity.findViewById(R.id.buttonShare));
        // The expected size is taken from the written file, so the message must report exactly the
        // bytes on disk.
        assertEquals("Photo uploaded (" + photo.length() + " bytes)", ShadowToast.getTextOfLatestToast());

        // A token the backend never issued must be refused with its access message.
        prefs.edit().putString(Constants.AUTH_TOKEN, "unknown").commit();
        click(share(photo).findViewById(R.id.buttonShare));
        assertEquals("Access denied. Invalid API key", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noAnswerShowsServerError() throws IOException {
        // All screens and the dialog are built while the backend still runs, so after it stops
        // only their requests are made.
        LoginActivity login = start(LoginActivity.class, "editActivity");
        type(login, R.id.editTextEmail, "ann@example.org");
        type(login, R.id.editTextPassword, "secret");
        RegistrationActivity registration = registration("editActivity", "Ann", "new@example.org", "pw");
        PhotoShareActivity share = share(photoFile());
        ForgotPasswordDialog dialog = forgotDialog();
        ((EditText) dialog.findViewById(R.id.editTextEmail)).setText("ann@example.org");
        String url = backend.getUrl();
        backend.stop();
        try {
            click(login.findViewById(R.id.buttonSignIn));
            assertEquals(SERVER_ERROR, error(login));
            assertEquals(SERVER_ERROR, error(social(R.id.fbLoginButton, Activity.RESULT_OK, account("fay@example.org", "Fay"))));
            click(registration.findViewById(R.id.buttonSignUp));
            assertEquals(SERVER_ERROR, error(registration));
            click(share.findViewById(R.id.buttonShare));
            assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
            // The share screen has just shown the same text, so the toast record is cleared to
            // prove that the dialog shows its own.
            ShadowToast.reset();
            click(dialog.findViewById(R.id.btn_send));
            assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarting on the old port keeps the api.url that Constants has already read
            // pointing at a live server for the tests that follow.
            backend = BackendServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        }
    }
}
