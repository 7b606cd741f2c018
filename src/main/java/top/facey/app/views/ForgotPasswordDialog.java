/*
 * Collects an e-mail address and posts it as a UTF-8 form field to the backend's /forgot path on a
 * background AsyncTask. The send button checks the trimmed field first, so an empty entry only
 * marks the field and sends nothing. When the task finishes, a long toast shows the reply's JSON
 * message, or a fixed server error text when there is no reply or it cannot be parsed. Only a
 * reply whose error flag is false closes the dialog, so a failed attempt leaves it open for
 * another try.
 */
package top.facey.app.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.TreeMap;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import top.facey.app.R;
import top.facey.app.configurations.Constants;
import top.facey.app.configurations.HttpHelper;

/**
 * Asks for the account's e-mail and sends it to the backend's password reset call; the answer's
 * message is shown as a toast, and the dialog closes once the reset is sent.
 */
public class ForgotPasswordDialog extends Dialog implements
        android.view.View.OnClickListener {

    public Activity mContext;
    public Button send, cancel;
    private TextView mTextView;
    private EditText mEmailField;
    /**
     * Text for the heading view; it is applied only in onCreate, so it has to be given to the
     * constructor.
     */
    private String mMessage;

    public ForgotPasswordDialog(Activity a, String message) {
        super(a);
        mContext = a;
        mMessage = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView adds content, otherwise
        // the window rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.forgot_password_dialog);
        send = (Button) findViewById(R.id.btn_send);
        cancel = (Button) findViewById(R.id.btn_cancel);
        mTextView = (TextView) findViewById(R.id.txt_dia);
        mEmailField = (EditText) findViewById(R.id.editTextEmail);
        send.setOnClickListener(this);
        cancel.setOnClickListener(this);
        mTextView.setText(mMessage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send:
                String email = mEmailField.getText().toString().trim();
                if (email.isEmpty()) {
                    mEmailField.setError("You must provide an email");
                } else {
                    // A new task is created on every tap because an AsyncTask instance can run
                    // only once; repeated taps start separate requests.
                    new ResetAsyncTask().execute(email);
                }
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    class ResetAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Returns the answer's body, or null when no answer arrived.
         */
        @Override
        protected String doInBackground(String... email) {
            final HttpPost httppost = new HttpPost(Constants.API_URL + "/forgot");
            httppost.setEntity(new UrlEncodedFormEntity(Collections.<NameValuePair>singletonList(
                    new BasicNameValuePair("email", email[0])), Consts.UTF_8));
            TreeMap<Integer, String> response = HttpHelper.execute(httppost);
            // When the map holds several entries, firstEntry takes the one with the lowest key; an
            // empty map becomes null, which onPostExecute turns into the server error text.
            return response.isEmpty() ? null : response.firstEntry().getValue();
        }

        @Override
        protected void onPostExecute(String body) {
            String message = "Server error. Please, try again.";
            boolean sent = false;
            if (body != null) {
                try {
                    // If "message" is missing, the exception keeps the default text. If only
                    // "error" is missing, the server's message is already shown, but sent stays
                    // false and the dialog stays open.
                    JSONObject json = new JSONObject(body);
                    message = json.getString("message");
                    sent = !json.getBoolean("error");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            if (sent) {
                dismiss();
            }
        }
    }
}
