package melnefen.uncrowd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.InstagramServer;

/** Runs each test against a fresh Instagram stand-in on stubs/data. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    InstagramServer server;

    @Before
    public void startServer() throws Exception {
        server = new InstagramServer(new File("stubs/data"));
        System.setProperty("instado.server", server.address());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("crowdfameprefs", 0);
    }

    /** Types into the text fields of a, in pairs of id and text, then clicks the view button. */
    static void enter(Activity a, int button, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) ((TextView) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        a.findViewById(button).performClick();
    }

    /** Lets background tasks and the main looper run until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 3000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity that the app started, or null. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity that intent names, as Android would. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in as alice through LoginActivity and opens the home screen it starts. */
    static AfterLoginActivity login() throws InterruptedException {
        LoginActivity login = open(LoginActivity.class, null);
        enter(login, R.id.login, R.id.uname, "alice", R.id.password, "alice-secret");
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = started()) != null);
        return open(AfterLoginActivity.class, home[0]);
    }
}
