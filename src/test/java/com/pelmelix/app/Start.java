/*
 * Runs one Robolectric test that launches MainActivity with a launcher intent and prints the last
 * loaded URL, its headers and the final user agent. main hands the class to JUnitCore so that it
 * runs as a plain program, exiting with 0 on success and 1 otherwise. Before building the
 * activity, the test sets a random device id, creates the manifest provider and pauses the
 * AsyncTask executor. Afterwards it drains that executor and then the main looper, so the printed
 * values reflect the finished launch.
 */
package com.pelmelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.Random;

/**
 * Starts the app as Android's launcher does, on Robolectric as the host, and prints what
 * the WebView was told to load and the user agent it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        // The device's own id, which Android gives each device
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        // Android creates the manifest's providers at the process start; Robolectric leaves it to the caller
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // The user agent's background step runs off the main thread, as the advertising id client requires
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.webView;
        ShadowWebView shadow = shadowOf(webView);
        // The printed URL and headers come from the shadow's record of the last loadUrl call.
        System.out.println("Loaded: " + shadow.getLastLoadedUrl());
        System.out.println("Headers: " + shadow.getLastAdditionalHttpHeaders());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }
}
