/*
 * Shows the logged-in home screen. It reads the stored user name and profile image URL from the
 * app's private preferences, greets the user, and fetches the avatar on a background task. Each
 * feature has an icon and a caption that open the same screen. Follow and unfollow are gated by
 * canExecCommands, which reads a last-run timestamp from the same preferences and sets nextVisit
 * for the wait message. Logout wipes those preferences, and the back button saves the current
 * InstaDo session values there before a two-press exit.
 */
package melnefen.uncrowd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.sdsmdg.tastytoast.TastyToast;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.io.InputStream;
import java.net.URL;

public class AfterLoginActivity extends AppCompatActivity {
    ImageView logout;
    ImageView limits;
    ImageView profile;
    ImageView follow;
    ImageView unfollow;
    ImageView dl;
    ImageView batch;
    TextView profileTxt;
    TextView logoutTxt;
    TextView limitsTxt;
    TextView title;
    TextView followTxt;
    TextView option;
    TextView batchTxt;
    TextView dlTxt;
    TextView unfollowTxt;
    CircularImageView profImg;
    ProgressDialog pDialog;
    /**
     * Ad handle shared by onCreate, the limits tiles and showInterstitial; the limits tiles show
     * whatever ad it has loaded.
     */
    private StartAppAd startAppAd;
    String imgUrl;
    String uname;
    /**
     * Written by LoadImage on its worker thread, and it keeps its previous value if a later decode
     * throws.
     */
    Bitmap bitmap;
    /**
     * Minutes until follow and unfollow open again. Each canExecCommands call sets it, and only
     * the wait toast that follows that call reads it.
     */
    int nextVisit;
    /**
     * True for 2000 ms after a first back press; a second press in that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_login);
        // Every preference read and write in this activity uses this one private file, so logout's
        // clear() also wipes uname, profimg, the visit count and lastExec.
        SharedPreferences prefs = getSharedPreferences("crowdfameprefs", MODE_PRIVATE);
        uname = prefs.getString("uname", "No user found!");
        imgUrl = prefs.getString("profimg", "");
        // profImg is looked up below, but the task uses it only in onPostExecute, which runs on
        // the main thread after onCreate has returned. An empty URL makes the fetch fail, and the
        // task then shows the network-error toast.
        new LoadImage().execute(imgUrl);
        profImg = findViewById(R.id.profImg);
        followTxt = findViewById(R.id.followTxt);
        limitsTxt = findViewById(R.id.limitsTxt);
        profileTxt = findViewById(R.id.profileTxt);
        title = findViewById(R.id.title);
        option = findViewById(R.id.option);
        logoutTxt = findViewById(R.id.logoutTxt);
        unfollowTxt = findViewById(R.id.unfollowTxt);
        dlTxt = findViewById(R.id.downloadTxt);
        batchTxt = findViewById(R.id.batchTxt);
        follow = findViewById(R.id.follow);
        unfollow = findViewById(R.id.unfollow);
        profile = findViewById(R.id.profile);
        limits = findViewById(R.id.limits);
        logout = findViewById(R.id.logout);
        dl = findViewById(R.id.dl);
        batch = findViewById(R.id.batch);
        startAppAd = new StartAppAd(this);
        // Shows the ad as soon as it arrives; a failed load is ignored.
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                startAppAd.showAd(getApplicationContext()); // show the ad
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                // Ad failed to receive
            }
        });
        // Starts a second load on the same ad object, with a callback that does nothing.
        showInterstitial();
        Typeface font = Typeface.createFromAsset(getAssets(), "t.otf");
        followTxt.setTypeface(font);
        limitsTxt.setTypeface(font);
        profileTxt.setTypeface(font);
        title.setTypeface(font);
        option.setTypeface(font);
        unfollowTxt.setTypeface(font);
        logoutTxt.setTypeface(font);
        dlTxt.setTypeface(font);
        batchTxt.setTypeface(font);
        title.setText("Hello, " + uname + "!");
        // The counter only grows once it is already at least 1; with the default of 0 it is left
        // unchanged here.
        int visitCount = prefs.getInt("u", 0);
        if (visitCount >= 1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("u", visitCount + 1);
            editor.commit();
        }
        // Each feature has an icon and a caption wired to identical handlers, so changing one
        // behaviour means changing both listeners.
        unfollowTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the hour since lastExec is not up, this call has just refreshed nextVisit,
                // so the toast shows the current wait.
                if (canExecCommands()) {
                    Intent intent = new Intent(getApplicationContext(), UnfollowActivity.class);
                    startActivity(intent);
                } else TastyToast.makeText(getApplicationContext(), "Come back in " + nextVisit + " mins!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
            }
        });
        unfollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canExecCommands()) {
                    Intent intent = new Intent(getApplicationContext(), UnfollowActivity.class);
                    startActivity(intent);
                } else TastyToast.makeText(getApplicationContext(), "Come back in " + nextVisit + " mins!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
            }
        });
        followTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canExecCommands()) {
                    Intent intent = new Intent(getApplicationContext(), FollowActivity.class);
                    startActivity(intent);
                } else TastyToast.makeText(getApplicationContext(), "Come back in " + nextVisit + " mins!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
            }
        });
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canExecCommands()) {
                    Intent intent = new Intent(getApplicationContext(), FollowActivity.class);
                    startActivity(intent);
                } else TastyToast.makeText(getApplicationContext(), "Come back in " + nextVisit + " mins!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
            }
        });
        limitsTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the loaded ad, if any, before opening the limits screen.
                startAppAd.showAd(getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), LimitsActivity.class);
                startActivity(intent);
            }
        });
        limits.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAppAd.showAd(getApplicationContext());
                Intent intent = new Intent(getApplicationContext(), LimitsActivity.class);
                startActivity(intent);
            }
        });
        profileTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // setPackage restricts this view intent to the Instagram app. When that app is
                    // not installed, startActivity throws and the catch shows the toast instead of
                    // a browser opening.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + uname));
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                } catch (Exception e) {
                    TastyToast.makeText(getApplicationContext(), "Instagram app is not installed!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                }
            }
        });
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + uname));
                    intent.setPackage("com.instagram.android");
                    startActivity(intent);
                } catch (Exception e) {
                    TastyToast.makeText(getApplicationContext(), "Instagram app is not installed!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                }
            }
        });
        logoutTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TastyToast.makeText(getApplicationContext(), uname + " is logged out successfully!", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                SharedPreferences settings = getSharedPreferences("crowdfameprefs",
                        MODE_PRIVATE);
                // commit() writes synchronously, so the cleared state is stored before
                // LoginActivity starts.
                settings.edit().clear().commit();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            }
        });
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TastyToast.makeText(getApplicationContext(), uname + " is logged out successfully!", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                SharedPreferences settings = getSharedPreferences("crowdfameprefs",
                        MODE_PRIVATE);
                settings.edit().clear().commit();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
            }
        });
        dlTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),URLActivity.class);
                startActivity(intent);
            }
        });
        dl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),URLActivity.class);
                startActivity(intent);
            }
        });
        batch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),NameActivity.class);
                startActivity(intent);
            }
        });
        batchTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),NameActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    public void onBackPressed() {
        SharedPreferences spref = getSharedPreferences("crowdfameprefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = spref.edit();
        // Stores the current cookie and CSRF values on every back press, including the first press
        // that does not exit.
        editor.putString("cook", InstaDo.getCookies());
        editor.putString("csrf",InstaDo.getCsrf());
        editor.commit();
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            // finishAffinity closes every activity in this task, not just this one.
            finishAffinity();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        TastyToast.makeText(getApplicationContext(), "Press back again to exit!", TastyToast.LENGTH_SHORT, TastyToast.CONFUSING);
        // Resets the flag after 2000 ms, so a slow second press starts the count over.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    private class LoadImage extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(String... args) {
            try {
                // getContent on an image URL yields an InputStream. Any failure, including a
                // malformed or empty URL, lands in the catch.
                InputStream in = (InputStream) new URL(args[0]).getContent();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the shared bitmap field, which is null when the first fetch fails.
            return bitmap;

        }

        @Override
        protected void onPostExecute(Bitmap image) {

            if (image != null) {
                profImg.setImageBitmap(image);

            } else {

                TastyToast.makeText(getApplicationContext(), "Network error!", TastyToast.LENGTH_LONG, TastyToast.WARNING);

            }
        }
    }

    /**
     * Returns true once at least a full hour has passed since lastExec, and a missing timestamp
     * defaults to 0, so the first use is allowed. Example: lastExec 25 minutes ago gives diff
     * 1,500,000 ms, diffHours 0, diffmins 25 and nextVisit 35, so it returns false and the toast
     * says 35 mins.
     */
    private boolean canExecCommands() {
        SharedPreferences sharedPreferences = getSharedPreferences("crowdfameprefs", MODE_PRIVATE);
        long lastexec = sharedPreferences.getLong("lastExec", 0);
        long diff = System.currentTimeMillis() - lastexec;
        long diffHours = diff / (1000 * 60 * 60);
        long diffmins = diff / (1000 * 60);
        // Goes negative past 60 minutes, but the method then returns true and the value is not
        // shown.
        long minsLeft = 60 - diffmins;
        nextVisit = (int) minsLeft;

        return diffHours > 0;
    }

    private void showInterstitial() {
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                // Ad failed to receive
            }
        });
    }
}
