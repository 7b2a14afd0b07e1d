/*
 * Checks that the app's link URIs reach the right activity and effect. Login-result links must end
 * with MainActivity loading a javascript call that carries the id. A download link must be stored
 * and followed by the download-working link. link resolves each URI against the manifest as the
 * system would, and pageAfterLogin chains the result activity to MainActivity and reads what its
 * web view loaded.
 */
package kr.obdafen.primary.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import kr.obdafen.primary.player.fragment.MainWebFragment;

public class DeepLinkTest extends AppTestCase {

    /**
     * When no activity takes the URI, resolveActivity returns null and the test fails with a
     * NullPointerException.
     */
    private Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(app.getPackageName());
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    private String pageAfterLogin(String uri, Class<?> resultActivity) {
        Intent intent = link(uri);
        // Confirms the manifest routes the link to the expected result activity.
        assertEquals(resultActivity.getName(), intent.getComponent().getClassName());
        Intent toMain = shadowOf(Robolectric.buildActivity(resultActivity.asSubclass(android.app.Activity.class), intent).setup().get())
                .getNextStartedActivity();
        // The intent the result activity started is pointed explicitly at MainActivity before it
        // is built.
        toMain.setClass(app, MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        // Runs posted work so the web fragment exists and has issued its load.
        ShadowLooper.idleMainLooper();
        WebView webView = ((MainWebFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.layout_container)).getWebViewMain();
        String url = shadowOf(webView).getLastLoadedUrl();
        // Destroyed so that the next call builds a fresh MainActivity.
        main.destroy();
        return url;
    }

    @Test
    public void loginResultsHandTheIdToThePage() {
        // The id from the fb_Id or google_id query parameter becomes the quoted argument, for
        // example 123 gives onFacebookLogin('123').
        assertEquals("javascript:onFacebookLogin('123')",
                pageAfterLogin("obdafenprimary://fb_login_result?fb_Id=123", FBLoginResultActivity.class));
        assertEquals("javascript:onGoogleLogin('g-9')",
                pageAfterLogin("obdafenprimary://google_login_result?google_id=g-9", GoogleLoginResultActivity.class));
    }

    @Test
    public void downloadRequestIsStoredAndMainOpensAtDownloadWorking() throws Exception {
        String uri = "zoneplayer://download?data=e30=";
        DownloadRequestActivity activity = Robolectric.buildActivity(DownloadRequestActivity.class, link(uri)).setup().get();
        // The follow-up activity starts only after work off the main thread; peek leaves the
        // intent in place for the check two lines below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(uri, DownloadRequestActivity.getDownloadReq(app));
        assertEquals("obdafenprimary://download_working", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
