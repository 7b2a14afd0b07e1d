/*
 * Checks the launch path for a user who has already agreed in the guide: the intro finishes and
 * starts MainActivity, whose web fragment loads the home URL. Unlike the other tests it does not
 * extend AppTestCase, so it installs the key-store provider itself and has no mock server and no
 * singleton reset.
 */
package kr.obdafen.primary.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import androidkeystore.AndroidKeyStoreProvider;
import kr.obdafen.primary.player.fragment.MainWebFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Needed before any activity touches the app's key store.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void launchOpensMainActivityWithHomePage() {
        // 안내를 이미 본 사용자
        SettingsManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setAgreePermission(true);
        // With the agreement flag set, the intro skips the guide.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        // Runs posted work so the fragment is attached and has issued its first load before it is
        // read.
        ShadowLooper.idleMainLooper();
        MainWebFragment fragment = (MainWebFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_container);
        WebView webView = fragment.getWebViewMain();
        assertNotNull(webView);
        assertEquals(main.getString(R.string.url_home), shadowOf(webView).getLastLoadedUrl());
        // Destroying the controller ends the activity's lifecycle within this test.
        controller.destroy();
    }
}
