/*
 * Resolves the picture once in onCreate from the folder listing and the tapped position, shows a
 * downsampled copy, and uploads the full file on request. The token is read only in onCreate, so a
 * login made after the screen was created reaches it only when the screen is created again. The
 * upload task shows the loading overlay before the request, posts off the main thread, and then
 * hides the overlay and shows a toast.
 */
package top.facey.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.json.JSONException;
import org.json.JSONObject;

import top.facey.app.configurations.Constants;
import top.facey.app.configurations.HttpHelper;
import top.facey.app.configurations.Utils;

/**
 * Shows the picture at the given position of a folder and uploads it to the backend with the
 * stored API key; the answer's message is shown as a toast.
 */
public class PhotoShareActivity extends Activity {

    private File mFile;
    private String mToken;
    private FrameLayout mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mToken = sharedPrefs.getString(Constants.AUTH_TOKEN, "");
        int position = getIntent().getIntExtra("position", 0);
        String externalDirectory = getIntent().getStringExtra("externalDirectory");
        String directory = getIntent().getStringExtra("directory");
        // Position indexes the newest-first list that Utils builds, so it matches the tapped
        // picture only if the folder has not changed since the caller listed it; a position past
        // the end throws.
        mFile = new Utils(this).getFiles(externalDirectory, directory).get(position);

        setContentView(R.layout.activity_photo_share);
        mLoadingView = (FrameLayout) findViewById(R.id.loadingView);
        BitmapFactory.Options resample = new BitmapFactory.Options();
        // Decodes at a quarter of each side, a sixteenth of the pixels, so a 4000x3000 photo shows
        // as 1000x750; the upload still sends the full file.
        resample.inSampleSize = 4;
        ((ImageView) findViewById(R.id.photoView))
                .setImageBitmap(BitmapFactory.decodeFile(mFile.getAbsolutePath(), resample));
    }

    public void sharePhoto(View view) {
        new UploadAsyncTask().execute(mFile);
    }

    class UploadAsyncTask extends AsyncTask<File, Void, String> {

        @Override
        protected void onPreExecute() {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        /**
         * Returns the answer's body, or null when no answer arrived.
         */
        @Override
        protected String doInBackground(File... files) {
            final HttpPost httppost = new HttpPost(Constants.API_URL + "/upload");
            httppost.setHeader("Authorization", mToken);
            httppost.setEntity(new FileEntity(files[0], ContentType.DEFAULT_BINARY));
            TreeMap<Integer, String> response = HttpHelper.execute(httppost);
            // The status code is ignored: the body of any answer is returned, error statuses
            // included, and onPostExecute reads its message.
            return response.isEmpty() ? null : response.firstEntry().getValue();
        }

        @Override
        protected void onPostExecute(String body) {
            mLoadingView.setVisibility(View.GONE);
            // Kept when no answer came or the body is not JSON with a message field.
            String message = "Server error. Please, try again.";
            if (body != null) {
                try {
                    // Refusals (401) carry their reason as the message too
                    message = new JSONObject(body).getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Toast.makeText(PhotoShareActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }
}
