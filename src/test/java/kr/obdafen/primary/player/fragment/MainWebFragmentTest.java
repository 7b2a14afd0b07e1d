/*
 * Robolectric tests of the web page in MainWebFragment: the JavaScript bridge, URL routing in the
 * WebViewClient, progress and the file chooser in the WebChromeClient, and the download listener.
 * start builds MainActivity, finds the fragment in layout_container and reports url_home as the
 * started page. Bridge answers and page loads show up as the WebView's last loaded URL, which is
 * read after idling the main looper. Launched activities are checked through the intents recorded
 * by the activity shadow, and toasts through ShadowToast.
 */
package kr.obdafen.primary.player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import androidkeystore.AndroidKeyStoreProvider;
import kr.obdafen.primary.player.MainActivity;
import kr.obdafen.primary.player.R;
import kr.obdafen.primary.player.SettingsManager;
import kr.obdafen.primary.player.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class MainWebFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainWebFragment fragment;
    private WebView webView;

    @Before
    public void setUp() {
        // Installed before start builds the first activity.
        AndroidKeyStoreProvider.install();
        start(new Intent());
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void start(Intent intent) {
        // Destroys the activity from setUp before a test starts its own, so only one activity is
        // alive at a time.
        if (controller != null) {
            controller.destroy();
        }
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs work the activity posted during setup, so the fragment is in place before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        fragment = (MainWebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_container);
        webView = fragment.getWebViewMain();
        // Reports the home address as the current page; bridgeStoresAndAnswersValues shows the
        // bridge refusing a page from another host, so every bridge call in these tests depends on
        // this line.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, activity.getString(R.string.url_home), null);
    }

    private MainWebFragment.JavaScriptInterface bridge() {
        // Looked up under the interface name that the page's scripts use, taken from resources.
        return (MainWebFragment.JavaScriptInterface) shadowOf(webView)
                .getJavascriptInterface(activity.getString(R.string.javascript_interface_name));
    }

    private String lastUrl() {
        // Idles the main looper first so that any posted loadUrl has run before the last URL is
        // read.
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startedWithWebUrlOpensThatPage() {
        // An intent carrying KEY_WEB_URL opens that address.
        start(new Intent().putExtra(MainActivity.KEY_WEB_URL, "http://localhost:18080/notice"));
        assertEquals("http://localhost:18080/notice", lastUrl());
    }

    @Test
    public void bridgeStoresAndAnswersValues() {
        bridge().setINI("grade", "3");
        // setINI stores the value under the given key in the app's preferences.
        assertEquals("3", PreferenceUtil.getCustomKeyString(activity, "grade", ""));

        bridge().getINI("grade", "none", "c1");
        // getINI answers by loading a javascript URL that calls onEBSAppValue with the callback id
        // and the stored value.
        assertEquals("javascript:onEBSAppValue('c1', '3')", lastUrl());

        bridge().removeINI("grade");
        bridge().getINI("grade", "none", "c2");
        // After removeINI, the default none is returned.
        assertEquals("javascript:onEBSAppValue('c2', 'none')", lastUrl());

        // A page from another host gets no stored values and cannot change them or finish the app.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://example.org/page", null);
        bridge().setINI("grade", "4");
        bridge().getINI("grade", "none", "c3");
        bridge().requestFacebookId();
        bridge().requestFinish();
        // Still the c2 answer, because the c3 request loaded nothing.
        assertEquals("javascript:onEBSAppValue('c2', 'none')", lastUrl());
        // The value removed earlier stays absent, so setINI from the other host did nothing.
        assertEquals("", PreferenceUtil.getCustomKeyString(activity, "grade", ""));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bridgeToastsFinishesAndAnswersFacebookId() {
        bridge().toastShort("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        bridge().requestFacebookId();
        // No Facebook id exists here, so the page gets an empty string; without a function name
        // the callback is onFacebookLogin.
        assertEquals("javascript:onFacebookLogin('')", lastUrl());
        bridge().requestFacebookId("onId");
        // A given function name replaces onFacebookLogin.
        assertEquals("javascript:onId('')", lastUrl());

        bridge().backLiteracy("http://localhost:18080/library");
        assertEquals("http://localhost:18080/library", lastUrl());

        bridge().requestUpdate();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store address is followed by this app's package name.
        assertEquals(activity.getString(R.string.url_play_store) + activity.getPackageName(), store.getDataString());

        bridge().requestFinish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadEndHandsThePushKeyToThePage() {
        SettingsManager.getInstance(activity).setPushKey("key-1");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Progress 100 counts as the end of the page load and passes the push key stored above to
        // setApp.
        chrome.onProgressChanged(webView, 100);
        assertEquals("javascript:setApp('key-1')", lastUrl());
    }

    @Test
    public void webCommandMovesToTheAskedScreenAndUnknownGoesHome() {
        // Loads another page first so that the return to the home URL can be seen.
        webView.loadUrl("http://localhost:18080/other");
        bridge().onWebCommand("move", "", "unknown", "", 0, 0, 0);
        // An unknown page name falls back to url_home.
        assertEquals(activity.getString(R.string.url_home), lastUrl());

        bridge().onWebCommand("move", "", MainActivity.PAGE_DOWNLOAD, "", 0, 0, 0);
        // Idles so that the fragment transaction runs before the container is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_container) instanceof DownloadManager6);
    }

    @Test
    public void urlRoutingKeepsWebPagesAndHandsOthersOut() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false keeps an https page in the WebView, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Each of these is handed out as ACTION_VIEW with the same URI, including the http
        // addresses ending in .pdf and .zip.
        for (String url : new String[]{"tel:0101234", "mailto:a@b.c", "http://localhost/a.pdf", "http://localhost/b.zip"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent out = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(url, out.getDataString());
        }

        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:"));
        // An sms: link opens the messaging app by type, not by URI.
        assertEquals("vnd.android-dir/mms-sms", shadowOf(activity).getNextStartedActivity().getType());

        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent URI is parsed, keeping its scheme zxing and its target package.
        assertEquals("zxing", intent.getScheme());
        assertEquals("com.example.scan", intent.getPackage());

        // about:blank is consumed but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void fileChooserAsksPermissionThenHandsTheChosenFileBack() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // A one-slot array lets the anonymous callback store the result that the test reads.
        final Uri[][] chosen = new Uri[1][];
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onShowFileChooser(webView, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                chosen[0] = value;
            }
        }, null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // With both permissions granted, the fragment starts a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // Delivers the picked item as the result for request code 1; the fragment passes its URI
        // to the callback as a one-element array.
        fragment.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), chosen[0][0]);
    }

    @Test
    public void fileChooserWithoutPermissionShowsTheDeniedMessage() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // No permission is granted in this test, so no chooser starts and the denied message is
        // shown.
        chrome.onShowFileChooser(webView, null, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.message_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webDownloadGoesToTheSystemDownloadManager() {
        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:18080/files/a.pdf", "UA",
                "attachment; filename=\"a.pdf\"", "application/octet-stream", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The type comes from the .pdf name, not from the given application/octet-stream.
        assertEquals("application/pdf", shadowOf(shadowOf(manager).getRequest(0)).getMimeType());

        // Without a file name in the disposition the name comes from the address.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://localhost:18080/files/b.mp3", "UA",
                null, "audio/mpeg", 10);
        assertEquals(2, shadowOf(manager).getRequestCount());
        // The title is the last path segment of the address.
        assertEquals("b.mp3", shadowOf(shadowOf(manager).getRequest(1)).getTitle().toString());
    }
}
