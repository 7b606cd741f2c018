package top.facey.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import top.facey.backend.BackendServer;

/**
 * The start: Robolectric, the app's host here, launches the activity that the manifest marks
 * MAIN/LAUNCHER, with the backend replacement running, saves a PNG of its screen and prints the activity's name and the PNG's path.
 * Run with `mvn -B -q test -Dtest=AppStart`; the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The property is set before the activity is built, so anything reading "api.url" during
        // its setup sees this backend.
        BackendServer backend = BackendServer.start(0);
        System.setProperty("api.url", backend.getUrl());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only this app's launcher activities match; get(0) throws if the manifest declares none
        // and takes the first if it declares several.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main)
                .setup().get();
        View screen = activity.getWindow().getDecorView();
        // Relies on setup() having laid out the decor view; Bitmap.createBitmap throws on a zero
        // width or height.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target", "start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + "; screen saved to " + png);
        backend.stop();
    }
}
