package melnefen.uncrowd;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * States the limits that follow and unfollow keep: at most 40 people a run, one run an hour.
 */
public class LimitsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_limits);
        Typeface font = Typeface.createFromAsset(getAssets(), "t.otf");
        ((TextView) findViewById(R.id.title)).setTypeface(font);
        ((TextView) findViewById(R.id.limitsTxt)).setTypeface(font);
    }
}
