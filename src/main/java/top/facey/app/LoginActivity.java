/*
 * Signs the user in to the app's backend by email and password, or through Facebook or Google. A
 * social sign-in first POSTs the account's email and name with the fixed password "social" to
 * /register; if the server answers that the email already exists, RegisterAsyncTask falls back to
 * a /login POST built from the email field. Both tasks send the form on a background thread and
 * hand back a TreeMap holding at most one status-to-body entry. On success they store the login
 * flag and the apiKey in default SharedPreferences, then open PhotoShareActivity or
 * EditImageActivity, passing on the extras this screen was started with.
 */
package top.facey.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import top.facey.app.configurations.Constants;
import top.facey.app.configurations.HttpHelper;
import top.facey.app.views.ForgotPasswordDialog;

public class LoginActivity extends FragmentActivity {

    /**
     * Default SharedPreferences where a successful register or login writes Constants.IS_LOGIN and
     * Constants.AUTH_TOKEN.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * Receives Facebook login results; onActivityResult forwards every request code other than
     * RC_SIGN_IN to it.
     */
    private CallbackManager callbackManager;
    /**
     * Read from the launch intent, default 0, and only passed on unchanged to the next activity,
     * together with the two directory strings below.
     */
    private int mPosition;
    private String mExternalDirectory;
    private String mDirectory;
    /**
     * Set only by the Facebook and Google success paths, not by signIn, and read by
     * RegisterAsyncTask when it retries as a login.
     */
    private String email;
    /**
     * Assigned only in the Facebook path; the Google path uses a local variable of the same name.
     */
    private String name;
    private EditText emailField;
    private EditText passwordField;
    private TextView errorMsg;
    private FrameLayout loadingView;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code that lets onActivityResult tell the Google sign-in result apart from
     * Facebook's.
     */
    private static final int RC_SIGN_IN = 19808;
    /**
     * The value "shareActivity" sends a successful login to PhotoShareActivity; any other value
     * leads to EditImageActivity.
     */
    private String fromActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before the CallbackManager and LoginManager below are
        // used.
        FacebookSdk.sdkInitialize(getApplicationContext());

        this.mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        callbackManager = CallbackManager.Factory.create();
        // Email and profile are requested so that getEmail and getDisplayName in
        // handleSignInResult carry the values sent to /register.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .build();
        // enableAutoManage ties the client's connection to this activity's lifecycle. The listener
        // field it receives is assigned by a field initializer, which runs before onCreate, so it
        // is already set here.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this , onConnectionFailedListener)
                .addApi(Auth.GOOGLE_SIGN_IN_API , gso)
                .build();

        mPosition = getIntent().getIntExtra("position", 0);
        mExternalDirectory = getIntent().getStringExtra("externalDirectory");
        mDirectory = getIntent().getStringExtra("directory");

        fromActivity = getIntent().getStringExtra("fromActivity");

        // The callback is registered before any login can start. Its methods reach errorMsg, which
        // is only assigned further down, after setContentView; a Facebook login can begin only
        // from the button wired there.
        LoginManager.getInstance().registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Clears any error left over from an earlier attempt.
                        errorMsg.setVisibility(View.GONE);
                        Log.d("Success", "Login");

                        // The me request runs only at executeAsync below. Its fields parameter
                        // must include email and name, or getString throws and the user sees the
                        // error message instead.
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {

                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        Log.v("LoginActivity", response.toString());

                                        try {
                                            // Stored in the field so that the "email already
                                            // existed" retry in RegisterAsyncTask can log in with
                                            // it.
                                            email = object.getString("email");
                                            name = object.getString("name");

                                            Log.d("INFO", "Email:" + email);
                                            Log.d("INFO", "Name:" + name);

                                            // Same three form fields as the Google path, so one
                                            // register task serves both providers.
                                            HashMap<String, String> params = new HashMap<>();
                                            params.put("email", email);
                                            params.put("name", name);
                                            params.put("password", "social");
                                            new RegisterAsyncTask(Constants.API_URL + "/register").execute(params);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            setError("Something goes wrong. Please, try another way to log in.");
                                        }

                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email,gender,birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // A cancel shows only a toast and leaves errorMsg unchanged.
                        Toast.makeText(LoginActivity.this, "Login Cancel", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        setError("Something goes wrong. Please, try another way to log in.");
                        Toast.makeText(LoginActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

        setContentView(R.layout.activity_login);
        emailField = (EditText)findViewById(R.id.editTextEmail);
        passwordField = (EditText)findViewById(R.id.editTextPassword);
        errorMsg = (TextView)findViewById(R.id.errorMsg);
        loadingView = (FrameLayout)findViewById(R.id.loadingView);
        final ImageButton fbLoginButton = (ImageButton)findViewById(R.id.fbLoginButton);
        fbLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "email" permission is what lets the Graph response carry the email field
                // read in onCompleted.
                LoginManager.getInstance().logInWithReadPermissions(
                        LoginActivity.this,
                        Arrays.asList("public_profile", "user_friends", "email"));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A Google result is unpacked and handled here. Facebook's CallbackManager is not called
        // for this code.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d("DEBUG", "Status code:" + result.getStatus().getStatusCode());
            Log.d("DEBUG", "Status message:" + result.getStatus().getStatusMessage());
            handleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Passed to enableAutoManage in onCreate; a failed connection to the sign-in API arrives here.
     */
    GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        }
    };

    /**
     * Runs on the Google result from onActivityResult. Success feeds the same /register flow as
     * Facebook; failure only shows an error and starts no request.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("DEBUG", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            errorMsg.setVisibility(View.GONE);
            GoogleSignInAccount acct = result.getSignInAccount();
            // These locals shadow the fields; only the email field is copied back below.
            String email = acct.getEmail();
            String name = acct.getDisplayName();
            // Kept for the login retry when the account already exists
            this.email = email;
            Log.d("INFO", "Email:" + email);
            Log.d("INFO", "Name:" + name);

            HashMap<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("name", name);
            params.put("password", "social");
            new RegisterAsyncTask(Constants.API_URL + "/register").execute(params);
        } else {
            setError("Something went wrong. Please, try another way to log in.");
            Log.d("DEBUG", "handleSignInResult:" + result.toString());
        }
    }

    /**
     * Forwards the same four extras that a successful login passes on, so RegistrationActivity can
     * continue to the same screen. This activity stays on the back stack.
     */
    public void goToSignUp(View view) {
        Intent i = new Intent(this, RegistrationActivity.class);
        i.putExtra("position", mPosition);
        i.putExtra("externalDirectory", mExternalDirectory);
        i.putExtra("directory", mDirectory);
        i.putExtra("fromActivity", fromActivity);
        startActivity(i);
    }

    /**
     * Shows the message in the inline error view; each new attempt hides it again first.
     */
    private void setError(String error) {
        errorMsg.setText(error);
        errorMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Both inputs are trimmed and checked in order, so when both are empty only the email message
     * appears. Unlike the social paths, the email is kept in a local variable, and the request
     * carries just email and password.
     */
    public void signIn(View view) {
        errorMsg.setVisibility(View.GONE);
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        if (email.isEmpty()) {
            setError("You must provide an email");
        } else if(password.isEmpty()) {
            setError("You must provide a password");
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("password", password);
            new LoginAsyncTask(Constants.API_URL + "/login").execute(params);
        }
    }

    /**
     * Posts the social account to /register. The result maps the HTTP status to the response body;
     * at most one entry is ever put.
     */
    class RegisterAsyncTask extends AsyncTask<HashMap<String, String>, TreeMap, TreeMap> {
        private String url;

        public RegisterAsyncTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading overlay stays visible on success while the next activity starts;
            // onPostExecute hides it only on failure paths.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected TreeMap doInBackground(HashMap<String, String>... params) {
            // Stays empty unless a full response is read, so an IOException from execute or from
            // reading the body yields an empty map.
            TreeMap<Integer, String> responseMap = new TreeMap<>();
            final HttpClientBuilder httpClientBuilder = HttpHelper.getHttpClientBuilder();
            final HttpClient httpClient = httpClientBuilder.build();
            final HttpPost httppost = new HttpPost(this.url);

            try {
                final List<NameValuePair> nameValuePairs = new ArrayList<>();
                // Only params[0] is read. Each entry becomes one form field, for example {email,
                // name, password} becomes three fields; HashMap order is unspecified, so field
                // order in the body can vary.
                for (Map.Entry<String, String> entry : params[0].entrySet()) {
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                // Encodes the fields as UTF-8, so non-ASCII names reach the server intact.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, Consts.UTF_8));
                final CloseableHttpResponse response = (CloseableHttpResponse) httpClient.execute(httppost);
                final int code = response.getStatusLine().getStatusCode();
                // Reads the whole body as a string so the connection can be closed in finally
                // before onPostExecute parses it.
                final String body = EntityUtils.toString(response.getEntity());
                responseMap.put(code, body);
            } catch (IOException ex) {
            } finally {
                // Runs on both success and IOException, closing the client built for this single
                // request.
                HttpClientUtils.closeQuietly(httpClient);
            }
            return  responseMap;
        }

        @Override
        protected void onPostExecute(TreeMap response) {
            // No entry means the request failed before a response arrived
            if (response.isEmpty()) {
                loadingView.setVisibility(View.GONE);
                setError("Server error. Please, try again.");
                return;
            }
            // firstEntry is the only entry, so this is the status and body of the one response.
            int status = (int) response.firstEntry().getKey();
            String body = (String) response.firstEntry().getValue();

            // Registration counts only with status 201; any other status, 200 included, reaches
            // the generic server error branch.
            if (status == 201) {
                try {
                    JSONObject json = new JSONObject(body);
                    // A body without "error" or "message" throws JSONException and ends in the
                    // catch below with the generic server error.
                    boolean error = json.getBoolean("error");
                    String message = json.getString("message");
                    if (!error) {
                        Intent i;
                        // Chooses the next screen from the extra that came with the launch intent.
                        if (fromActivity.equals("shareActivity")) {
                            i = new Intent(LoginActivity.this, PhotoShareActivity.class);
                        } else {
                            i = new Intent(LoginActivity.this, EditImageActivity.class);
                        }
                        i.putExtra("position", mPosition);
                        i.putExtra("externalDirectory", mExternalDirectory);
                        i.putExtra("directory", mDirectory);
                        // Each commit writes synchronously, so the flag and the apiKey token are
                        // stored before the next activity starts.
                        mSharedPrefs.edit().putBoolean(Constants.IS_LOGIN, true).commit();
                        mSharedPrefs.edit().putString(Constants.AUTH_TOKEN, json.getString("apiKey")).commit();
                        startActivity(i);
                    } else if (message.contains("email already existed")) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("email", email);
                        params.put("password", "social");
                        new LoginAsyncTask(Constants.API_URL + "/login").execute(params);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        setError(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadingView.setVisibility(View.GONE);
                    setError("Server error. Please, try again.");
                }
            } else {
                loadingView.setVisibility(View.GONE);
                setError("Server error. Please, try again.");
                Log.d("DEBUG", "Status: " + status);
                Log.d("DEBUG", "Body: " + body);
            }
        }
    }

    /**
     * Sends the same form POST as RegisterAsyncTask, to /login. It differs in expecting status
     * 200, logging connection errors, and reading "message" only when "error" is true.
     */
    class LoginAsyncTask extends AsyncTask<HashMap<String, String>, TreeMap, TreeMap> {
        private String url;

        public LoginAsyncTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown again here for the retry path; for a manual sign-in this is the first time it
            // appears.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected TreeMap doInBackground(HashMap<String, String>... params) {
            TreeMap<Integer, String> responseMap = new TreeMap<>();
            final HttpClientBuilder httpClientBuilder = HttpHelper.getHttpClientBuilder();
            final HttpClient httpClient = httpClientBuilder.build();
            final HttpPost httppost = new HttpPost(this.url);

            try {
                final List<NameValuePair> nameValuePairs = new ArrayList<>();
                for (Map.Entry<String, String> entry : params[0].entrySet()) {
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, Consts.UTF_8));
                final CloseableHttpResponse response = (CloseableHttpResponse) httpClient.execute(httppost);
                final int code = response.getStatusLine().getStatusCode();
                final String body = EntityUtils.toString(response.getEntity());
                responseMap.put(code, body);
            } catch (IOException ex) {
                // Only logged; the map stays empty and onPostExecute reports the server error.
                Log.e("ERROR", "Connection error: " + ex.getMessage());
            } finally {
                HttpClientUtils.closeQuietly(httpClient);
            }
            return  responseMap;
        }

        @Override
        protected void onPostExecute(TreeMap response) {
            // No entry means the request failed before a response arrived
            if (response.isEmpty()) {
                loadingView.setVisibility(View.GONE);
                setError("Server error. Please, try again.");
                return;
            }
            int status = (int) response.firstEntry().getKey();
            String body = (String) response.firstEntry().getValue();

            // A successful login must return 200, unlike registration's 201.
            if (status == 200) {
                try {
                    JSONObject json = new JSONObject(body);
                    boolean error = json.getBoolean("error");
                    if (!error) {
                        Intent i;
                        if (fromActivity.equals("shareActivity")) {
                            i = new Intent(LoginActivity.this, PhotoShareActivity.class);
                        } else {
                            i = new Intent(LoginActivity.this, EditImageActivity.class);
                        }
                        i.putExtra("position", mPosition);
                        i.putExtra("externalDirectory", mExternalDirectory);
                        i.putExtra("directory", mDirectory);
                        // Same storing order as registration: flag first, then the token, each
                        // committed before startActivity.
                        mSharedPrefs.edit().putBoolean(Constants.IS_LOGIN, true).commit();
                        mSharedPrefs.edit().putString(Constants.AUTH_TOKEN, json.getString("apiKey")).commit();
                        startActivity(i);
                    } else {
                        // "message" is read only here, so a successful body need not contain it.
                        String message = json.getString("message");
                        loadingView.setVisibility(View.GONE);
                        setError(message);
                        Log.d("DEBUG", "Status: " + status);
                        Log.d("DEBUG", "Body: " + body);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("DEBUG", "Status: " + status);
                    Log.d("DEBUG", "Body: " + body);
                    loadingView.setVisibility(View.GONE);
                    setError("Server error. Please, try again.");
                }
            } else {
                loadingView.setVisibility(View.GONE);
                setError("Server error. Please, try again.");
                Log.d("DEBUG", "Status: " + status);
                Log.d("DEBUG", "Body: " + body);
            }
        }
    }

    /**
     * Opens the dialog with a prompt title; this method does not handle any result from it.
     */
    public void forgotPassword(View view) {
        new ForgotPasswordDialog(this, "Provide Your email").show();
    }

    /**
     * The View parameter fits a click handler. The account chooser's result returns through
     * onActivityResult under RC_SIGN_IN and on to handleSignInResult.
     */
    public void googleSignIn(View view) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(this.mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
