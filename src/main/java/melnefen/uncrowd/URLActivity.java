/*
 * Keeps the typed URL in postUrl and runs PostSaver. Its background step resolves the post's media
 * URL through InstaDo.getMedia, names a file after the post and downloads through
 * CountActivity.save. A null File carries any failure back to the UI thread. On success the saved
 * path is shown and the home screen opened; on failure the screen stays, so another URL can be
 * tried.
 */
package melnefen.uncrowd;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sdsmdg.tastytoast.TastyToast;

import java.io.File;

/**
 * Saves the image or video of one post, given its URL, under /Crowdfame on external storage.
 */
public class URLActivity extends AppCompatActivity {

    EditText url;
    Button save;
    ProgressDialog pDialog;
    String postUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);
        url = findViewById(R.id.url);
        save = findViewById(R.id.button);
        Typeface font = Typeface.createFromAsset(getAssets(), "t.otf");
        ((TextView) findViewById(R.id.title)).setTypeface(font);
        save.setTypeface(font);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postUrl = url.getText().toString();
                if (postUrl.isEmpty()) {
                    TastyToast.makeText(getApplicationContext(), "Enter the post's URL!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                } else {
                    new PostSaver().execute();
                }
            }
        });
    }

    private class PostSaver extends AsyncTask<String, String, File> {

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(URLActivity.this);
            pDialog.setMessage("Saving the post.. Hold on!");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected File doInBackground(String... args) {
            try {
                String media = InstaDo.getMedia(postUrl);
                // Chosen from the end of the media URL: one ending in "mp4" gives ".mp4", anything
                // else ".jpg".
                String extn = media.endsWith("mp4") ? ".mp4" : ".jpg";
                File dir = new File(Environment.getExternalStorageDirectory() + "/Crowdfame");
                // mkdirs returns false when the folder already exists; the result is ignored, so
                // later saves go on.
                dir.mkdirs();
                File file = new File(dir, "insta-" + Uri.parse(postUrl).getLastPathSegment() + extn);
                CountActivity.save(media, extn, file);
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            pDialog.dismiss();
            if (file == null) {
                TastyToast.makeText(getApplicationContext(), "ERROR! No post found at that URL!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                return;
            }
            TastyToast.makeText(getApplicationContext(), "Saved to " + file.getPath() + "!", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
            startActivity(new Intent(getApplicationContext(), AfterLoginActivity.class));
        }
    }
}
