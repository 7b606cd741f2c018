/*
 * Captures the extras it was opened with in onCreate, checks the form in signUp and sends it from
 * RegisterAsyncTask off the main thread. Only a 201 answer whose JSON has error false counts as
 * success; it stores the login flag and the returned API key, then opens PhotoShareActivity when
 * fromActivity is "shareActivity" and EditImageActivity otherwise, handing on the position and
 * both directories. Every failure shows its text in the error view instead, with the loading
 * overlay hidden again.
 */
package top.facey.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import top.facey.app.configurations.Constants;
import top.facey.app.configurations.HttpHelper;

/**
 * Signs a new user up with name, e-mail and password, and then goes on as LoginActivity does
 * after a login, with the item position and the directory it was opened with.
 */
public class RegistrationActivity extends Activity {

    private SharedPreferences mSharedPrefs;
    private int mPosition;
    private String mExternalDirectory;
    private String mDirectory;
    private String mFromActivity;
    private EditText mNameField;
    private EditText mEmailField;
    private EditText mPasswordField;
    private TextView mErrorMsg;
    private FrameLayout mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPosition = getIntent().getIntExtra("position", 0);
        mExternalDirectory = getIntent().getStringExtra("externalDirectory");
        mDirectory = getIntent().getStringExtra("directory");
        mFromActivity = getIntent().getStringExtra("fromActivity");

        setContentView(R.layout.activity_registration);
        mNameField = (EditText) findViewById(R.id.editTextName);
        mEmailField = (EditText) findViewById(R.id.editTextEmail);
        mPasswordField = (EditText) findViewById(R.id.editTextPassword);
        mErrorMsg = (TextView) findViewById(R.id.errorMsg);
        mLoadingView = (FrameLayout) findViewById(R.id.loadingView);
    }

    private void setError(String error) {
        mErrorMsg.setText(error);
        mErrorMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the trimmed fields in the order name, e-mail, password and reports only the first
     * empty one; the password is trimmed too, so spaces around it are not sent. Nothing is sent
     * unless all three are filled.
     */
    public void signUp(View view) {
        // Hides the previous error so a valid submit does not keep showing it while the request
        // runs.
        mErrorMsg.setVisibility(View.GONE);
        String name = mNameField.getText().toString().trim();
        String email = mEmailField.getText().toString().trim();
        String password = mPasswordField.getText().toString().trim();

        if (name.isEmpty()) {
            setError("You must provide a name");
        } else if (email.isEmpty()) {
            setError("You must provide an email");
        } else if (password.isEmpty()) {
            setError("You must provide a password");
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("name", name);
            params.put("email", email);
            params.put("password", password);
            new RegisterAsyncTask().execute(params);
        }
    }

    class RegisterAsyncTask extends AsyncTask<HashMap<String, String>, Void, TreeMap<Integer, String>> {

        @Override
        protected void onPreExecute() {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected TreeMap<Integer, String> doInBackground(HashMap<String, String>... params) {
            final HttpPost httppost = new HttpPost(Constants.API_URL + "/register");
            final List<NameValuePair> nameValuePairs = new ArrayList<>();
            // Each entry of the map becomes a form field, whatever keys it holds; only the first
            // map passed to execute is used.
            for (Map.Entry<String, String> entry : params[0].entrySet()) {
                nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, Consts.UTF_8));
            return HttpHelper.execute(httppost);
        }

        /**
         * Runs on the main thread, so it can touch the views; the overlay is hidden first so it
         * goes away on every path.
         */
        @Override
        protected void onPostExecute(TreeMap<Integer, String> response) {
            mLoadingView.setVisibility(View.GONE);
            try {
                // An empty map means no answer arrived; any status but 201 is a failure here even
                // if its body carries a message, so the generic text is shown.
                if (response.isEmpty() || response.firstKey() != 201) {
                    setError("Server error. Please, try again.");
                    return;
                }
                JSONObject json = new JSONObject(response.firstEntry().getValue());
                // A body without the error or message field throws JSONException, which lands in
                // the generic server error below.
                if (json.getBoolean("error")) {
                    setError(json.getString("message"));
                    return;
                }
                Intent i;
                if ("shareActivity".equals(mFromActivity)) {
                    i = new Intent(RegistrationActivity.this, PhotoShareActivity.class);
                } else {
                    i = new Intent(RegistrationActivity.this, EditImageActivity.class);
                }
                i.putExtra("position", mPosition);
                i.putExtra("externalDirectory", mExternalDirectory);
                i.putExtra("directory", mDirectory);
                // Written with commit, which finishes before startActivity, so PhotoShareActivity
                // reading AUTH_TOKEN in its onCreate finds the new key; a missing apiKey throws
                // before commit, so nothing is stored.
                mSharedPrefs.edit().putBoolean(Constants.IS_LOGIN, true)
                        .putString(Constants.AUTH_TOKEN, json.getString("apiKey")).commit();
                startActivity(i);
            } catch (JSONException e) {
                setError("Server error. Please, try again.");
            }
        }
    }
}
