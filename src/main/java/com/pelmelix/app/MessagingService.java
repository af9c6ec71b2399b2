/*
 * Receives Firebase Cloud Messaging pushes, turns them into system notifications that open
 * MainActivity, and keeps the device's messaging token. onMessageReceived takes the title and body
 * from the notification payload and the link and type from the data map, then passes them to
 * showNotification. showNotification builds the tap intent and posts the notification with the
 * type as its id. onNewToken saves the token in the private preferences that getAppToken reads
 * back, then hands it with the device's ANDROID_ID to TokenRegistrar.
 */
package com.pelmelix.app;

import util.TokenRegistrar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Returns the token that onNewToken stored, or null when none is stored.
     */
    public static String getAppToken(Context context){
        // Same preferences file and key that onNewToken writes, so this stays null until a token
        // has arrived.
        SharedPreferences sharedPref = context.getSharedPreferences("com.pelmelix.app", Context.MODE_PRIVATE);
        return sharedPref.getString("app_token", null);
    }

    private void showNotification(Integer type, String title, String text, String link){
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The link is only handed to the activity when it is a web URL
        Matcher matcher = Patterns.WEB_URL.matcher(link);
        if (matcher.matches()) {
            intent.putExtra("link", link);
        }
        // Immutable, since Android 12 and later require an explicit mutability flag. Keyed by type and
        // updated, so each notification's tap carries its own link.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, type, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Resources resources = this.getApplicationContext().getResources();
        int notification_color = resources.getColor(R.color.primary);

        // The channel id "default" must match the channel created below, or Android 8 and later
        // will not show the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setColor(notification_color)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setLights(Color.BLUE, 300, 100)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so running this for every
            // message does no harm.
            NotificationChannel notificationChannel = new NotificationChannel("default", "Main notification channel", NotificationManager.IMPORTANCE_HIGH);
            try {
                notificationManager.createNotificationChannel(notificationChannel);
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }
        try {
            // The type doubles as the notification id, so a later message with the same type
            // replaces the one already shown.
            notificationManager.notify(type, builder.build());
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Default link from a string resource, kept when parsing the data map's link throws.
        Uri url = Uri.parse(getString(2131820577));
        // Falls back to a time-based id when the payload has no numeric type
        Integer type = Math.abs((int)(System.currentTimeMillis() / 1000L));
        String title;
        String body;

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if(notification != null){
            title = notification.getTitle();
            body = notification.getBody();

            Map<String, String> data = remoteMessage.getData();
            // Nothing is shown when the message has no notification payload or its data map is
            // empty.
            if (data.size() > 0){
                try {
                    url = Uri.parse(data.get("link"));
                }
                catch (NullPointerException e){
                    e.printStackTrace();
                }
                try {
                    // A type of "7" becomes id 7 and request code 7, while a missing or
                    // non-numeric type keeps the time-based value.
                    type = Integer.parseInt(Objects.requireNonNull(data.get("type")));
                }
                catch (NullPointerException | NumberFormatException e){
                    e.printStackTrace();
                }
                showNotification(type, title, body, url.toString());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        SharedPreferences sharedPref = getSharedPreferences("com.pelmelix.app", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("app_token", token);
        // apply updates the in-memory preferences at once, so getAppToken sees the new token even
        // while the disk write is still pending.
        editor.apply();

        // Registration runs only after the token is saved locally, so the token is kept even if
        // this call throws.
        new TokenRegistrar().register(this, android_id, token);
    }
}
