/*
 * Robolectric tests that follow a web download link to finished files on disk. Each test builds a
 * Base64 link with link and content and passes it to open, which stores the link and starts
 * MainActivity. The tests then check the rows in layout_download, the dialogs and toasts, the
 * queue in ContentsDatabase2, and the requests the mock server received. setUp creates the
 * download service for each test and hands its binder to any bind request, so the activity's
 * downloads run in that instance. Tests that must not start a transfer first turn mobile data off.
 */
package kr.obdafen.primary.player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.obdafen.primary.player.AppTestCase;
import kr.obdafen.primary.player.DownloadRequestActivity;
import kr.obdafen.primary.player.MainActivity;
import kr.obdafen.primary.player.R;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class DownloadManager6Test extends AppTestCase {

    /**
     * 300 KiB, or 307200 bytes, is large enough that a throttled response is still streaming when
     * a test pauses or dismisses it.
     */
    private static final byte[] VIDEO = new byte[300 * 1024];

    private ActivityController<MainActivity> controller;
    private DownloadService4 service;

    @Before
    public void setUp() {
        // Byte i holds i mod 256, so a missing, repeated or shifted chunk makes the file
        // comparisons below fail.
        for (int i = 0; i < VIDEO.length; i++) {
            VIDEO[i] = (byte) i;
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Lets downloads start without Wi-Fi; duplicatesAreCountedAndNotStoredAgain and
        // longPressDeletesTheRow turn this off again so the queue stays where it is.
        ConfigurationManager.setAllowDataNetwork(app, true);
        // The system binds the app's own service: the download service as it runs in the process.
        service = Robolectric.buildService(DownloadService4.class).create().get();
        // Any bindService call for this component receives the binder of the instance built above,
        // so the activity's requests reach this same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService4.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Null when a test failed before open ran.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * One content entry: downurl points at the mock server under /files/<lectureId>.mp4, which are
     * the paths asserted later, and the Korean names check that text survives storage unchanged.
     */
    private static String content(String lectureId, String title) {
        return "{\"sitename\":\"학원\",\"filename\":\"/lec/" + lectureId + ".mp4\",\"filetitle\":\"" + title + "\","
                + "\"courseid\":\"c1\",\"coursename\":\"3학년 수학\",\"teachername\":\"김선생\",\"lectureid\":\"" + lectureId + "\","
                + "\"bookmarklist\":\"\",\"downurl\":\"http://localhost:18080/files/" + lectureId + ".mp4\"}";
    }

    private static String link(String... contents) {
        // Contents are joined as given, so passing the same content twice produces a duplicate
        // entry for the app to detect.
        String json = "{\"siteid\":\"s1\",\"userid\":\"u1\",\"contents\":[" + String.join(",", contents) + "]}";
        // The JSON goes into the data parameter as standard Base64 of its UTF-8 bytes.
        return "zoneplayer://download?data=" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The web's download link as the app takes it: DownloadRequestActivity, then MainActivity. */
    private MainActivity open(String request) throws Exception {
        // The request is stored before setup runs the activity's lifecycle, so it is already in
        // place when MainActivity starts.
        DownloadRequestActivity.setDownloadReq(app, request);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("obdafenprimary://download_working")).setClass(app, MainActivity.class);
        // Kept in the field so that tearDown, or the test itself, can destroy the activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private LinearLayout rows(MainActivity activity) {
        return activity.findViewById(R.id.layout_download);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ArrayList<ZoneDownloadReqData> queue() {
        // Read straight from the database, so this shows the persisted queue and not the rows on
        // screen.
        return ContentsDatabase2.getInstance(app).getDownloadReqInfo();
    }

    @Test
    public void requestsAreDownloadedOneAfterAnotherAndRecordedAsLectures() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(VIDEO)));
        // The second body is short text; the test checks only that l2 is requested and recorded
        // after l1.
        server.enqueue(new MockResponse().setBody("second"));
        // The percent sign in the second title checks that titles reach the row text unchanged.
        MainActivity activity = open(link(content("l1", "수학 1강 덧셈"), content("l2", "2강 100%")));
        waitFor(() -> rows(activity) != null && rows(activity).getChildCount() == 2);
        assertEquals("수학 1강 덧셈", ((TextView) rows(activity).getChildAt(0).findViewById(R.id.tv_lecture_seq_name)).getText().toString());
        assertEquals("2강 100%", ((TextView) rows(activity).getChildAt(1).findViewById(R.id.tv_lecture_seq_name)).getText().toString());
        AlertDialog count = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both format arguments are 2, matching the two entries sent and the two rows shown.
        assertEquals(activity.getString(R.string.message_add_download_0, "2", "2"),
                ((TextView) count.findViewById(android.R.id.message)).getText().toString());

        // Advances the main looper clock so delayed main-thread work runs; each idle below gives
        // the next queued step time to fire while the mock server serves the bodies.
        idle(400);
        // One entry left means the first download has finished and left the queue.
        waitFor(() -> queue().size() == 1);
        idle(1100);
        waitFor(() -> queue().isEmpty());
        idle(1100);
        // Finished requests leave the screen as well as the queue.
        assertEquals(0, rows(activity).getChildCount());
        // takeRequest returns requests in arrival order, so these two lines prove l1 was fetched
        // before l2.
        assertEquals("/files/l1.mp4", server.takeRequest().getPath());
        assertEquals("/files/l2.mp4", server.takeRequest().getPath());

        // Finished files are recorded by site and course, here s1 and c1 from link and content.
        ArrayList<ZoneDownloadData> files = ContentsDatabase2.getInstance(app).getAllFileInfoDetail("s1", "c1");
        assertEquals(2, files.size());
        assertEquals("수학 1강 덧셈", files.get(0).lectureName);
        assertEquals("3학년 수학", files.get(0).courseName);
        File file = new File(files.get(0).filePath);
        // The whole 307200-byte body must match the stored file byte for byte.
        assertTrue(java.util.Arrays.equals(VIDEO, Files.readAllBytes(file.toPath())));
        assertEquals("김선생", ContentsDatabase2.getInstance(app).getCourseInfoDataBySiteID("s1").get(0).teacherName);
        assertEquals("3학년 수학", ContentsDatabase2.getInstance(app).getCourseInfoDataBySiteID("s1").get(0).courseName);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification remains once the queue is empty.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void dismissingTheNotificationStopsTheDownload() throws Exception {
        // The body arrives 16 KiB every 50 ms, which is 19 chunks over about 950 ms, so the
        // download is still running when its notification is dismissed.
        server.enqueue(new MockResponse().setBody(new Buffer().write(VIDEO)).throttleBody(16 * 1024, 50, java.util.concurrent.TimeUnit.MILLISECONDS));
        MainActivity activity = open(link(content("l1", "1강")));
        waitFor(() -> rows(activity) != null && rows(activity).getChildCount() == 1);
        idle(400);
        waitFor(() -> DownloadService4.getActiveDownload() != null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sends the delete intent of the notification with id 1024, as the system does when the
        // user swipes it away.
        shadowOf(notifications).getNotification(1024).deleteIntent.send();
        waitFor(() -> DownloadService4.getActiveDownload() == null);
        // Stopping this way keeps the request in the queue.
        assertEquals(1, queue().size());
    }

    @Test
    public void newerRequiredVersionAsksForTheUpdateAndParseFailuresToast() throws Exception {
        // Inserts reqversion 9.0 at the start of the single content object, ahead of sitename.
        MainActivity activity = open(link(content("l1", "1강").replace("{\"sitename\"", "{\"reqversion\":\"9.0\",\"sitename\"")));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_message_update), ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        // A request that needs a newer app adds no row.
        assertEquals(0, rows(activity).getChildCount());
        // Declining the update finishes the activity.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(activity.isFinishing());
        // Destroyed here because open overwrites controller, and tearDown would otherwise reach
        // only the second activity.
        controller.destroy();

        // A link with an unknown host fails, and the expected toast carries -1002.
        open("zoneplayer://unknown?data=e30=");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("-1002"));
    }

    @Test
    public void duplicatesAreCountedAndNotStoredAgain() throws Exception {
        // With mobile data refused and no Wi-Fi, requests are stored but none starts, so the queue
        // can be counted as it stands.
        ConfigurationManager.setAllowDataNetwork(app, false);
        MainActivity activity = open(link(content("l1", "1강"), content("l1", "1강"), content("l2", "2강")));
        waitFor(() -> rows(activity) != null && rows(activity).getChildCount() == 2);
        assertEquals(2, queue().size());
        AlertDialog count = (AlertDialog) ShadowDialog.getLatestDialog();
        // The arguments 2, 3 and 1 match the two stored requests, the three entries sent and the
        // one repeated lectureid.
        assertEquals(activity.getString(R.string.message_add_download_1, "2", "3", "1"),
                ((TextView) count.findViewById(android.R.id.message)).getText().toString());
        // Not on Wi-Fi and mobile data not allowed: nothing starts.
        assertEquals(activity.getString(R.string.message_no_wifi_no_download), ShadowToast.getTextOfLatestToast());
        assertNull(DownloadService4.getActiveDownload());
    }

    @Test
    public void stoppedDownloadResumesFromItsPartialFile() throws Exception {
        // Throttled like the dismissal test so the pause lands mid-transfer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(VIDEO)).throttleBody(16 * 1024, 50, java.util.concurrent.TimeUnit.MILLISECONDS));
        MainActivity activity = open(link(content("l1", "1강")));
        waitFor(() -> rows(activity) != null && rows(activity).getChildCount() == 1);
        idle(400);
        // Waits until the request is still queued and the active download has counted some bytes,
        // so there is a partial file to resume.
        waitFor(() -> queue().isEmpty() ? false : DownloadService4.getActiveDownload() != null
                && DownloadService4.getActiveDownload().DOWNLOAD_REQ_DATA.downloadSize > 0);

        // The pause_resume button of the row first stops the download.
        rows(activity).getChildAt(0).findViewById(R.id.iv_pause_resume).performClick();
        waitFor(() -> DownloadService4.getActiveDownload() == null);
        idle(1100);
        // A paused request keeps its row.
        assertEquals(1, rows(activity).getChildCount());
        // The partial file sits under the storage root at siteid/lectureid.mp4, here s1/l1.mp4.
        File partial = new File(ContentFileManager.getInstance(app).getCurrentPath(), "s1/l1.mp4");

        RecordedRequest first = server.takeRequest();
        // The first fetch starts at byte zero and sends no Range header.
        assertNull(first.getHeader("Range"));
        long have = partial.length();
        assertTrue(have > 0 && have < VIDEO.length);
        // Serves only the missing tail under status 206: with have at 100000, the body is bytes
        // 100000 to 307199, which is 207200 bytes.
        server.enqueue(new MockResponse().setResponseCode(206).setBody(new Buffer().write(VIDEO, (int) have, VIDEO.length - (int) have)));

        idle(4100);
        // A second press on the same button resumes the download.
        rows(activity).getChildAt(0).findViewById(R.id.iv_pause_resume).performClick();
        idle(1100);
        waitFor(() -> ContentsDatabase2.getInstance(app).getAllFileInfoDetail("s1", "c1").size() == 1);
        // The resumed request asks for bytes=have-, continuing exactly where the partial file
        // ends.
        assertEquals("bytes=" + have + "-", server.takeRequest().getHeader("Range"));
        // The partial file plus the tail must rebuild the original 307200 bytes.
        assertTrue(java.util.Arrays.equals(VIDEO, Files.readAllBytes(partial.toPath())));
    }

    @Test
    public void longPressDeletesTheRow() throws Exception {
        ConfigurationManager.setAllowDataNetwork(app, false);
        MainActivity activity = open(link(content("l1", "1강"), content("l2", "2강")));
        waitFor(() -> rows(activity) != null && rows(activity).getChildCount() == 2);
        // A long press on the first row, which is l1, asks for confirmation in a dialog.
        rows(activity).getChildAt(0).performLongClick();
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Confirming removes both the row and the queued request, and l2, the second entry,
        // remains.
        assertEquals(1, rows(activity).getChildCount());
        assertEquals(1, queue().size());
        assertEquals("l2", queue().get(0).lectureID);
    }

    @Test
    public void queuedRequestsComeBackAfterTheAppCloses() throws Exception {
        // Writes a request straight into the database before any activity exists, as if it were
        // left over from an earlier run of the app.
        ZoneDownloadReqData data = new ZoneDownloadReqData();
        data.siteID = "s1";
        data.lectureID = "l9";
        data.lectureName = "9강";
        data.downloadResult = 2;
        data.fileSize = 1000;
        data.downloadSize = 250;
        ContentsDatabase2.getInstance(app).addDownloadReqInfo(data, 5, 1, 0);

        // No link carries content here, so the one row asserted below comes from the request
        // stored above.
        MainActivity activity = open("");
        idle(100);
        assertEquals(1, rows(activity).getChildCount());
        // 250 of 1000 bytes gives 25 percent, shown with a space before the sign.
        assertEquals("25 %", ((TextView) rows(activity).getChildAt(0).findViewById(R.id.tv_rate)).getText().toString());
        assertFalse(queue().isEmpty());
    }
}
