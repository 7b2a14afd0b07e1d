package kr.obdafen.primary.player;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import androidkeystore.AndroidKeyStoreProvider;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Base of the app's tests: the device key store, and the app's server stood in on loopback at the
 * address the settings name (localhost:18080).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected MockWebServer server;
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start(18080);
    }

    @After
    public void tearDownServer() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until the condition holds, for work that ends on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
