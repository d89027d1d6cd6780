/*
 * Collects four form values for a new thing and posts them to the server's add-thing service,
 * closing the screen once the server answers OK. A blank field stops the request with a toast.
 */
package com.iot.hng.smartplus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/** Adds a thing (name, board, pin, type) to the user's things on the server. */
public class AddThingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_thing);

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] ids = {R.id.thing_name, R.id.esp_code, R.id.pinIdx, R.id.thing_type};
                // Names sit at even indexes and each odd slot receives its value, so the array
                // goes to postToServer as name/value pairs; field i lands at 2*i+1, e.g. the pin
                // text at index 5.
                String[] fields = {"thing_name", "", "esp_code", "", "pinIdx", "", "thing_type", ""};
                for (int i = 0; i < ids.length; i++) {
                    fields[2 * i + 1] = ((EditText) findViewById(ids[i])).getText().toString().trim();
                    // Values are trimmed first, so a field holding only spaces also aborts before
                    // any request is made.
                    if (fields[2 * i + 1].length() == 0) {
                        Toast.makeText(AddThingActivity.this, "Fill in every field", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // No user name is passed here, so postToServer adds the saved one.
                Utils.postToServer(AddThingActivity.this, Global.SERVICE_ADD_THING, new Utils.ServerListener() {
                    @Override
                    public void onDone() {
                        finish();
                    }
                }, fields);
            }
        });
    }
}
