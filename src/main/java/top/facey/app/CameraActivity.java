package top.facey.app;

import android.app.Activity;

// TODO
public class CameraActivity extends Activity {
}
