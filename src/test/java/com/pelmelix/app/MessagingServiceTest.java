package com.pelmelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * Static because the handler factory outlives every test instance; blocking so that poll can
     * wait for the posting thread.
     */
    private static final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

    private Context context;
    private MessagingService service;

    // Catches the https requests to the site in this process, as its server would receive them
    @BeforeClass
    public static void catchRequests() {
        // The JVM accepts this factory only once and throws on a second call, which is why it is
        // set in BeforeClass. Returning null for other protocols leaves them to the default
        // handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
                    @Override public OutputStream getOutputStream() { return body; }
                    // The status is asked for after the body stream is written and closed, so
                    // recording here captures the full body. Other hosts still answer 200 but are
                    // not recorded.
                    @Override public int getResponseCode() {
                        if (url.getHost().equals("www.example.com")) posts.add(method + " " + url + " " + body);
                        return 200;
                    }
                    // No socket is opened, and connect and disconnect do nothing.
                    @Override public void connect() { }
                    @Override public void disconnect() { }
                    @Override public boolean usingProxy() { return false; }
                };
            }
        });
    }

    @Before
    public void setUp() {
        posts.clear();
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
        service = Robolectric.setupService(MessagingService.class);
    }

    /**
     * Builds a message with a fixed title and body. Extra arguments are read as key, value pairs,
     * so their count must be even.
     */
    private static RemoteMessage message(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Title");
        bundle.putString("gcm.n.body", "Body");
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String tapLink(Notification notification) {
        // The tap intent saved in the pending intent must open MainActivity, and its link extra is
        // the URL that will be loaded.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        return tap.getStringExtra("link");
    }

    /**
     * A message with no data shows nothing. With a link and type 7, it shows notification 7 on the
     * default channel, with the title, body, primary colour and that link. Data without a link
     * falls back to the home URL.
     */
    @Test
    public void messageWithDataShowsNotification() {
        service.onMessageReceived(message());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        service.onMessageReceived(message("link", "https://www.example.com/item/9", "type", "7"));
        Notification shown = shadowOf(notifications()).getNotification(7);
        assertEquals("default", shown.getChannelId());
        assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getColor(R.color.primary), shown.color);
        assertEquals("https://www.example.com/item/9", tapLink(shown));

        // Cleared first, so the only notification left is the one from the next message.
        notifications().cancelAll();
        service.onMessageReceived(message("other", "x"));
        assertEquals("https://www.example.com", tapLink(shadowOf(notifications()).getAllNotifications().get(0)));
    }

    @Test
    public void newTokenIsStoredAndRegistered() throws Exception {
        service.onNewToken("token-1");
        assertEquals("token-1", context.getSharedPreferences("com.pelmelix.app", Context.MODE_PRIVATE).getString("app_token", null));
        assertEquals("POST https://www.example.com/api/push-token device_id=device-2&token=token-1", posts.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void appTokenIsWhatWasStored() {
        assertNull(MessagingService.getAppToken(context));
        service.onNewToken("token-2");
        assertEquals("token-2", MessagingService.getAppToken(context));
    }

    // MainActivity's side of the token, here beside the request catcher that the JVM takes once
    @Test
    public void startRegistersStoredToken() throws Exception {
        context.getSharedPreferences("com.pelmelix.app", Context.MODE_PRIVATE).edit().putString("app_token", "token-3").commit();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("POST https://www.example.com/api/push-token device_id=device-2&token=token-3", posts.poll(5, TimeUnit.SECONDS));
    }
}
