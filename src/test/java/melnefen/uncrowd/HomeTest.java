/*
 * Each test logs in as alice through LoginActivity, or opens a screen without logging in. It then
 * checks the preferences, the toasts and the intents the home screen starts.
 */
package melnefen.uncrowd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

/** Log in, home, limits, profile, log out and back. */
public class HomeTest extends StandInTest {
    @Test
    public void loginSavesTheSessionAndHomeShowsTheProfile() throws Exception {
        AfterLoginActivity home = login();
        assertEquals("alice", prefs().getString("uname", null));
        // The saved CSRF token must be the value of the csrftoken cookie; the "-" default keeps a
        // missing token from matching.
        assertTrue(prefs().getString("cook", "").contains("csrftoken=" + prefs().getString("csrf", "-")));
        // LoginActivity writes 1, so the value 2 shows that the home screen changed it on opening.
        assertEquals(2, prefs().getInt("u", 0));
        assertEquals("Hello, alice!", ((TextView) home.findViewById(R.id.title)).getText().toString());
        ImageView img = home.findViewById(R.id.profImg);
        // The picture loads in the background, so the test waits until a bitmap arrives, then
        // checks the stub picture's 64-pixel width.
        waitFor(() -> img.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        enter(login, R.id.login, R.id.uname, "alice", R.id.password, "");
        assertEquals("Enter user name and password!", toast());
        // Only the password is reset; the name field still holds "alice".
        enter(login, R.id.login, R.id.password, "wrong");
        waitFor(() -> toast().startsWith("Login failed!"));
        assertNull(started());
        // A refused login leaves no user name saved.
        assertFalse(prefs().contains("uname"));
    }

    @Test
    public void homeWithoutAPictureSaysNetworkError() throws Exception {
        // Without a login no profile picture URL is saved, so the home screen reports a network
        // error.
        open(AfterLoginActivity.class, null);
        waitFor(() -> "Network error!".equals(toast()));
    }

    @Test
    public void limitsOpensTheLimitsScreen() throws Exception {
        login().findViewById(R.id.limits).performClick();
        LimitsActivity limits = open(LimitsActivity.class, started());
        String text = ((TextView) limits.findViewById(R.id.limitsTxt)).getText().toString();
        assertTrue(text, text.contains("at most 40 people a run") && text.contains("one run an hour"));
    }

    @Test
    public void profileAsksTheInstagramAppForTheUser() throws Exception {
        login().findViewById(R.id.profileTxt).performClick();
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The "_u/" path and the pinned package address the user's profile in the Instagram app.
        assertEquals("http://instagram.com/_u/alice", intent.getDataString());
        assertEquals("com.instagram.android", intent.getPackage());
    }

    @Test
    public void logoutClearsEveryKeyAndReturnsToLogin() throws Exception {
        login().findViewById(R.id.logout).performClick();
        assertEquals("alice is logged out successfully!", toast());
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void backSavesTheSessionAndASecondBackExits() throws Exception {
        AfterLoginActivity home = login();
        String cook = prefs().getString("cook", null);
        // Clearing the preferences first proves that the back press itself writes the session
        // back.
        prefs().edit().clear().commit();
        home.onBackPressed();
        assertEquals(cook, prefs().getString("cook", null));
        assertEquals(InstaDo.getCsrf(), prefs().getString("csrf", null));
        assertEquals("Press back again to exit!", toast());
        assertFalse(home.isFinishing());
        // The second press, right after the first, closes the screen.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
