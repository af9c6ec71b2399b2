/*
 * Hosts the app's web site in one WebView and connects it to native features. onCreate picks the
 * start URL (the incoming link, a "link" extra, a stored cookie_domain cookie, or the default app
 * URL), wires up the WebView clients and loads the page with the headers from buildExtraHeaders.
 * shouldOverrideUrlLoading routes each navigation: social login paths go to the Facebook and
 * Google SDKs, share paths go to the system share sheet, and hosts that are not listed go to other
 * apps. SDK and chooser results come back through onActivityResult and are turned into callback
 * URLs or upload results. Uploads, downloads and geolocation keep their state in fields while a
 * permission or chooser request is open, and onRequestPermissionsResult or onActivityResult resume
 * them. A background task replaces the user agent once the advertising ID lookup ends.
 */
package com.pelmelix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.NetworkStatus;
import util.TokenRegistrar;

public class MainActivity extends Activity {

    /**
     * WebView file-chooser callback kept from onShowFileChooser until the chooser result arrives
     * under request code 2; it is set to null after each delivery so every callback is answered
     * once.
     */
    private ValueCallback<Uri[]> uploadCallback;

    /**
     * "file:" URI string of the camera's output file, used as the upload result when the chooser
     * returns neither ClipData nor a data URI, which is the case when the camera was used.
     */
    private String photoPath;

    /**
     * Public views, read by the anonymous listeners and inner classes below; webView is also
     * looked up again in handleSignInResult.
     */
    public WebView webView;
    public SwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;

    /**
     * Shared cookie store, assigned in onCreate; it is flushed on every page finish so
     * cookie_domain outlives the process.
     */
    private CookieManager cookieManager;

    /**
     * Receives every activity result so the Facebook SDK can pick out its login result; it must
     * exist before onActivityResult runs, because that method dereferences it without a check.
     */
    private CallbackManager callbackManager;

    /**
     * Together with pendingOrigin, holds the WebView's geolocation request while the runtime
     * permission dialog is open; onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String pendingOrigin;
    /**
     * Deferred startDownload call kept while storage permission is requested under code 1; it runs
     * at most once and is then cleared.
     */
    private Runnable pendingDownload;

    /**
     * Reloads the current page whenever any network becomes available; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        private void reload() {
            webView.reload();
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // onAvailable is called off the main thread, and WebView methods must run on the UI
            // thread, so the reload is posted there.
            runOnUiThread(this::reload);
        }
    };

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix is the app name in lower case, cut at its first dot, plus "_photo_" and the
        // timestamp; for example, an app name "Shop.Web" gives "shop_photo_" followed by the
        // timestamp.
        String imageFileName = getString(R.string.app_name).toLowerCase().split("\\.")[0] + "_photo_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts random characters before ".jpg", so two captures in the same
        // second don't collide. The app-specific pictures directory needs no storage permission.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Hands a WebView download to the system DownloadManager and saves it under the public
     * Downloads folder, with a file name guessed from the URL, Content-Disposition and MIME type.
     */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimetype) {
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The WebView's cookies and user agent are copied onto the request so the download carries
        // the same session as the page.
        String cookies = CookieManager.getInstance().getCookie(url);
        request.addRequestHeader("Cookie", cookies);
        request.addRequestHeader("User-Agent", userAgent);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        dm.enqueue(request);
        Toast.makeText(this, "Download started...", Toast.LENGTH_LONG).show();
    }

    /**
     * Parses the Cookie string for url: it splits on ";", takes any entry that contains name, and
     * returns the text after its first "=". For "a=1; cookie_domain=lt.example.com" and name
     * "cookie_domain" it returns "lt.example.com". The last matching entry wins, and the result is
     * null when there are no cookies or no match.
     */
    private String getCookieValue(String url, String name) {
        String value = null;
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            String[] cookieList = cookies.split(";");

            for (String cookie : cookieList) {
                if (cookie.contains(name)) {
                    String[] nameAndValue = cookie.split("=");
                    value = nameAndValue[1];
                }
            }
        }
        return value;
    }

    /**
     * Headers sent with every explicit loadUrl in this class: the OS, a fixed version string and
     * ANDROID_ID. Links the page follows on its own carry them only when shouldOverrideUrlLoading
     * loads them again through loadUrl.
     */
    private Map buildExtraHeaders() {
        String androidId = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        Map extraHeaders = new HashMap();
        extraHeaders.put("APP-X-OS", "Android");
        extraHeaders.put("APP-X-VERSION", "1.1.2");
        extraHeaders.put("APP-X-DEVICE-ID", androidId);
        return extraHeaders;
    }

    private String getBaseDomain(String url) {
        String baseDomain = null;
        try {
            URL uri = new URL(url);
            String[] hostParts = uri.getHost().split("\\.");
            baseDomain = hostParts[hostParts.length - 2] + "." + hostParts[hostParts.length - 1];
        } catch (MalformedURLException e) {
        }
        return baseDomain;
    }

    private boolean isSiteUrl(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            if ("https".equals(uri.getScheme()) && host != null) {
                for (String safeHost : getResources().getStringArray(R.array.hosts)) {
                    String siteHost = Uri.parse(safeHost).getHost();
                    if (host.equals(siteHost) || host.endsWith("." + siteHost)) {
                        return true;
                    }
                }
            }
        } catch (URISyntaxException e) {
        }
        return false;
    }

    private String stripQuery(String url) throws URISyntaxException {
        URI uri = new URI(url);
        URI stripped = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment());
        return stripped.toString();
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            webView = findViewById(R.id.activity_main_webview);
            // getResult throws ApiException when sign-in failed or was cancelled; that case is
            // only logged and the WebView stays where it was.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String id_token = account.getIdToken();
            Uri.Builder builder = new Uri.Builder();
            // The callback URL on app_domain carries the ID token and android=1. Because it
            // contains "id_token=", the Google check in shouldOverrideUrlLoading does not
            // intercept it again.
            builder.scheme("https").authority(getString(R.string.app_domain)).appendEncodedPath(getString(R.string.google_login_callback_path)).appendQueryParameter("id_token", id_token).appendQueryParameter("android", "1");
            String google_login_url = builder.build().toString();
            System.out.println("googleLoginUrl");
            webView.loadUrl(google_login_url, buildExtraHeaders());
        } catch (ApiException e) {
            Log.w("AndroidRide", "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * True only if every permission is already granted; with no permissions passed it returns
     * true.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void startFacebookLogin() {

        LoginManager loginManager = LoginManager.getInstance();
        // Logging out first makes the SDK run a fresh login instead of reusing a cached token. The
        // result reaches the FacebookCallback registered in onCreate through callbackManager.
        loginManager.logOut();
        loginManager.logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    private void startGoogleSignIn() {

        // requestIdToken uses the client ID from resources so the account carries an ID token,
        // which handleSignInResult passes to the site.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(getString(R.string.google_oauth_key)).build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Signing out first makes the account picker appear each time. Request code 7 is matched
        // in onActivityResult.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 7);
    }

    /**
     * Builds a chooser around an image picker that allows multiple selection. When a camera app
     * resolves and the temp file can be created, a capture intent is added as an extra option. The
     * result arrives under request code 2.
     */
    private void launchImageChooser() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {

            }
            if (photoFile != null) {
                photoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, getString(R.string.app_domain), photoFile));
            } else {
                // Without an output file the camera option is dropped, and the chooser offers only
                // the picker.
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        if (takePictureIntent != null) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        }
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Photo upload");
        startActivityForResult(chooserIntent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook SDK first; the request codes below then pick the
        // Google (7) and chooser (2) cases.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // 7: Google sign-in result
        if (requestCode == 7) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }

        // 2: file chooser result
        if (requestCode == 2) {
            // Sources are tried in order: several picks through ClipData, one pick through
            // getData, else the camera photo. Picking three images gives ClipData with three items
            // and an array of three. A cancel gives an empty array.
            List<Uri> results = new ArrayList<>();
            if (resultCode == RESULT_OK && uploadCallback != null) {
                try {
                    if (data != null && data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        for (int i = 0; i < count; i++) {
                            Uri image = data.getClipData().getItemAt(i).getUri();
                            results.add(image);
                        }
                    } else if (data != null && data.getData() != null) {
                        Uri image = data.getData();
                        results.add(image);
                    } else if (photoPath != null) {
                        Uri image = Uri.parse(photoPath);
                        results.add(image);
                    }
                } catch (Exception e) {
                }
            }
            Uri[] resultsArray = new Uri[results.size()];
            resultsArray = results.toArray(resultsArray);
            // Returning true from onShowFileChooser commits the activity to calling this callback,
            // so it is answered even with an empty array and then set to null.
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(resultsArray);
                uploadCallback = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        String url = webView.getUrl();
        String homepage = getString(R.string.app_url);
        String root = url.substring(0, url.length() - 1);
        if (root.equals(homepage)) {
            super.onBackPressed();
        } else if (webView.canGoBack()) {
            // Zoom controls are turned off on the way back, because shouldOverrideUrlLoading turns
            // them on only for image and document URLs.
            webView.getSettings().setBuiltInZoomControls(false);
            webView.goBack();
        } else {
            // With no history left, going back goes to the home page instead of closing the
            // activity.
            webView.loadUrl(getString(R.string.app_url), buildExtraHeaders());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        WebView.setWebContentsDebuggingEnabled(true);

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Its code 1 result with no
        // pending download falls through to super in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String postingPermission = "android.permission.POST_NOTIFICATIONS";
            if (!hasPermissions(this, postingPermission)) {
                ActivityCompat.requestPermissions(this, new String[]{postingPermission}, 1);
            }
        }

        // Private preferences file; the "app_token" stored here is read further down.
        SharedPreferences preferences = getSharedPreferences("com.pelmelix.app", Context.MODE_PRIVATE);

        swipeRefresh = findViewById(R.id.swipeContainer);
        progressBar = findViewById(R.id.activity_main_progress_bar);

        webView = findViewById(R.id.activity_main_webview);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);

        // Created before any activity result can arrive, since onActivityResult forwards to it
        // unconditionally.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override public void onSuccess(LoginResult result) {
                handleSuccess(result);

            }

            @Override
            public void onCancel() {
                Log.v("AndroidRide", "***************CANCEL");
            }

            @Override
            public void onError(FacebookException facebookException) {
                Log.v("AndroidRide", "***************ERROR");
            }

            // Formats the token expiry as ISO-like text with a zone offset and loads the Facebook
            // callback path with token_expire and access_token. The token_expire parameter keeps
            // this URL from being intercepted again as a login.
            public void handleSuccess(LoginResult result) {
                SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                String expire = dt.format(result.getAccessToken().getExpires());
                String access_token = result.getAccessToken().getToken();
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("https").authority(getString(R.string.app_domain)).appendEncodedPath(getString(R.string.facebook_login_callback_path)).appendQueryParameter("token_expire", expire).appendQueryParameter("access_token", access_token);
                String facebook_login_url = builder.build().toString();
                webView.loadUrl(facebook_login_url, buildExtraHeaders());
            }

        });

        // The advertising ID lookup runs off the main thread. onPostExecute can only run after
        // onCreate returns, so the first page load below goes out with the default user agent.
        new UserAgentTask(this).execute(new String[0]);

        String androidId = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        Intent linkIntent = getIntent();
        Uri linkData = linkIntent.getData();
        String path = null;
        try {
            // getData is null on a normal launch; the resulting NullPointerException is caught and
            // path stays null.
            path = linkData.toString();
            // A link containing both "code" and "google" shows a dialog whose button starts Google
            // sign-in again.
            if (path.contains("code") && path.contains("google")) {
                new AlertDialog.Builder(webView.getContext(), android.R.style.Theme_Material_Light_Dialog).setTitle("Buvote nukreipti į programėlę").setMessage("Prisijunkite iš naujo").setPositiveButton("Gerai", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        startGoogleSignIn();
                        dialog.cancel();
                    }
                }).show();
            }
        } catch (NullPointerException e) {
        }

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        Bundle extras = linkIntent.getExtras();

        String url = path;
        // A "link" extra takes priority over the data URI.
        if (extras != null && extras.getString("link") != null) {
            url = extras.getString("link");
        }
        // Only the site's own https pages open from another app's link or a notification
        if (url != null && !isSiteUrl(url)) {
            // A rejected link does not abort the start; the fallback below supplies the URL.
            url = null;
        }

        if (url == null) {
            String cookieDomain = getCookieValue(getString(R.string.app_url), "cookie_domain");
            if (cookieDomain != null) {
                url = "https://" + cookieDomain;
            } else {
                url = getString(R.string.app_url);
            }
        }

        // When offline, a dialog closes the activity on "Ok" and the WebView shows about:blank
        // meanwhile. Swipe refresh on about:blank loads the app URL.
        if (!NetworkStatus.isConnected(webView.getContext())) {
            new AlertDialog.Builder(webView.getContext()).setTitle("No Internet connection").setMessage("Application requires internet connection. \nMake sure Wi-Fi or cellular data is turned on then try again").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int id) {
                    finish();
                }
            }).show();
            url = "about:blank";
        } else {
            String token = preferences.getString("app_token", null);
            MessagingService.getAppToken(webView.getContext());
            // Only a token already stored in preferences is registered, together with ANDROID_ID.
            if (token != null) {
                new TokenRegistrar().register(webView.getContext(), androidId, token);
            }
        }

        webView.loadUrl(url, buildExtraHeaders());

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Context context = getApplicationContext();
                String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
                // Android 10 and later download without it, and 13 and later never grant it
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasPermissions(context, storagePermission)) {
                    // The lambda captures this download's arguments; onRequestPermissionsResult
                    // runs it only if the permission is granted.
                    pendingDownload = () -> startDownload(url, userAgent, contentDisposition, mimetype);
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{storagePermission}, 1);
                } else {
                    startDownload(url, userAgent, contentDisposition, mimetype);
                }
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                // Returning false lets the WebView still handle the touch after focus is
                // requested.
                return false;
            }
        });

        webView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pull-to-refresh is enabled only at the top of the page, so scrolling up inside a
                // page does not trigger a reload.
                if (webView.getScrollY() == 0)
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);

            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // about:blank, from an offline start, has nothing useful to reload, so the home
                // page is loaded instead, without the extra headers.
                if (webView.getUrl().equals("about:blank")) {
                    webView.loadUrl(getString(R.string.app_url));
                } else {
                    webView.reload();
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                System.out.println("shouldOverrideUrlLoading2");
                System.out.println(request.getUrl().toString());
                // The Facebook login path is intercepted unless it is a messenger ("msg") or
                // sharer link, or already carries token_expire, as the callback URL from
                // handleSuccess does. indexOf <= 0 treats an absent parameter as "not present".
                if (request.getUrl().toString().contains(getString(R.string.facebook_login_path)) && !request.getUrl().toString().contains("msg") && !request.getUrl().toString().contains("sharer") && request.getUrl().toString().indexOf("token_expire=") <= 0) {
                    startFacebookLogin();
                    return true;
                }

                if (request.getUrl().toString().contains("/dalintis-skelbimu/") && request.getUrl().toString().indexOf("token_expire=") <= 0) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, view.getTitle());
                    Uri.Builder shareBuilder = new Uri.Builder();
                    if (request.getUrl().toString().contains("uniqueId=101")) {
                        shareBuilder.scheme("https").authority(Uri.parse(request.getUrl().toString()).getHost()).appendEncodedPath("nauji-projektai/" + Uri.parse(request.getUrl().toString()).getQueryParameter("uniqueId"));
                    } else {
                        shareBuilder.scheme("https").authority(Uri.parse(request.getUrl().toString()).getHost()).appendEncodedPath(Uri.parse(request.getUrl().toString()).getQueryParameter("uniqueId"));
                    }
                    // Only the scheme, host and path are kept, so any port or query is dropped
                    // before stripQuery runs.
                    String shareUrl = shareBuilder.build().getScheme() + "://" + shareBuilder.build().getHost() + shareBuilder.build().getPath();
                    try {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, stripQuery(shareUrl));
                        startActivity(Intent.createChooser(shareIntent, "Share"));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // The Google login path is intercepted only without id_token, so the callback URL
                // from handleSignInResult passes through.
                if (request.getUrl().toString().contains(getString(R.string.google_login_path)) && request.getUrl().toString().indexOf("id_token=") <= 0) {
                    startGoogleSignIn();
                    return true;
                }
                if (request.getUrl().toString().startsWith("https:") && request.getUrl().toString().contains(getString(R.string.app_url_host))) {
                    String topdir_url = request.getUrl().toString();
                    String app_url = getString(R.string.app_url_domain);
                    // For pages on the app's base domain, host plus app_subdomain is stored as
                    // cookie_domain on app_url, and onCreate starts there on the next launch.
                    if (getBaseDomain(topdir_url).equals(getBaseDomain(app_url))) {
                        String domain = request.getUrl().getHost() + getString(R.string.app_subdomain);
                        String cookieValue = "cookie_domain=" + domain + "; path=/";
                        cookieManager.setCookie(getString(R.string.app_url), cookieValue);
                    }
                    if (!request.getUrl().toString().equals(topdir_url)) {
                        view.loadUrl(request.getUrl().toString(), buildExtraHeaders());
                    }
                }
                String ext = MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString());
                String path = request.getUrl().getPath();
                // Zoom follows the URL. The extension is empty when there is none, so "/a.png"
                // turns zoom on and "/page" turns it off, unless the path contains "storage/get".
                webView.getSettings().setBuiltInZoomControls(ext.matches("jpg|jpeg|png|gif|tif|tiff|bmp|doc") || (path != null && path.contains("storage/get")));
                // The remaining cases are decided by the String overload, whose return value is
                // passed on.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            // Checks run in order and the first match wins. Every path returns true, so the
            // WebView itself never navigates here; allowed pages are loaded again through loadUrl
            // with the extra headers.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (!NetworkStatus.isConnected(view.getContext())) {
                        // Calls the four-argument onReceivedError, which this client does not
                        // override, and then goes on with the checks.
                        onReceivedError(view, -2, "net::ERR_INTERNET_DISCONNECTED", url);
                    }
                    System.out.println(url);
                    if (url.contains(getString(R.string.facebook_login_path)) && !url.contains("msg") && !url.contains("sharer") && url.indexOf("token_expire=") <= 0) {
                        startFacebookLogin();
                        return true;
                    }
                    System.out.println("shouldOverrideUrlLoading1");
                    System.out.println(url);
                    if (url.contains("/dalintis-skelbimu/") && url.indexOf("token_expire=") <= 0) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, view.getTitle());
                        String returnUrl = Uri.parse(url).getScheme() + "://" + Uri.parse(url).getHost() + Uri.parse(url).getQueryParameter("return_url");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, returnUrl);
                        startActivity(Intent.createChooser(shareIntent, "Share"));
                        return true;
                    } else if (url.contains("luminor.") && !url.contains("loginb2b") && !url.contains("loginB2B") && !url.contains("luminorredirect")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }
                    if (url.contains(getString(R.string.google_login_path)) && url.indexOf("id_token=") <= 0) {
                        startGoogleSignIn();
                        return true;
                    }
                    // sms:, messenger, mailto: and tel: links go to the matching system apps;
                    // mailto: uses SENDTO and tel: opens the dialer without calling.
                    if (url.startsWith("sms:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }
                    if (url.startsWith("fb-messenger:") || url.contains("facebook.com/msg")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }
                    if (url.startsWith("mailto:")) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                        return true;
                    }
                    if (url.startsWith("tel:")) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                        return true;
                    }
                    String host = Uri.parse(url).getHost();
                    // A URL without a host, such as an opaque custom-scheme URI, is handed to
                    // whichever app claims it.
                    if (host == null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }
                    // Hosts listed in the resources stay inside the WebView
                    String[] hosts = view.getContext().getResources().getStringArray(R.array.hosts);
                    for (String safeHost : hosts) {
                        if (host.endsWith(Uri.parse(safeHost).getHost())) {
                            view.loadUrl(url, buildExtraHeaders());
                            return true;
                        }
                    }
                    // Any other host opens externally.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    if (url.contains(getString(R.string.app_url_host))) {
                        view.loadUrl(url, buildExtraHeaders());
                    }
                    String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                    String path = Uri.parse(url).getPath();
                    webView.getSettings().setBuiltInZoomControls(ext.matches("jpg|jpeg|png|gif|tif|tiff|bmp|doc") || (path != null && path.contains("storage/get")));
                    return true;
                } catch (android.content.ActivityNotFoundException anfe) {
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Also catches share URLs that load as subresources rather than navigations. It
                // builds the same host/uniqueId text and stops the current load.
                if (url.contains("/dalintis-skelbimu/?")) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, view.getTitle());
                    String returnUrl = null;
                    if (url.contains("uniqueId=101")) {
                        returnUrl = Uri.parse(url).getScheme() + "://" + Uri.parse(url).getHost() + "/nauji-projektai/" + Uri.parse(url).getQueryParameter("uniqueId");
                    } else {
                        returnUrl = Uri.parse(url).getScheme() + "://" + Uri.parse(url).getHost() + "/" + Uri.parse(url).getQueryParameter("uniqueId");
                    }
                    shareIntent.putExtra(Intent.EXTRA_TEXT, returnUrl);
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                    view.stopLoading();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // flush writes in-memory cookies such as cookie_domain to persistent storage.
                cookieManager.flush();
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);
                webView.requestFocus();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                // A new page load ends the pull-to-refresh spinner. Focus is cleared here and
                // taken back in onPageFinished.
                swipeRefresh.setRefreshing(false);
                webView.clearFocus();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only acts when offline; errors while online keep the WebView's default handling.
                if (!NetworkStatus.isConnected(view.getContext())) {
                    view.stopLoading();
                    Toast.makeText(MainActivity.this, "Internet connection error", Toast.LENGTH_SHORT).show();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                String locationPermission = "android.permission.ACCESS_FINE_LOCATION";
                String locationPermissionCoarse = "android.permission.ACCESS_COARSE_LOCATION";
                // The callback and origin are kept for onRequestPermissionsResult (code 1414).
                // When permission is already granted, the origin is allowed without being
                // remembered.
                geoCallback = callback;
                pendingOrigin = origin;
                if (!hasPermissions(MainActivity.this, new String[]{locationPermission, locationPermissionCoarse})) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{locationPermission, locationPermissionCoarse}, 1414);
                } else {
                    callback.invoke(origin, true, false);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                super.onProgressChanged(view, progress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                Context context = getApplicationContext();
                // Only one chooser callback may be pending, so an older one is answered with null
                // before it is replaced.
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(null);
                }
                uploadCallback = filePathCallback;
                String cameraPermission = "android.permission.CAMERA";
                String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
                String readPermission = "android.permission.READ_EXTERNAL_STORAGE";
                // Camera and both storage permissions must all be granted; if any is missing, code
                // 1313 is requested, and the chooser opens from onRequestPermissionsResult.
                if (!hasPermissions(context, new String[]{cameraPermission, storagePermission, readPermission})) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{cameraPermission, storagePermission, readPermission}, 1313);
                } else {
                    launchImageChooser();
                }
                return true;
            }
        });

        // Every page loaded in the WebView can call
        // window.AndroidApplication.toggleShareDialog(text).
        webView.addJavascriptInterface(new JsBridge(this), "AndroidApplication");

        webView.setLayerType((View.LAYER_TYPE_HARDWARE), null);

        webView.requestFocus(View.FOCUS_DOWN);

        WebSettings settings = webView.getSettings();
        // Every load goes to the network and nothing is served from the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // http subresources on https pages are blocked.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(true);
        settings.setDefaultFontSize(16);
        settings.setTextZoom(100);
        // The page is laid out at its viewport meta width and zoomed out to fit the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        // A long press on the WebView now calls onCreateContextMenu.
        registerForContextMenu(webView);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        WebView.HitTestResult hr = webView.getHitTestResult();
        // Only image hits, or images inside links, get the menu; getExtra then holds the image
        // URL.
        if (hr.getType() == WebView.HitTestResult.IMAGE_TYPE || hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.add(0, Menu.FIRST, 0, "Download image? Click here \u00BB").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    String imageUrl = hr.getExtra();

                    if (URLUtil.isValidUrl(imageUrl)) {
                        // Unlike startDownload, this request sets no cookies, no user agent and no
                        // destination folder.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imageUrl));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        dm.enqueue(request);

                        Toast.makeText(MainActivity.this, "Image downloaded successfully...", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, "Sorry.. something went wrong...", Toast.LENGTH_LONG).show();
                    }
                    // Returning false lets normal menu item handling go on.
                    return false;
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 1: download storage permission, 1313: file chooser permissions, 1414: geolocation permissions
        if (requestCode == 1 && pendingDownload != null) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingDownload.run();
            }
            pendingDownload = null;
        } else if (requestCode == 1313) {
            // Only the first result, the camera, is checked. On denial, a plain picker is opened
            // under code 2, so uploadCallback is still answered.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchImageChooser();
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 2);
            }
        } else if (requestCode == 1414 || requestCode == 0) {
            boolean granted = false;
            for (int result : grantResults) {
                // Either location permission is enough; fine denied with coarse granted gives
                // true, which is passed as both allow and retain.
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            geoCallback.invoke(pendingOrigin, granted, granted);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // No WebView state is saved or restored, so a recreated activity loads its start URL again
        // in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public class JsBridge {
        Context context;
        JsBridge(Context c) {
            context = c;
        }

        @android.webkit.JavascriptInterface
        public void toggleShareDialog(final String text) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    // A null or empty text shares the current page URL instead.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text == null || text.equals("") ? webView.getUrl() : text);
                    startActivity(Intent.createChooser(shareIntent, "Share window"));
                }
            });
        }
    }

    /**
     * Fetches the advertising ID in the background and puts it into the WebView's user agent on
     * the main thread. A WeakReference keeps the task from holding the activity alive.
     */
    private static class UserAgentTask extends AsyncTask {

        private WeakReference<MainActivity> activityRef;

        UserAgentTask(MainActivity context) {
            activityRef = new WeakReference<MainActivity>(context);
        }

        /**
         * Returns null when Play services is unavailable or the lookup fails; a null adInfo ends
         * in the caught NullPointerException.
         */
        protected String fetchDeviceId(String... args) {
            String deviceId = null;
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activityRef.get().getApplicationContext());
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            try {
                deviceId = adInfo.getId();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return deviceId;
        }

        protected void applyUserAgent(String deviceId) {
            final WebView webView = activityRef.get().findViewById(R.id.activity_main_webview);
            final WebSettings webSettings = webView.getSettings();
            // Falls back to ANDROID_ID when no advertising ID was obtained.
            String dIdent = deviceId == null ? android.provider.Settings.Secure.getString(webView.getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) : deviceId;
            // Yields "<app_name>/1.1.2 <current agent> EmbeddedBrowser DeviceUID: <id>"; the
            // current agent is read first, so each call appends to whatever is set.
            webSettings.setUserAgentString(String.format("%s/%s %s EmbeddedBrowser DeviceUID: %s", activityRef.get().getApplicationContext().getString(R.string.app_name), "1.1.2", webSettings.getUserAgentString(), dIdent));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // onCreate passes an empty String[], which becomes params itself, so the cast
            // succeeds; the arguments are not used.
            return fetchDeviceId((String[]) params);
        }

        @Override
        protected void onPostExecute(Object deviceId) {
            // The activity may be gone by now, e.g. after a rotation
            if (activityRef.get() != null) {
                applyUserAgent((String) deviceId);
            }
        }
    }
}
