/*
 * Checks the name field on click and starts CountActivity with its text; nothing is fetched or
 * saved here.
 */
package melnefen.uncrowd;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sdsmdg.tastytoast.TastyToast;

/**
 * Asks whose posts to save, then hands the name to CountActivity in the "uname" extra.
 */
public class NameActivity extends AppCompatActivity {

    EditText uname;
    Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name);
        uname = findViewById(R.id.uname);
        next = findViewById(R.id.button);
        Typeface font = Typeface.createFromAsset(getAssets(), "t.otf");
        ((TextView) findViewById(R.id.title)).setTypeface(font);
        next.setTypeface(font);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field is refused. Any other text, spaces included, is passed on as
                // typed.
                if (uname.getText().toString().isEmpty()) {
                    TastyToast.makeText(getApplicationContext(), "Enter a user name!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                } else {
                    Intent intent = new Intent(getApplicationContext(), CountActivity.class);
                    intent.putExtra("uname", uname.getText().toString());
                    startActivity(intent);
                }
            }
        });
    }
}
