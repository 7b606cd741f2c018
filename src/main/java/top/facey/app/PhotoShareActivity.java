package top.facey.app;

import android.app.Activity;

// TODO
public class PhotoShareActivity extends Activity {
}
