/*
 * Checks the three password fields locally, then asks the server to swap the old password for the
 * new one. Only after the server answers OK is the new password saved in preferences and the
 * screen closed.
 */
package com.iot.hng.smartplus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/** Changes the password: the server checks the old one and keeps the new one. */
public class ChangePassActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);

        findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passwords are not trimmed, so leading or trailing spaces count as part of them.
                final String oldPassword = ((EditText) findViewById(R.id.old_password)).getText().toString();
                final String newPassword = ((EditText) findViewById(R.id.new_password)).getText().toString();
                String repeated = ((EditText) findViewById(R.id.repeat_password)).getText().toString();
                // The repeat field must be filled too, so an empty repeat gives this toast rather
                // than the mismatch toast.
                if (oldPassword.length() == 0 || newPassword.length() == 0 || repeated.length() == 0) {
                    Toast.makeText(ChangePassActivity.this, "Fill in every field", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!newPassword.equals(repeated)) {
                    Toast.makeText(ChangePassActivity.this, "The new passwords differ", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A refused change, such as a wrong old password, shows the server's text as a
                // toast and leaves this screen open with the stored password unchanged.
                Utils.postToServer(ChangePassActivity.this, Global.SERVICE_CHANGE_PASS, new Utils.ServerListener() {
                    @Override
                    public void onDone() {
                        // Keeping preferences in step with the server lets later requests use the
                        // new password.
                        SaveSharedPreference.setPassword(ChangePassActivity.this, newPassword);
                        Toast.makeText(ChangePassActivity.this, "Password changed", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }, "password", oldPassword, "newpassword", newPassword);
            }
        });
    }
}
