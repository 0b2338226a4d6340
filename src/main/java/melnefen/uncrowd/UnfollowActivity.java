/*
 * Screen where the user enters how many accounts to unfollow, checks that number, and runs the
 * unfollow call off the UI thread through InstaDo. The click handler stores the count in
 * countText. The Unfollow task then loads the saved cookies and user name from the
 * "crowdfameprefs" preferences into InstaDo and calls InstaDo.unfollow. It puts the outcome in the
 * unfollowed field for onPostExecute. On a non-empty result, the refreshed cookies, csrf and a
 * "lastExec" timestamp are written back. Either way the app moves on to AfterLoginActivity.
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

public class UnfollowActivity extends AppCompatActivity {

    ProgressDialog pDialog;
    TextView countTitle,title;
    private StartAppAd startAppAd;
    Button start;
    EditText count;
    private ProgressBar spinner;
    String countText;
    private List<String> unfollowed;
    private String uname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unfollow);
        countTitle = findViewById(R.id.countTitle);
        title = findViewById(R.id.title);
        start = findViewById(R.id.start);
        count = findViewById(R.id.count);
        spinner = findViewById(R.id.progressBar1);
        // The spinner starts hidden; progress is shown with the ProgressDialog in the task
        // instead.
        spinner.setVisibility(View.INVISIBLE);
        startAppAd = new StartAppAd(this);
        // Both ad callbacks are empty, so whether the ad loads or fails has no effect on this
        // screen.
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
                // countText is a field because the task's onPreExecute and doInBackground read it
                // later, after this handler returns.
                countText = count.getText().toString();
                if(countText.isEmpty()){
                    TastyToast.makeText(getApplicationContext(),"Enter count!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                }
                else if(Integer.parseInt(countText)>40){
                    TastyToast.makeText(getApplicationContext(),"Count value must be <= 40!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                }
                else {
                    // Every click that passes the checks starts a fresh task instance, since an
                    // AsyncTask can execute only once.
                    new Unfollow().execute();
                }
            }
        });
    }


    /**
     * Saves the current epoch milliseconds under "lastExec"; commit writes synchronously before
     * returning.
     */
    private void commitCurrentTime(){
        SharedPreferences.Editor crowdfameeditor = this.getSharedPreferences(
                "crowdfameprefs", Context.MODE_PRIVATE).edit();
        crowdfameeditor.putLong("lastExec", System.currentTimeMillis());
        crowdfameeditor.commit();
    }
    private class Unfollow extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // Touches outside the dialog do not close it; onPostExecute dismisses it on both
            // result paths.
            pDialog = new ProgressDialog(UnfollowActivity.this);
            pDialog.setMessage("Unfollowing. Like a boss. Hold on!");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            super.onPreExecute();
            TastyToast.makeText(getApplicationContext(),"Trying to unfollow "+countText+" people! Check your profile after a few mins!", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
            SharedPreferences loginPrefs = getSharedPreferences(
                    "crowdfameprefs", Context.MODE_PRIVATE);
            // Missing keys fall back to empty strings, which are passed on to InstaDo unchanged.
            String cook = loginPrefs.getString("cook", "");
            uname = loginPrefs.getString("uname","");
            // The cookies are set on the UI thread here, so they are in place before
            // doInBackground calls InstaDo.unfollow.
            InstaDo.setCookies(cook);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The result travels through the unfollowed field, not the return value. Any
                // exception leaves it null.
                unfollowed = InstaDo.unfollow(countText, uname);
            } catch (Exception e) {
                unfollowed = null;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null list from a failure and an empty list get the same rate-limit message.
            if(unfollowed==null || unfollowed.isEmpty()){
                TastyToast.makeText(getApplicationContext(), "Rate limits exceeeded. Try again later.", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
            }
            else {
                SharedPreferences crowdfameprefs = getSharedPreferences(
                        "crowdfameprefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor crowdfameeditor = crowdfameprefs
                        .edit();
                // Only a non-empty result saves the session values, so the next run starts from
                // the cookies and csrf InstaDo now holds.
                crowdfameeditor.putString("cook", InstaDo.getCookies());
                crowdfameeditor.putString("csrf", InstaDo.getCsrf());
                crowdfameeditor.commit();
                // The list is shown through its toString, for example "Unfollowed - [a, b]".
                TastyToast.makeText(getApplicationContext(), "Unfollowed - " + unfollowed, TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
                commitCurrentTime();
            }
            pDialog.dismiss();
            // Navigation to AfterLoginActivity happens on success and on failure alike.
            Intent afterLoginIntent = new Intent(getApplicationContext(),AfterLoginActivity.class);
            startActivity(afterLoginIntent);
        }
    }
}
