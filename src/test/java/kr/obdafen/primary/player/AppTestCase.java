/*
 * Base for the app's tests. Before each test it clears the app's static singleton state by
 * reflection, installs the key-store provider and starts a mock HTTP server on port 18080; after
 * each test it shuts the server down. Subclasses use app and server directly, and use waitFor to
 * let background work finish.
 */
package kr.obdafen.primary.player;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Callable;

import androidkeystore.AndroidKeyStoreProvider;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Base of the app's tests: the device key store, and the app's server stood in on loopback at the
 * address the settings name (localhost:18080).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * A new server is started for each test, so responses queued in one test never answer another
     * test's requests.
     */
    protected MockWebServer server;
    protected Application app;

    /** The app's process-wide singletons, as a new process starts them. */
    private static final String[][] SINGLETONS = {
            {"kr.obdafen.primary.player.fragment.MainWebFragment", "instance"},
            {"kr.obdafen.primary.player.fragment.DownloadManager6", "instance", "mService", "mRegistered", "handler",
                    "mLayoutProgress", "mActiveDownload", "mMediaMountError", "mUpdateProgress", "mListDownloadReq", "mListListener"},
            {"kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2", "instance"},
            {"kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager", "instance"},
            {"kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4", "activeDownload", "service"},
    };

    /**
     * Each SINGLETONS row is a class name followed by its static field names. Collections are
     * emptied in place; any other field is closed first if it is AutoCloseable, then set to false
     * if boolean, otherwise to null.
     */
    private static void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Class<?> type = Class.forName(singleton[0]);
            for (int i = 1; i < singleton.length; i++) {
                Field field = type.getDeclaredField(singleton[i]);
                field.setAccessible(true);
                if (Collection.class.isAssignableFrom(field.getType())) {
                    ((Collection<?>) field.get(null)).clear();
                } else {
                    // A closeable singleton releases what it holds before its reference is
                    // dropped.
                    if (field.get(null) instanceof AutoCloseable) {
                        ((AutoCloseable) field.get(null)).close();
                    }
                    field.set(null, field.getType() == boolean.class ? false : null);
                }
            }
        }
    }

    @Before
    public void setUpApp() throws Exception {
        // Static fields can outlive a test in the same runtime, so they are reset before anything
        // else touches the app.
        resetSingletons();
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        // The fixed port must match the address in the app's settings, or the app's requests miss
        // the server.
        server.start(18080);
    }

    @After
    public void tearDownServer() throws Exception {
        // Shutting down frees port 18080 for the next test's server.
        server.shutdown();
    }

    /** Runs the main looper until the condition holds, for work that ends on other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Five-second deadline; past it the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Work finished on other threads usually posts back to the main looper, so each round
            // runs it, then sleeps 20 ms.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
