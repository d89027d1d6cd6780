/*
 * Provides the app's network helpers. postToServer builds a JSON body from the token, the caller's
 * name/value pairs and, if missing, the saved user name, then POSTs it on a background task to the
 * base URL plus the service name. Back on the main thread, an exact "OK" runs the caller's
 * listener, and any other text becomes a toast. The activities in this app differ only in the
 * pairs they pass and in what their listener does.
 */
package com.iot.hng.smartplus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Utils {

    /** Whether the device has a connected network. */
    public static boolean connectWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String removeFirstComma(String s) {
        // Removes only one leading comma: ",a,b" becomes "a,b", while ",,a" becomes ",a".
        return s.startsWith(",") ? s.substring(1) : s;
    }

    /**
     * Called on the main thread, and only when the server answered exactly "OK".
     */
    public interface ServerListener {
        void onDone();
    }

    /** Posts names and values with the token and user to a service in the background; on "OK" the listener goes on, else the answer shows. */
    public static void postToServer(final Context context, final String service, final ServerListener listener, final String... namesAndValues) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    JSONObject fields = new JSONObject().put("token", Global.TOKEN);
                    // Pairs are read two at a time, so a later pair with the same name overwrites
                    // an earlier one. An odd count makes namesAndValues[i + 1] go out of bounds,
                    // which the catch turns into "Network error".
                    for (int i = 0; i < namesAndValues.length; i += 2) fields.put(namesAndValues[i], namesAndValues[i + 1]);
                    // The saved user is added only when the caller did not pass "username", which
                    // lets login send the typed one.
                    if (!fields.has("username")) fields.put("username", SaveSharedPreference.getUserName(context));
                    HttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, Global.TIMEOUT_MILLISEC);
                    HttpConnectionParams.setSoTimeout(httpParameters, Global.TIMEOUT_MILLISEC);
                    // The URL is the http_url string resource followed directly by the service
                    // name, e.g. base + "login".
                    HttpPost request = new HttpPost(context.getString(R.string.http_url) + service);
                    request.setEntity(new ByteArrayEntity(fields.toString().getBytes("UTF8")));
                    HttpResponse response = new DefaultHttpClient(httpParameters).execute(request);
                    // Trimmed so that an answer such as "OK\n" still matches.
                    return EntityUtils.toString(response.getEntity(), "UTF-8").trim();
                } catch (Exception e) {
                    // Every failure, whether timeout, I/O error or JSON error, becomes "", which
                    // the main thread reports as "Network error".
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String answer) {
                // Any other non-empty text, such as "Wrong old password", is shown to the user as
                // it stands.
                if (answer.equals("OK")) {
                    listener.onDone();
                } else {
                    Toast.makeText(context, answer.length() == 0 ? "Network error" : answer, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
