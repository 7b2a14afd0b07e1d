/*
 * Covers the push path through the messaging service and the alert screen. Token updates must be
 * sent to the server with the current push setting and stored, marked as registered only when the
 * server accepts them. An incoming message must raise notification 1024 and start
 * MessageAlertActivity when push is on, and do nothing when it is off. The alert tests build that
 * activity directly and check its badge request, the badge broadcast and its two dialog buttons.
 */
package kr.obdafen.primary.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class PushMessageTest extends AppTestCase {

    /**
     * A new service instance per call, so calls share only what the app itself stores.
     */
    private EBSFireBaseMessagingService service() {
        return Robolectric.buildService(EBSFireBaseMessagingService.class).create().get();
    }

    /**
     * Builds a data-only message; a null imageUrl is put into the map as null.
     */
    private static RemoteMessage message(String title, String imageUrl) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", "새 강의가 올라왔습니다");
        data.put("linkurl", "http://localhost:18080/notice/1");
        data.put("imageurl", imageUrl);
        return new RemoteMessage(data);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newTokenIsRegisteredAndStored() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // With push off, the registration must carry "0" for the use flag.
        SettingsManager.getInstance(app).setUsePush(false);
        service().onNewToken("token-1");

        // Blocks until the service's registration request reaches the server.
        RecordedRequest request = server.takeRequest();
        assertEquals("token-1", request.getRequestUrl().queryParameter(AppInterface.KEY_PUSH_ID));
        assertEquals("0", request.getRequestUrl().queryParameter(AppInterface.KEY_USE));
        // The key is stored after the response, off the main thread, hence the wait.
        waitFor(() -> "token-1".equals(SettingsManager.getInstance(app).getPushKey()));
        assertTrue(SettingsManager.getInstance(app).getKeyRegistration());

        // The server refuses the next token: it is kept, but not as registered.
        server.enqueue(new MockResponse().setResponseCode(500));
        // The 500 queued above answers this second registration.
        service().onNewToken("token-2");
        waitFor(() -> "token-2".equals(SettingsManager.getInstance(app).getPushKey()));
        assertFalse(SettingsManager.getInstance(app).getKeyRegistration());
    }

    /**
     * No push setting is changed here, so the test relies on push counting as on after the reset.
     */
    @Test
    public void messageWithPushOnNotifiesAndOpensTheAlert() {
        service().onMessageReceived(message("공지", null));

        // The notification is looked up by its id, 1024.
        Notification notification = shadowOf(notifications()).getNotification(1024);
        assertEquals("새 강의가 올라왔습니다", shadowOf(notification).getContentText());
        assertEquals(app.getString(R.string.notification_channel_id), notification.getChannelId());
        // The service starts the alert activity itself, with the title and link as extras.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("공지", alert.getStringExtra(MessageAlertActivity.KEY_TITLE));
        assertEquals("http://localhost:18080/notice/1", alert.getStringExtra(MessageAlertActivity.KEY_URL));
    }

    @Test
    public void messageWithPushOffDoesNothing() {
        SettingsManager.getInstance(app).setUsePush(false);
        service().onMessageReceived(message("공지", null));
        // Neither a notification nor an activity may result while push is off.
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void blankTitleFallsBackAndMissingImageGivesTheTextNotification() {
        // The 404 answers the image download, so no picture is available.
        server.enqueue(new MockResponse().setResponseCode(404));
        service().onMessageReceived(message(" ", "http://localhost:18080/missing.png"));

        // A title of only whitespace is replaced with the app name.
        assertEquals(app.getString(R.string.app_name), shadowOf(app).getNextStartedActivity().getStringExtra(MessageAlertActivity.KEY_TITLE));
        Notification notification = shadowOf(notifications()).getNotification(1024);
        // Without an image the notification uses the big-text template.
        assertEquals("android.app.Notification$BigTextStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    /**
     * Queues the badge answer, sets the push key and opens the alert; the first request must be
     * the badge query carrying that key, for example pushId=key-7.
     */
    private MessageAlertActivity alert(String body) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        SettingsManager.getInstance(app).setPushKey("key-7");
        Intent intent = new Intent(app, MessageAlertActivity.class)
                .putExtra(MessageAlertActivity.KEY_TITLE, "공지")
                .putExtra(MessageAlertActivity.KEY_MESSAGE, "본문")
                .putExtra(MessageAlertActivity.KEY_URL, "http://localhost:18080/notice/1");
        MessageAlertActivity activity = Robolectric.buildActivity(MessageAlertActivity.class, intent).setup().get();
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/badgeCount?pushId=key-7", request.getPath());
        return activity;
    }

    @Test
    public void alertConfirmOpensTheMessageAndBadgeIsBroadcast() throws Exception {
        MessageAlertActivity activity = alert("{\"badgeCount\":3}");
        // The badge broadcast follows the response off the main thread, so the test waits for it.
        waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(3, badge.getIntExtra("badge_count", 0));
        // The class name is the package name plus ".IntroActivity".
        assertEquals(app.getPackageName() + ".IntroActivity", badge.getStringExtra("badge_count_class_name"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("본문", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the message; its click result is posted, hence the idle below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://localhost:18080/notice/1", main.getStringExtra(MainActivity.KEY_WEB_URL));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertCancelOnlyClosesAndZeroBadgeSendsNothing() throws Exception {
        MessageAlertActivity activity = alert("{\"badgeCount\":0}");
        // An absence has no condition to wait on, so a fixed 200 ms pause and an idle give the
        // badge response time before checking that nothing was broadcast for a count of 0.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button closes the alert without starting anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
