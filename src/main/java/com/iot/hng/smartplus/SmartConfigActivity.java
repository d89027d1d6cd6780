/*
 * Takes a Wi-Fi name and password and sends them to a board with EsptouchTask, running on a
 * background task because executeForResult waits for an answer. The result text replaces
 * "Sending…" in the answer view once the task completes on the main thread.
 */
package com.iot.hng.smartplus;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;

/** Sends the Wi-Fi name and password to an ESP32 board in SmartConfig (ESP-Touch) mode and shows its answer. */
public class SmartConfigActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_config);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed and must not be empty, while the password is sent exactly as
                // typed and may be empty.
                final String ssid = ((EditText) findViewById(R.id.ssid)).getText().toString().trim();
                final String password = ((EditText) findViewById(R.id.wifi_password)).getText().toString();
                if (ssid.length() == 0) {
                    Toast.makeText(SmartConfigActivity.this, "Enter the Wi-Fi name", Toast.LENGTH_SHORT).show();
                    return;
                }
                final TextView answer = findViewById(R.id.answer);
                answer.setText("Sending…");
                // A new task starts on every press, so repeated presses can have several sends
                // running at once, each writing to the same answer view.
                new AsyncTask<Void, Void, IEsptouchResult>() {
                    @Override
                    protected IEsptouchResult doInBackground(Void... params) {
                        return new EsptouchTask(ssid, "", password, SmartConfigActivity.this).executeForResult();
                    }

                    @Override
                    protected void onPostExecute(IEsptouchResult result) {
                        // On success this shows the board's BSSID and its IP address, and
                        // otherwise shows a fixed message.
                        answer.setText(result.isSuc()
                                ? "Board " + result.getBssid() + " joined at " + result.getInetAddress().getHostAddress()
                                : "No board answered");
                    }
                }.execute();
            }
        });
    }
}
