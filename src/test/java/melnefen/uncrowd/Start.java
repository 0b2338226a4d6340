/*
 * Launches the app's launcher activity in Robolectric with a local InstagramServer running, then
 * draws the activity's window into a bitmap and writes it out as a PNG. The launcher is found
 * through the package manager's launch intent rather than named in the test.
 */
package melnefen.uncrowd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import standin.InstagramServer;

/**
 * The start: runs the app in Robolectric, with the Instagram stand-in on stubs/data, and saves its
 * launcher screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        InstagramServer server = new InstagramServer(new File("stubs/data"));
        // The server's port is chosen by the system at startup, so its address can only be passed
        // at run time, here through this system property.
        System.setProperty("instado.server", server.address());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("melnefen.uncrowd");
        // If the package has no launcher activity, the launch intent is null and the test fails
        // here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out and has a size to draw.
        View screen = Robolectric.buildActivity(launcher, launch).setup().get().getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect; the target folder
            // must already exist.
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png; the Instagram stand-in is at " + server.address());
        // The server is stopped only if every earlier step succeeded.
        server.stop();
    }
}
