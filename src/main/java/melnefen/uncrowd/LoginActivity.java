/*
 * Checks that both fields hold text, then runs Login with the name and password as its two
 * arguments. doInBackground calls InstaDo.login, which keeps the session in InstaDo's static
 * fields and returns the profile picture URL; a null result stands for any failure. Only on
 * success does onPostExecute copy the name, picture URL, cookies and CSRF token into the
 * "crowdfameprefs" preferences and open the home screen.
 */
package melnefen.uncrowd;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sdsmdg.tastytoast.TastyToast;

/**
 * The launcher: logs in to Instagram, saves the session and the profile for the other screens,
 * then opens AfterLoginActivity.
 */
public class LoginActivity extends AppCompatActivity {

    ProgressDialog pDialog;
    EditText uname, password;
    Button login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        uname = findViewById(R.id.uname);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user = uname.getText().toString();
                String pass = password.getText().toString();
                if (user.isEmpty() || pass.isEmpty()) {
                    TastyToast.makeText(getApplicationContext(), "Enter user name and password!", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                } else {
                    new Login().execute(user, pass);
                }
            }
        });
    }

    private class Login extends AsyncTask<String, String, String> {
        /**
         * Kept from the task's arguments so that onPostExecute saves the name that actually logged
         * in, not whatever the field holds by then.
         */
        String user;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage("Logging in. Hold on!");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            user = args[0];
            try {
                // login throws both when the server refuses and on network or JSON errors; every
                // such case ends as null here.
                return InstaDo.login(args[0], args[1]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String profImg) {
            // Dismissed before the branch, so the dialog closes on both outcomes.
            pDialog.dismiss();
            if (profImg == null) {
                TastyToast.makeText(getApplicationContext(), "Login failed! Check your user name and password.", TastyToast.LENGTH_LONG, TastyToast.ERROR);
                // Nothing is saved on failure; HomeTest checks that "uname" stays absent.
                return;
            }
            SharedPreferences.Editor editor = getSharedPreferences("crowdfameprefs", Context.MODE_PRIVATE).edit();
            editor.putString("uname", user);
            editor.putString("profimg", profImg);
            editor.putString("cook", InstaDo.getCookies());
            editor.putString("csrf", InstaDo.getCsrf());
            editor.putInt("u", 1);
            // Synchronous, so the home screen finds these keys when it starts.
            editor.commit();
            startActivity(new Intent(getApplicationContext(), AfterLoginActivity.class));
        }
    }
}
