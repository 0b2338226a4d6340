/*
 * Asks how many posts to fetch for a user name passed in the intent, then downloads that media
 * into a per-user folder on external storage. A button press parses the count and checks the
 * storage permissions, resuming from the permission callback if they had to be requested. It then
 * runs igParser, which fills urList through InstaDo.getAll. When that list is non-empty, igParser
 * starts igSaver, which writes each URL to a numbered file, adds images to the gallery and returns
 * to AfterLoginActivity. Both tasks share the pDialog field and the reqdSize count.
 */
package melnefen.uncrowd;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sdsmdg.tastytoast.TastyToast;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CountActivity extends AppCompatActivity {

    private TextView dlTxt;
    private TextView count;
    private TextView title;
    private Button next;
    /**
     * Holds the count typed into the input field until igSaver overwrites it with the number
     * actually saved, so the final toast reports that number.
     */
    private int reqdSize;
    /**
     * Cleared only when the storage permission is denied; igSaver checks it before its success
     * toast.
     */
    private boolean permission=true;
    /**
     * URLs collected by igParser and consumed by igSaver; igParser writes them on its worker
     * thread.
     */
    List<String> urList = new ArrayList<>();
    ProgressDialog pDialog;
    private StartAppAd startAppAd;
    String[] permissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Set by igSaver to the folder being written.
     */
    static File myDir;
    private String uname;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count);
        next = findViewById(R.id.button);
        count = findViewById(R.id.count);
        title = findViewById(R.id.title);
        dlTxt = findViewById(R.id.dlTxt);
        startAppAd = new StartAppAd(this);
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // Requires the launching intent to carry a uname extra.
        uname = extras.getString("uname");
        Typeface font = Typeface.createFromAsset(getAssets(), "t.otf");
        title.setTypeface(font);
        next.setTypeface(font);
        count.setTypeface(font);
        dlTxt.setTypeface(font);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(count.getText().toString().isEmpty()){
                    TastyToast.makeText(getApplicationContext(), "Invalid number. Enter a valid one.", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                }
                else {
                    // The count is fixed here, before the permission check, so a run resumed from
                    // onRequestPermissionsResult uses the same value.
                    reqdSize = Integer.parseInt(count.getText().toString());
                    // When permissions are missing, checkPermissions has just asked for them, and
                    // collecting starts from the callback instead.
                    if (checkPermissions())
                        new igParser().execute();
                }
            }

        });
            }

    private void showInterstitial() {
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
    }
    /**
     * Collects only the permissions not yet granted and requests them under code 123. It returns
     * true only when nothing is missing.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 123);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 123) {
            // Only the first result is checked. A denial clears the permission flag and sends the
            // user back to the home screen; a grant starts collecting.
            if ((grantResults.length <= 0) || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                permission=false;
                TastyToast.makeText(getApplicationContext(), "Oops, you just denied the permission!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                Intent afterLoginIntent = new Intent(getApplicationContext(), AfterLoginActivity.class);
                startActivity(afterLoginIntent);
            }
            else
                new igParser().execute();
        }
    }

    private class igParser extends AsyncTask<String, String, List<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task puts its own dialog in the shared pDialog field. igParser dismisses its
            // dialog before igSaver replaces it.
            pDialog = new ProgressDialog(CountActivity.this);
            // reqdSize here is still the requested count, not the saved count.
            pDialog.setMessage("Collecting " + reqdSize + " images/videos of " + uname + ".. Hold on!");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected List<String> doInBackground(String... arg0) {
            List<String> imgURList = null;
            try {
                // A thrown exception leaves imgURList null, which onPostExecute treats like an
                // empty result.
                imgURList = InstaDo.getAll("",uname,"",reqdSize, new ArrayList<>());
            } catch (Exception ae) {
                ae.printStackTrace();
            }
            if (imgURList != null) {
                // Each run replaces urList, and igSaver writes everything in it.
                urList.clear();
                urList.addAll(imgURList);
            }
            return imgURList;
        }

        @Override
        protected void onPostExecute(List<String> imgURList) {
            // Null and empty results both show the same error toast and stop; only a non-empty
            // list starts saving.
            if (imgURList != null && !imgURList.isEmpty()) {
                pDialog.dismiss();
                new igSaver().execute();
            } else {
                pDialog.dismiss();
                TastyToast.makeText(getApplicationContext(), "ERROR! Instagram user doesn't exist or the profile is private!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
            }
        }

    }
    /**
     * Registers a MediaStore row for one saved JPEG file.
     */
    public static void addImageToGallery(Context context, File file) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Records the file path in the DATA column so the gallery can locate the file.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Saves the media at url to file. Video bytes are copied unchanged, and images are re-encoded.
     */
    static void save(String url, String extn, File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        Bitmap finalBitmap;
        // Any extension other than .jpg, here only .mp4, is streamed in 1024-byte chunks.
        if(!extn.equals(".jpg")) {
            InputStream is = (InputStream) new URL(url).getContent();
            byte[] buffer = new byte[1024];
            int length;

            while ((length = is.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.close();
            is.close();
        }
        else {
            finalBitmap = BitmapFactory.decodeStream((InputStream) new URL(url).getContent());
            // Images are decoded and re-encoded as JPEG at quality 90 instead of being copied byte
            // for byte.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        }
    }

    private class igSaver extends AsyncTask<String, String, List<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(CountActivity.this);
            pDialog.setMessage("Saving " + reqdSize + " images/videos to /Crowdfame/" + uname + "..");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected List<String> doInBackground(String... arg0) {
            String root = Environment.getExternalStorageDirectory().toString();
            myDir = new File(root + "/Crowdfame/" + uname);
            // mkdirs creates any missing parent folders and returns false without error when the
            // folder already exists.
            myDir.mkdirs();
            int i = 1;
            for (String url : urList) {
                String extn ;
                // Only URLs ending in mp4 are treated as video; everything else is saved as .jpg.
                if(url.endsWith("mp4")){
                    extn=".mp4";
                }
                else
                {
                    extn=".jpg";
                }
                // Example for user name u: the first item is insta-u-1.jpg and the second, if it
                // is a video, is insta-u-2.mp4.
                String fname = "insta-" + uname + "-" + i +extn;
                File file = new File(myDir, fname);
                // An existing file with the same name is replaced.
                if (file.exists())
                    file.delete();
                try {
                    save(url, extn, file);
                    // i advances only after a successful save, so a failure leaves no gap in the
                    // numbering. With three URLs where the second throws, files 1 and 2 are
                    // written and reqdSize becomes 2.
                    i++;
                    if (extn.equals(".jpg"))
                        addImageToGallery(getApplicationContext(), file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The toast reports the items actually saved.
            reqdSize = i - 1;
            return null;
        }

        @Override
        protected void onPostExecute(List<String> imgURList) {
            pDialog.dismiss();
            // The success toast depends on the permission flag. Returning to the home screen
            // happens either way.
            if (permission) {
                TastyToast.makeText(getApplicationContext(), "Saved " + reqdSize + " items! Have a good day!", TastyToast.LENGTH_LONG, TastyToast.SUCCESS);
            }
            Intent afterLoginIntent = new Intent(getApplicationContext(), AfterLoginActivity.class);
            startActivity(afterLoginIntent);
        }

    }
}
