package top.facey.app.views;

import android.app.Activity;
import android.app.Dialog;

// TODO(issue 6)
public class ForgotPasswordDialog extends Dialog {
    public ForgotPasswordDialog(Activity a, String message) {
        super(a);
    }
}
