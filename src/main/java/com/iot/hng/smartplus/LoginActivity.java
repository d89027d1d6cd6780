/*
 * Sends the typed user name and password to the login service. On OK it saves both in preferences
 * and opens the list screen as the only activity in a fresh task. Any other answer is shown as a
 * toast by postToServer and nothing is saved.
 */
package com.iot.hng.smartplus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/** Has the server check a user name and password, saves them and opens the list. */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user name is trimmed but the password is not, so spaces inside a password
                // are kept.
                final String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
                final String password = ((EditText) findViewById(R.id.password)).getText().toString();
                if (username.length() == 0 || password.length() == 0) {
                    Toast.makeText(LoginActivity.this, "Enter the user name and password", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The username pair is passed explicitly, so postToServer does not fill in the
                // saved user, who may be empty or a different account.
                Utils.postToServer(LoginActivity.this, Global.SERVICE_LOGIN, new Utils.ServerListener() {
                    @Override
                    public void onDone() {
                        // Credentials are stored only after the server accepts them, so a failed
                        // attempt leaves the earlier values in place.
                        SaveSharedPreference.setUserName(LoginActivity.this, username);
                        SaveSharedPreference.setPassword(LoginActivity.this, password);
                        Intent i = new Intent(LoginActivity.this, ItemListActivity.class);
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing
                        // Back on the list does not return here.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                }, "username", username, "password", password);
            }
        });
    }
}
