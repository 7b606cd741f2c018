/*
 * Shows a yes-or-no dialog with a given message. Yes opens LoginActivity carrying the picture
 * position and directories, and both buttons close the dialog.
 */
package top.facey.app.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import top.facey.app.LoginActivity;
import top.facey.app.R;

public class FacebookDialog extends Dialog implements
        android.view.View.OnClickListener {

    public Activity mContext;
    public Dialog d;
    public Button yes, no;
    private TextView mTextView;
    private String mMessage;
    private int mPosition;
    private String mExternalDirectory;
    private String mDirectory;

    /**
     * Stores the values for onCreate and onClick; nothing is shown until the dialog itself is
     * shown.
     */
    public FacebookDialog(Activity a, String message, int position, String externalDirectory, String
            directory) {
        super(a);
        mContext = a;
        mMessage = message;
        mPosition = position;
        mExternalDirectory = externalDirectory;
        mDirectory = directory;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since requesting window features after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.facebook_dialog);
        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);
        mTextView = (TextView) findViewById(R.id.txt_dia);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
        mTextView.setText(mMessage);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                // Started from the activity passed in, so the new screen runs in that activity's
                // task.
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.putExtra("position", mPosition);
                intent.putExtra("externalDirectory", mExternalDirectory);
                intent.putExtra("directory", mDirectory);
                intent.putExtra("fromActivity", "shareActivity");
                intent.putExtra("fromActivity", "editActivity");
                mContext.startActivity(intent);
                break;
            case R.id.btn_no:
                dismiss();
                break;
            default:
                break;
        }
        // Runs after either button, so the dialog closes in both cases.
        dismiss();
    }
}
