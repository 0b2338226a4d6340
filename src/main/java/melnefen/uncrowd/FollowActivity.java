/*
 * Validates a count on click and runs Follow, an AsyncTask whose three steps share the activity's
 * fields. onPreExecute shows a blocking dialog and loads the saved user name and cookies into
 * InstaDo's static session, which every later request sends. doInBackground makes the network
 * calls and leaves the outcome in followed. onPostExecute, back on the UI thread, reports the
 * outcome, saves the session and the run time on success, and leaves for the home screen. A
 * StartApp ad is loaded at creation, and the font from the "t.otf" asset is set on the two titles
 * and the button.
 */
package melnefen.uncrowd;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sdsmdg.tastytoast.TastyToast;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.util.List;

/**
 * Asks for a follow count, follows that many of the user's followers who aren't followed back,
 * off the UI thread, then always moves on to AfterLoginActivity.
 */
public class FollowActivity extends AppCompatActivity {

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so each run shows one dialog for its
     * whole length.
     */
    ProgressDialog pDialog;
    TextView countTitle, title;
    private StartAppAd startAppAd;
    Button start;
    EditText count;
    private ProgressBar spinner;
    /**
     * Written by the click handler and read by the task twice: in the start toast, and as the
     * count that InstaDo.follow parses.
     */
    String countText;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground returns; null means the call threw.
     */
    private List<String> followed;
    private String uname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        countTitle = findViewById(R.id.countTitle);
        title = findViewById(R.id.title);
        start = findViewById(R.id.start);
        count = findViewById(R.id.count);
        spinner = findViewById(R.id.progressBar1);
        spinner.setVisibility(View.INVISIBLE);
        startAppAd = new StartAppAd(this);
        startAppAd.loadAd(new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
            }
            @Override
            public void onFailedToReceiveAd(Ad ad) {
            }
        });
        Typeface f = Typeface.createFromAsset(getAssets(), "t.otf");
        countTitle.setTypeface(f);
        title.setTypeface(f);
        start.setTypeface(f);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countText = count.getText().toString();
                // The empty case must be caught first, because Integer.parseInt("") throws. Past
                // this check, "41" is refused and "40" starts a run.
                if (countText.isEmpty()) {
                    TastyToast.makeText(getApplicationContext(), "Enter count!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                } else if (Integer.parseInt(countText) > 40) {
                    TastyToast.makeText(getApplicationContext(), "Count value must be <= 40!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                } else {
                    // A fresh task is made on every click, since an AsyncTask instance can be
                    // executed only once.
                    new Follow().execute();
                }
            }
        });
    }

    private class Follow extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(FollowActivity.this);
            pDialog.setMessage("Following. Like a boss. Hold on!");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            super.onPreExecute();
            TastyToast.makeText(getApplicationContext(), "Trying to follow " + countText + " people! Check your profile after a few mins!", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
            // The session has to be restored here, before doInBackground, because InstaDo's
            // requests read its static cookies and CSRF token. When "cook" is absent, the session
            // becomes empty.
            SharedPreferences loginPrefs = getSharedPreferences("crowdfameprefs", Context.MODE_PRIVATE);
            uname = loginPrefs.getString("uname", "");
            InstaDo.setCookies(loginPrefs.getString("cook", ""));
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // Any failure, whether network, JSON or parsing the count, is caught and turned
                // into a null list.
                followed = InstaDo.follow(countText, uname);
            } catch (Exception e) {
                followed = null;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // An empty list is treated like a failure, so a run that followed no one records no
            // lastExec.
            if (followed == null || followed.isEmpty()) {
                TastyToast.makeText(getApplicationContext(), "Rate limits exceeeded. Try again later.", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
            } else {
                SharedPreferences.Editor editor = getSharedPreferences("crowdfameprefs", Context.MODE_PRIVATE).edit();
                editor.putString("cook", InstaDo.getCookies());
                editor.putString("csrf", InstaDo.getCsrf());
                // The time of the run. FollowTest shows the home screen using it to refuse another
                // run within the hour.
                editor.putLong("lastExec", System.currentTimeMillis());
                // commit writes synchronously, so the values are stored before the home screen
                // starts and reads them.
                editor.commit();
                // The list prints in brackets, for example "Followed - [dave]".
                TastyToast.makeText(getApplicationContext(), "Followed - " + followed, TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
            }
            pDialog.dismiss();
            startActivity(new Intent(getApplicationContext(), AfterLoginActivity.class));
        }
    }
}
