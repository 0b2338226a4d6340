package melnefen.uncrowd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** Save a user's posts, and save one post from its URL. */
public class SaveTest extends StandInTest {
    /**
     * The order matters, because a test compares this array with the one the screen requests.
     */
    static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /** From a logged-in home screen: the batch screens, for user, up to the count's screen. */
    static CountActivity countScreen(String user) throws Exception {
        login().findViewById(R.id.batch).performClick();
        NameActivity name = open(NameActivity.class, started());
        // An empty name is refused before the real one is typed.
        enter(name, R.id.button, R.id.uname, "");
        assertEquals("Enter a user name!", toast());
        enter(name, R.id.button, R.id.uname, user);
        return open(CountActivity.class, started());
    }

    static File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Crowdfame/" + name);
    }

    @Test
    public void savesEveryPageOfTheUsersPostsWithVideosAsMp4() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Batch files are named insta-user-n, so alice's fifth post becomes
        // alice/insta-alice-5.jpg and her second, a video, alice/insta-alice-2.mp4.
        enter(countScreen("alice"), R.id.button, R.id.count, "5");
        waitFor(() -> started() != null);
        assertTrue(toast().startsWith("Saved 5 items!"));
        // The image decodes, and its width matches the stub's 16 pixels.
        assertEquals(16, BitmapFactory.decodeStream(new FileInputStream(saved("alice/insta-alice-5.jpg"))).getWidth());
        // The video must be copied byte for byte from the stub file.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/alice/posts/alice2.mp4").toPath()),
                Files.readAllBytes(saved("alice/insta-alice-2.mp4").toPath()));
        assertEquals(4, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void anUnknownUserOrAnEmptyCountGivesAnError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        CountActivity count = countScreen("nobody");
        enter(count, R.id.button, R.id.count, "");
        // An empty count is refused with its own message before any request is made.
        assertEquals("Invalid number. Enter a valid one.", toast());
        enter(count, R.id.button, R.id.count, "2");
        waitFor(() -> toast().startsWith("ERROR! Instagram user doesn't exist"));
        assertNull(started());
    }

    @Test
    public void savingWaitsForThePermissionAnswer() throws Exception {
        CountActivity count = countScreen("bob");
        enter(count, R.id.button, R.id.count, "1");
        // Without granted permissions, a save first asks for both, and no progress dialog is shown
        // until the answer comes.
        assertArrayEquals(STORAGE, shadowOf(count).getLastRequestedPermission().requestedPermissions);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // When both are denied, a toast appears and the screen returns home.
        count.onRequestPermissionsResult(123, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Oops, you just denied the permission!", toast());
        assertEquals(AfterLoginActivity.class.getName(), started().getComponent().getClassName());
        // The screen is reopened with the same intent, so the user name extra is kept.
        count = open(CountActivity.class, count.getIntent());
        enter(count, R.id.button, R.id.count, "1");
        count.onRequestPermissionsResult(123, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> toast().equals("Saved 1 items! Have a good day!"));
        assertTrue(saved("bob/insta-bob-1.jpg").exists());
    }

    @Test
    public void savesOnePostFromItsUrl() throws Exception {
        login().findViewById(R.id.downloadTxt).performClick();
        URLActivity url = open(URLActivity.class, started());
        enter(url, R.id.button, R.id.url, "");
        assertEquals("Enter the post's URL!", toast());
        enter(url, R.id.button, R.id.url, "https://www.instagram.com/p/nopost/");
        waitFor(() -> toast().startsWith("ERROR!"));
        enter(url, R.id.button, R.id.url, "https://www.instagram.com/p/alice2/");
        waitFor(() -> started() != null);
        // A single post lands at the top of Crowdfame, named after the URL's last segment.
        assertEquals("Saved to " + saved("insta-alice2.mp4").getPath() + "!", toast());
        assertEquals(1551, saved("insta-alice2.mp4").length());
    }
}
