/*
 * Builds an https URL from the app's domain and path resources and a form-encoded body holding the
 * device id and the token, then posts that body on a new thread. register returns at once and
 * gives the caller no result. post only logs: it warns on an HTTP status of 400 or more and on any
 * I/O failure.
 */
package util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.pelmelix.app.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the device's id and its push token to the app's server, off the calling thread.
 */
public class TokenRegistrar {

    public void register(Context context, String androidId, String token){
        String url = new Uri.Builder().scheme("https").authority(context.getString(R.string.app_domain))
                .appendEncodedPath(context.getString(R.string.token_register_path)).build().toString();
        // The Uri.Builder query serves only to percent-encode the two fields; getEncodedQuery
        // yields device_id=…&token=… without a leading question mark.
        String form = new Uri.Builder().appendQueryParameter("device_id", androidId)
                .appendQueryParameter("token", token).build().getEncodedQuery();
        new Thread(() -> post(url, form)).start();
    }

    private static void post(String url, String form){
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // The body is already written and its stream closed, so asking for the status is what
            // completes the exchange.
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status >= 400) Log.w("TokenRegistrar", "Token registration answered " + status);
        } catch (IOException e){
            Log.w("TokenRegistrar", "Token registration failed", e);
        }
    }
}
