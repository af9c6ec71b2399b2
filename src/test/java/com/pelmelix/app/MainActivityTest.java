/*
 * Drives MainActivity under Robolectric and checks what its WebView is told to load, which
 * activities it starts and how it answers permission and activity results. setUp fixes the device
 * id, pauses the AsyncTask executor and grants the notification permission. start then builds the
 * activity and drains the paused executor before the main looper, so the work queued during launch
 * has finished before any assertion. Tests call the WebView's clients, listeners and JavaScript
 * interface directly, as the WebView would, and read the effects back through the shadows. Each
 * call to start replaces activity and webView with a fresh instance.
 */
package com.pelmelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests expect the activity to open this URL when no other link applies, and most expected
     * URLs are built from it.
     */
    private static final String HOME = "https://www.example.com";

    private Context context;
    /**
     * Tasks submitted to this executor wait until runAll, so each start decides when the queued
     * background work runs.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The tests later expect this id in the APP-X-DEVICE-ID header and at the end of the user
        // agent.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The user agent's background step runs off the main thread, as the advertising id client requires
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Granted up front so that start asks for nothing; the notification test denies it to see
        // the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Android creates the manifest's providers at the process start; Robolectric leaves it to the test
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    private MainActivity start(Intent intent) {
        // setup() takes the activity through creation to a resumed, visible state, and the fields
        // below are read from that instance.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.webView;
        // Background tasks run before the looper idles, so whatever they post back to the main
        // thread is there for idle to run.
        background.runAll();
        idle();
        return activity;
    }

    private MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    private static void idle() {
        // In paused mode, tasks posted to the main looper wait until a test asks for them; this
        // runs the ones queued now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private ShadowActivity shadow() {
        return shadowOf(activity);
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline means there is no active network info at all, which is how the tests make the
        // activity see no connection.
        shadowOf(manager).setActiveNetworkInfo(online ? manager.getActiveNetworkInfo() : null);
    }

    private boolean navigate(String url) {
        // Calls the client that the activity installed; a true result means the activity took the
        // link over instead of leaving it to the WebView.
        return web().getWebViewClient().shouldOverrideUrlLoading(webView, request(url));
    }

    private static WebResourceRequest request(String url) {
        // Only the URL matters to the tests; the request reports a user gesture, a GET, no main
        // frame and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private String sharedText() {
        // Consumes the next started activity, so each call checks the next share; a start that is
        // not a chooser fails the action assert.
        Intent chooser = shadow().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits in the intent that the chooser wraps, not in the chooser itself.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Checks the first load: the home URL with the OS, version and device id headers, JavaScript
     * and DOM storage on, and file URL access off.
     */
    @Test
    public void startOpensHomeWithHeadersAndSettings() {
        start();
        assertEquals(HOME, web().getLastLoadedUrl());
        Map<String, String> headers = web().getLastAdditionalHttpHeaders();
        assertEquals("Android", headers.get("APP-X-OS"));
        assertEquals("1.1.2", headers.get("APP-X-VERSION"));
        assertEquals("device-1", headers.get("APP-X-DEVICE-ID"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void startFromLinkExtraOrRememberedCookie() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "/item/1")));
        assertEquals(HOME + "/item/1", web().getLastLoadedUrl());

        start(new Intent(context, MainActivity.class).putExtra("link", HOME + "/item/2"));
        assertEquals(HOME + "/item/2", web().getLastLoadedUrl());

        // Links to other places open home instead
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/page.html")));
        assertEquals(HOME, web().getLastLoadedUrl());
        start(new Intent(context, MainActivity.class).putExtra("link", "https://other.org/item/3"));
        assertEquals(HOME, web().getLastLoadedUrl());

        CookieManager.getInstance().setCookie(HOME, "cookie_domain=m.example.com; path=/");
        start();
        assertEquals("https://m.example.com", web().getLastLoadedUrl());
    }

    /**
     * An auth link from the home site with provider=google shows a dialog, and its positive button
     * starts the Google sign-in activity for result with request code 7.
     */
    @Test
    public void returningGoogleLinkAsksToSignInAgain() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "/auth?code=1&provider=google")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult signIn = shadow().getNextStartedActivityForResult();
        assertEquals(7, signIn.requestCode);
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
    }

    /**
     * With no active network, start loads about:blank and shows the no-connection dialog; the
     * dialog's positive button finishes the activity.
     */
    @Test
    public void startOfflineShowsDialogThatCloses() {
        setOnline(false);
        start();
        assertEquals("about:blank", web().getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void userAgentNamesAppAndDeviceId() {
        start();
        String userAgent = webView.getSettings().getUserAgentString();
        assertTrue(userAgent, userAgent.startsWith("Pelmelix/1.1.2 "));
        assertTrue(userAgent, userAgent.endsWith(" EmbeddedBrowser DeviceUID: device-1"));
    }

    /**
     * A home-site link is loaded in the WebView with the app headers again, stores a cookie_domain
     * cookie of host plus slash and starts nothing. Links anywhere else open outside the app.
     */
    @Test
    public void linksRouteInsideOrOutside() {
        start();
        assertTrue(navigate(HOME + "/page"));
        assertEquals(HOME + "/page", web().getLastLoadedUrl());
        assertEquals("1.1.2", web().getLastAdditionalHttpHeaders().get("APP-X-VERSION"));
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("cookie_domain=www.example.com/"));
        assertNull(shadow().getNextStartedActivity());

        // Each row pairs a link with the action of the intent it should start: tel and mailto get
        // their own actions, and the rest use view.
        String[][] outside = {
                {"https://other.org/x", Intent.ACTION_VIEW}, {"sms:123", Intent.ACTION_VIEW},
                {"tel:123", Intent.ACTION_DIAL}, {"mailto:a@b.org", Intent.ACTION_SENDTO},
                {"geo:0,0?q=x", Intent.ACTION_VIEW}};
        for (String[] link : outside) {
            navigate(link[0]);
            // The return value of navigate is not checked here; a missing start leaves opened null
            // and fails the test.
            Intent opened = shadow().getNextStartedActivity();
            // The link serves as the assert message, so a failure names its row.
            assertEquals(link[0], link[1], opened.getAction());
            assertEquals(link[0], opened.getDataString());
        }

        // Built-in zoom stays off for ordinary pages and turns on once an image link such as
        // photo.jpg is followed.
        assertFalse(webView.getSettings().getBuiltInZoomControls());
        navigate(HOME + "/photo.jpg");
        assertTrue(webView.getSettings().getBuiltInZoomControls());
    }

    /**
     * A share link on the home site is taken over and opens a chooser. Through link navigation,
     * uniqueId=55 shares HOME/55; the same path seen by onLoadResource with uniqueId=101 shares
     * HOME/nauji-projektai/101.
     */
    @Test
    public void listingLinksOpenShareChooser() {
        start();
        assertTrue(navigate(HOME + "/dalintis-skelbimu/?uniqueId=55"));
        assertEquals(HOME + "/55", sharedText());

        web().getWebViewClient().onLoadResource(webView, HOME + "/dalintis-skelbimu/?uniqueId=101");
        assertEquals(HOME + "/nauji-projektai/101", sharedText());
    }

    /**
     * The bridge registered as AndroidApplication shares the given text, or the current URL when
     * the text is empty. idle runs what the call left on the main looper before the chooser is
     * read.
     */
    @Test
    public void javascriptBridgeSharesTextOrCurrentUrl() {
        start();
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) web().getJavascriptInterface("AndroidApplication");
        bridge.toggleShareDialog("Look");
        idle();
        assertEquals("Look", sharedText());
        bridge.toggleShareDialog("");
        idle();
        assertEquals(HOME, sharedText());
    }

    /**
     * Following the Facebook login link starts FacebookActivity for result. A cancel, or an OK
     * with no login result, loads nothing new, so HOME stays the last URL; only a token result
     * loads the callback.
     */
    @Test
    public void facebookLoginLoadsCallbackOrNothing() {
        start();
        assertTrue(navigate(HOME + "/login/facebook"));
        ShadowActivity.IntentForResult login = shadow().getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());

        shadow().receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        shadow().receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        assertEquals(HOME, web().getLastLoadedUrl());

        // FacebookActivity's answer: the request it was started with, and a token that grants it and expires at 0
        LoginClient.Request request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        AccessToken token = new AccessToken("fb-token", context.getString(R.string.facebook_app_id), "user-1",
                request.getPermissions(), null, null, null, new Date(0), null, null);
        shadow().receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
        // The callback carries the token and its expiry. Date(0) formats as a time on 1970-01-01,
        // and only that prefix is checked, so the rest of the time string is free.
        Uri callback = Uri.parse(web().getLastLoadedUrl());
        assertEquals("/login/facebook/callback", callback.getPath());
        assertEquals("fb-token", callback.getQueryParameter("access_token"));
        assertTrue(callback.getQueryParameter("token_expire").startsWith("1970-01-01T"));
    }

    /**
     * The Google login link starts sign-in with request code 7. A cancel loads nothing, and an
     * account with an id token loads the callback with id_token and android=1.
     */
    @Test
    public void googleSignInLoadsCallbackOrNothing() throws Exception {
        start();
        assertTrue(navigate(HOME + "/login/google"));
        ShadowActivity.IntentForResult signIn = shadow().getNextStartedActivityForResult();
        assertEquals(7, signIn.requestCode);

        shadow().receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(HOME, web().getLastLoadedUrl());

        // An account as Play services stores it, with its id token
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"tokenId\":\"g-token\",\"expirationTime\":\"0\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"1\"}");
        shadow().receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertEquals(HOME + "/login/google/callback?id_token=g-token&android=1", web().getLastLoadedUrl());
    }

    /**
     * Three file choosers in a row, each answered through the callback. With the camera denied, a
     * plain picker still opens, and its cancel yields an empty array. With permissions and a
     * camera app, the chooser offers a photo capture, and OK with no data yields the photo's file
     * URI. A multi-pick yields every clip URI in order.
     */
    @Test
    public void fileUploadAsksPermissionsThenHandsPickedFiles() {
        start();
        WebChromeClient chrome = web().getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // picked::add collects each array handed back, one entry per answered chooser; no chooser
        // params are passed.
        chrome.onShowFileChooser(webView, picked::add, null);
        // The first chooser asks for permissions under request code 1313 before it opens anything.
        assertEquals(1313, shadow().getLastRequestedPermission().requestCode);
        // Answering the request with the camera denied is what opens the plain GET_CONTENT picker.
        activity.onRequestPermissionsResult(1313, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult plain = shadow().getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, plain.intent.getAction());
        shadow().receiveResult(plain.intent, Activity.RESULT_CANCELED, null);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Camera";
        // Registers an activity for image capture so that the camera intent resolves; the
        // chooser's first extra intent is then the photo capture.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chrome.onShowFileChooser(webView, picked::add, null);
        ShadowActivity.IntentForResult chooser = shadow().getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        Intent takePhoto = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photoUri = takePhoto.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("www.example.com", photoUri.getAuthority());
        // OK with no data stands for a finished capture, and the second callback entry must be a
        // file: URI.
        shadow().receiveResult(chooser.intent, Activity.RESULT_OK, null);

        // Permissions are granted by now, so the chooser opens at once and is the next started
        // activity.
        chrome.onShowFileChooser(webView, picked::add, null);
        Intent several = new Intent();
        several.setClipData(new ClipData("", new String[]{"image/*"}, new ClipData.Item(Uri.parse("content://a/1"))));
        several.getClipData().addItem(new ClipData.Item(Uri.parse("content://a/2")));
        shadow().receiveResult(shadow().getNextStartedActivityForResult().intent, Activity.RESULT_OK, several);

        assertEquals(3, picked.size());
        assertEquals(0, picked.get(0).length);
        assertTrue(picked.get(1)[0].toString().startsWith("file:/"));
        // The clip items come back in the order they were added.
        assertEquals(Arrays.asList(Uri.parse("content://a/1"), Uri.parse("content://a/2")), Arrays.asList(picked.get(2)));
    }

    /**
     * Without location permission, the prompt asks under request code 1414 and answers only when
     * the result arrives, allowing and retaining. With the permission already granted, it allows
     * at once without retaining.
     */
    @Test
    public void geolocationPromptGrantsAfterPermission() {
        start();
        List<String> granted = new ArrayList<>();
        // The callback records origin, allow and retain as one string, for example HOME followed
        // by true and true.
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> granted.add(origin + allow + retain));
        assertEquals(1414, shadow().getLastRequestedPermission().requestCode);
        assertTrue(granted.isEmpty());
        // Only a grant result is passed, with no permission names, and the callback still fires.
        activity.onRequestPermissionsResult(1414, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(HOME + "truetrue"), granted);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        web().getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> granted.add(origin + allow + retain));
        assertEquals(HOME + "truefalse", granted.get(1));
    }

    /**
     * On the test's default SDK, a download is enqueued at once with a toast. On Android 9 the
     * storage permission is asked for first, and the same download is enqueued only after the
     * grant.
     */
    @Test
    public void downloadEnqueuesOrAsksPermissionThenEnqueues() {
        start();
        String file = HOME + "/files/report.pdf";
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Android 10 and later need no storage permission for it
        web().getDownloadListener().onDownloadStart(file, "agent", null, "application/pdf", 10);
        assertNull(shadow().getLastRequestedPermission());
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Download started...", ShadowToast.getTextOfLatestToast());

        int sdk = Build.VERSION.SDK_INT;
        // Posing as Android 9 sends the listener down the permission path. The finally block
        // restores SDK_INT even if the call throws, so later code sees the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            web().getDownloadListener().onDownloadStart(file, "agent", null, "application/pdf", 10);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        ShadowActivity.PermissionsRequest asked = shadow().getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // There is still one request, because the second download waits for the permission answer.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The grant arrives after SDK_INT is restored, and the waiting download is enqueued, which
        // makes two.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, shadowOf(downloads).getRequestCount());
    }

    /**
     * Long-pressing an image builds a one-item menu. Choosing the item with an unparsable image
     * URL shows the error toast, and choosing it with a real URL enqueues one download.
     */
    @Test
    public void imageContextMenuDownloadsImage() {
        start();
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        for (String image : new String[]{"not a url", HOME + "/a.png"}) {
            web().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            activity.onCreateContextMenu(menu, webView, null);
            assertEquals("Download image? Click here \u00BB", menu.getItem(0).getTitle().toString());
            // Menu.FIRST is the item id the test expects the download entry to have.
            menu.performIdentifierAction(Menu.FIRST, 0);
        }
        assertTrue(ShadowToast.showedToast("Sorry.. something went wrong..."));
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    /**
     * Back goes back in history when it can. Otherwise, away from home it loads HOME and stays
     * open, and at HOME/ it finishes the activity.
     */
    @Test
    public void backClosesAtHomeElseGoesBackElseHome() {
        start();
        // Loading a URL makes it the WebView's current URL for the back handling below.
        webView.loadUrl(HOME + "/a");
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());

        web().setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(HOME, web().getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        // HOME with a trailing slash still counts as home.
        webView.loadUrl(HOME + "/");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The progress bar shows on page start, follows the progress value and hides on finish. A pull
     * to refresh reloads the page, or loads HOME from about:blank. Swipe refresh is enabled only
     * while the page is scrolled to the top.
     */
    @Test
    public void progressAndSwipeRefresh() throws Exception {
        start();
        WebViewClient client = web().getWebViewClient();
        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        web().getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        client.onPageFinished(webView, HOME);
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        // SwipeRefreshLayout exposes only a setter for its refresh listener, so the test reads the
        // private field by reflection.
        java.lang.reflect.Field listenerField = activity.swipeRefresh.getClass().getDeclaredField("mListener");
        listenerField.setAccessible(true);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener refresh =
                (androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listenerField.get(activity.swipeRefresh);
        refresh.onRefresh();
        assertEquals(1, web().getReloadInvocations());
        // From about:blank, a refresh loads HOME instead of reloading.
        webView.loadUrl("about:blank");
        refresh.onRefresh();
        assertEquals(HOME, web().getLastLoadedUrl());

        // scrollTo alone does not reach the activity's scroll listener; scrolled() delivers the
        // change.
        webView.scrollTo(0, 50);
        scrolled();
        assertFalse(activity.swipeRefresh.isEnabled());
        webView.scrollTo(0, 0);
        scrolled();
        assertTrue(activity.swipeRefresh.isEnabled());
    }

    // What the view root does on its next frame after a scroll
    private void scrolled() throws Exception {
        // The dispatch method is not public, so it is looked up by name and made accessible before
        // it is invoked on the WebView's observer.
        java.lang.reflect.Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(webView.getViewTreeObserver());
    }

    /**
     * Each registered network callback is told that a network came up. The reload this triggers
     * runs on the main looper, and destroying the activity must leave no callback registered.
     */
    @Test
    public void networkReturningReloads() {
        start();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle();
        assertEquals(1, web().getReloadInvocations());
        controller.destroy();
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void loadErrorWhileOfflineToasts() {
        start();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
        web().getWebViewClient().onReceivedError(webView, request(HOME), error);
        // getTextOfLatestToast is null while no toast has been shown in this test.
        assertNull(ShadowToast.getTextOfLatestToast());
        setOnline(false);
        web().getWebViewClient().onReceivedError(webView, request(HOME), error);
        assertEquals("Internet connection error", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Start asks for the notification permission when it is denied and asks for nothing when it is
     * granted. The second start is a new activity, so its request record starts empty.
     */
    @Test
    public void asksToPostNotificationsOnlyWhenNotGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        ShadowActivity.PermissionsRequest asked = shadow().getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        assertNull(shadow().getLastRequestedPermission());
    }
}
