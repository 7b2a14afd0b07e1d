/*
 * Walks the first-run guide end to end. The intro sends a new user to the guide, whose pages are
 * stepped by clicking buttons found by their text. Agreeing turns push on, and finishing registers
 * a push token with the mock server before the intro is started again. The second intro run then
 * goes straight to MainActivity, which shows the guide is remembered. button and findText are
 * depth-first searches of the view tree that return the first match or null.
 */
package kr.obdafen.primary.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class GuideActivityTest extends AppTestCase {

    /**
     * Only visible buttons with exactly this text match, so a hidden button with the same label is
     * skipped; a null result makes the caller's performClick throw.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText()) && view.getVisibility() == View.VISIBLE) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void firstStartShowsTheGuideThenRegistersAndGoesOnToMain() throws Exception {
        // One queued answer, for the push registration that finishing the guide sends.
        server.enqueue(new MockResponse().setBody("ok"));

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent guideIntent = shadowOf(intro).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        View root = guide.getWindow().getDecorView();
        // findText returns its argument when a matching view exists and null otherwise, so this
        // equality asserts that the page title is shown.
        assertEquals(guide.getString(R.string.request_permission_title), findText(root, guide.getString(R.string.request_permission_title)));

        button(root, "다음").performClick();
        assertEquals(guide.getString(R.string.request_push_alarm_title), findText(root, guide.getString(R.string.request_push_alarm_title)));
        // Push is forced off first, so the true value checked after the click can only come from
        // the agree button.
        SettingsManager.getInstance(app).setUsePush(false);
        button(root, guide.getString(R.string.agree)).performClick();
        assertTrue(SettingsManager.getInstance(app).getUsePush());

        button(root, "완료").performClick();
        // Runs the work the finish button posted before checking that the guide closed.
        ShadowLooper.idleMainLooper();
        assertTrue(guide.isFinishing());
        Intent again = shadowOf(guide).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), again.getComponent().getClassName());

        // takeRequest blocks until the app's registration request arrives.
        RecordedRequest request = server.takeRequest();
        assertEquals("/push/registration", request.getRequestUrl().encodedPath());
        String token = request.getRequestUrl().queryParameter(AppInterface.KEY_PUSH_ID);
        assertFalse(token.isEmpty());
        // "1" matches the push setting that the agree button turned on.
        assertEquals("1", request.getRequestUrl().queryParameter(AppInterface.KEY_USE));
        assertEquals("android", request.getRequestUrl().queryParameter(AppInterface.KEY_DEVICE_OS));
        // The token is stored after the response, off the main thread, so the test waits for it.
        waitFor(() -> token.equals(SettingsManager.getInstance(app).getPushKey()));
        assertTrue(SettingsManager.getInstance(app).getKeyRegistration());

        // Reuses the intent the guide started, as the system would.
        IntroActivity second = Robolectric.buildActivity(IntroActivity.class, again).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    private static String findText(View view, String text) {
        // Unlike button, this search ignores visibility.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return text;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
