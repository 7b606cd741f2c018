package top.facey.app;

import android.app.Activity;

// TODO
public class RegistrationActivity extends Activity {
}
