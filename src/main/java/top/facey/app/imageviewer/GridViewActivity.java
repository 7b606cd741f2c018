package top.facey.app.imageviewer;

import android.app.Activity;

// TODO(issue 5)
public class GridViewActivity extends Activity {
}
