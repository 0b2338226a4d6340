package melnefen.uncrowd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/** Unfollow and follow, and the hourly gate on both. */
public class FollowTest extends StandInTest {
    /** From a logged-in home screen, clicks button, enters count in the screen it opens and waits for home. */
    Intent run(AfterLoginActivity home, int button, Class<? extends Activity> screen, String count) throws Exception {
        home.findViewById(button).performClick();
        enter(open(screen, started()), R.id.start, R.id.count, count);
        Intent[] next = new Intent[1];
        // The intent is caught through a one-slot array, because the lambda cannot assign a local
        // variable.
        waitFor(() -> (next[0] = started()) != null);
        assertEquals(AfterLoginActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void unfollowUnfollowsAndClosesTheGateForAnHour() throws Exception {
        AfterLoginActivity home = login();
        // Guards the stub data: alice must start out following both accounts.
        assertTrue(server.follows("alice", "bob") && server.follows("alice", "carol"));
        home = open(AfterLoginActivity.class, run(home, R.id.unfollowTxt, UnfollowActivity.class, "2"));
        assertEquals("Unfollowed - [bob, carol]", toast());
        assertFalse(server.follows("alice", "bob") || server.follows("alice", "carol"));
        // lastExec must have been written within the last five seconds, so by this run and not
        // left over from an earlier one.
        assertTrue(System.currentTimeMillis() - prefs().getLong("lastExec", 0) < 5000);
        home.findViewById(R.id.unfollow).performClick();
        home.findViewById(R.id.follow).performClick();
        assertEquals("Come back in 60 mins!", toast());
        assertNull(started());
    }

    @Test
    public void followFollowsFollowersNotFollowedBack() throws Exception {
        run(login(), R.id.follow, FollowActivity.class, "2");
        // The count is 2, but only dave follows alice without being followed back, so the list is
        // cut to min(2, 1) = 1 name.
        assertEquals("Followed - [dave]", toast());
        assertTrue(server.follows("alice", "dave"));
        assertTrue(prefs().getLong("lastExec", 0) > 0);
    }

    @Test
    public void aRunWithoutTheSessionIsRefused() throws Exception {
        AfterLoginActivity home = login();
        // The saved cookies are dropped, so the run has no session. It must fail, leave bob
        // followed and write no lastExec.
        prefs().edit().remove("cook").commit();
        run(home, R.id.unfollow, UnfollowActivity.class, "2");
        assertEquals("Rate limits exceeeded. Try again later.", toast());
        assertTrue(server.follows("alice", "bob"));
        assertFalse(prefs().contains("lastExec"));
    }

    @Test
    public void countsMustBeGivenAndAtMost40() {
        for (Class<? extends Activity> screen : java.util.List.of(UnfollowActivity.class, FollowActivity.class)) {
            Activity a = open(screen, null);
            enter(a, R.id.start, R.id.count, "");
            assertEquals("Enter count!", toast());
            enter(a, R.id.start, R.id.count, "41");
            assertEquals("Count value must be <= 40!", toast());
            // Neither bad count opens another screen.
            assertNull(started());
        }
    }
}
