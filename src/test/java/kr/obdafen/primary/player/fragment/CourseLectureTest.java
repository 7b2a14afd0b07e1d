/*
 * Exercises the downloaded-course screens inside MainActivity against the app's ContentsDatabase2.
 * Each test stores fake lecture files and course rows with record, opens the course list with
 * danchooPageMove, and drives rows by clicking views found in the current fragment's RecyclerView.
 * The tests cover days-left and expired display, playback intents with and without certificates,
 * DRM answers through the fragment's private task, deleting courses and lectures, and a dragged
 * order being saved. idle advances the main looper by 100 ms and runs before lists are read, so
 * pending layout and fragment transactions are applied.
 */
package kr.obdafen.primary.player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.obdafen.primary.player.AppTestCase;
import kr.obdafen.primary.player.MainActivity;
import kr.obdafen.primary.player.R;
import kr.obdafen.primary.player.component.ItemTouchHelperCallback;
import kr.obdafen.primary.player.view.ProgressDialog;
import okhttp3.mockwebserver.MockResponse;

public class CourseLectureTest extends AppTestCase {

    // The site whose courses the course list shows.
    private static final String SITE = "ebs";
    /**
     * Seconds in a day: certificate end times here are in seconds, matching currentTimeMillis /
     * 1000.
     */
    private static final long DAY = 86400L;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // A fresh MainActivity per test, built after the base class has reset the singletons and
        // started the server.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, so it is destroyed here only if still alive.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private void idle() {
        // Moves the main looper's clock forward 100 ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Writes a three-byte file for the lecture and stores its record with fileID "ebs:" plus the
     * lecture id, then adds a course row for courseID. isCert marks a certified lecture and
     * certEnd is its end in seconds, 0 when unused.
     */
    private ZoneDownloadData record(String courseID, String lectureID, int isCert, long certEnd) throws Exception {
        File file = new File(app.getFilesDir(), lectureID + ".mp4");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ZoneDownloadData data = new ZoneDownloadData();
        data.fileID = SITE + ":" + lectureID;
        data.filePath = file.getPath();
        data.fileName = lectureID + ".mp4";
        data.siteID = SITE;
        data.userID = "u1";
        data.courseID = courseID;
        data.courseName = "과정 " + courseID;
        data.lectureID = lectureID;
        data.lectureName = "강의 " + lectureID;
        data.durationTime = "90";
        data.isCert = isCert;
        data.certEndTime = certEnd;
        ContentsDatabase2 db = ContentsDatabase2.getInstance(app);
        db.addFileInfo(data);
        CourseInfoData course = new CourseInfoData();
        course.siteID = SITE;
        course.courseID = courseID;
        course.courseName = data.courseName;
        course.teacherName = "김선생";
        course.courseURL = "http://localhost:18080/course/" + courseID;
        db.addCourseInfo(course);
        return data;
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_container);
    }

    private RecyclerView list(int id) {
        idle();
        // Looks inside the fragment currently in the container, so the list must belong to the
        // page on screen.
        return current().getView().findViewById(id);
    }

    private View row(int listId, int position, int viewId) {
        RecyclerView list = list(listId);
        // A position that is not laid out gives a null holder, and the lookup throws.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId);
    }

    private void openCourses() {
        // Opens the course page with an empty argument; idle applies the fragment change.
        activity.danchooPageMove(MainActivity.PAGE_COURSE, "");
        idle();
    }

    private void openLectures(int coursePosition) {
        row(R.id.rv_course, coursePosition, R.id.row_course).performClick();
        idle();
    }

    /**
     * Idles first so the dialog raised by the preceding click exists before its positive button is
     * pressed.
     */
    private void confirm() {
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void courseListShowsDaysLeftAndOpensTheLectures() throws Exception {
        // Now in seconds. 10 days plus 3600 s is 867600 s, which is ten days and an hour, so the
        // row must show 10 days while the test runs.
        long now = System.currentTimeMillis() / 1000;
        record("c1", "l1", 1, now + 10 * DAY + 3600);
        record("c2", "l2", 0, 0);
        openCourses();
        // One row per course: c1 and c2.
        assertEquals(2, list(R.id.rv_course).getAdapter().getItemCount());
        String endTime = ((TextView) row(R.id.rv_course, 0, R.id.tv_end_time)).getText().toString();
        assertTrue(endTime, endTime.endsWith(activity.getString(R.string.remain_time) + ": 10" + activity.getString(R.string.day)));
        // A course without a certificate shows the no-expiry text.
        assertEquals(activity.getString(R.string.no_expired), ((TextView) row(R.id.rv_course, 1, R.id.tv_end_time)).getText().toString());

        openLectures(0);
        assertTrue(current() instanceof LectureFragment);
        assertEquals("과정 c1", ((TextView) current().getView().findViewById(R.id.tv_course_name)).getText().toString());
        // The lecture page shows the chosen course's name and its lectures.
        assertEquals("강의 l1", ((TextView) row(R.id.rv_lecture, 0, R.id.tv_lecture_name)).getText().toString());
    }

    @Test
    public void expiredCourseSaysSoAndInfoDialogGoesToTheCoursePage() throws Exception {
        // The certificate ended two days ago.
        record("c1", "l1", 1, System.currentTimeMillis() / 1000 - 2 * DAY);
        record("c2", "l2", 0, 0);
        openCourses();
        // The expired row, recycled for the other course, loses its gray look.
        RecyclerView courses = list(R.id.rv_course);
        RecyclerView.ViewHolder expired = courses.findViewHolderForAdapterPosition(0);
        // The expired row's thumbnail is grayed with a color filter.
        assertTrue(((android.widget.ImageView) expired.itemView.findViewById(R.id.iv_course_thumb)).getColorFilter() != null);
        // Rebinding the holder to the other course must clear the filter and give the name the
        // same color as the teacher line.
        courses.getAdapter().bindViewHolder(expired, 1);
        assertEquals(null, ((android.widget.ImageView) expired.itemView.findViewById(R.id.iv_course_thumb)).getColorFilter());
        assertEquals(((TextView) expired.itemView.findViewById(R.id.tv_teacher)).getCurrentTextColor(),
                ((TextView) expired.itemView.findViewById(R.id.tv_course_name)).getCurrentTextColor());
        // Binds the holder back to the expired course before clicking it.
        courses.getAdapter().bindViewHolder(expired, 0);
        openLectures(0);
        // An expired course does not open; the course page stays and shows the expired toast.
        assertTrue(current() instanceof CourseFragment);
        assertEquals(activity.getString(R.string.expired), ShadowToast.getTextOfLatestToast());

        // The row's iv_reorder view opens an info dialog; confirming it opens the course URL in
        // the web fragment.
        row(R.id.rv_course, 0, R.id.iv_reorder).performClick();
        confirm();
        assertTrue(current() instanceof MainWebFragment);
        assertEquals("http://localhost:18080/course/c1",
                shadowOf(((MainWebFragment) current()).getWebViewMain()).getLastLoadedUrl());
    }

    @Test
    public void lecturePlaysWithoutCertificateAndCertifiedOneIsRefused() throws Exception {
        // isCert 0: this lecture needs no certificate.
        ZoneDownloadData free = record("c1", "l1", 0, 0);
        record("c1", "l2", 1, System.currentTimeMillis() / 1000 + 30 * DAY);
        openCourses();
        openLectures(0);

        row(R.id.rv_lecture, 0, R.id.row_lecture).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayer2Activity.class.getName(), play.getComponent().getClassName());
        // The player is started with a download_play URI.
        assertEquals("download_play", play.getData().getHost());
        // The query holds JSON with escaped slashes, so every "/" in the file path appears as "\/"
        // after the "file:\/\/" prefix.
        assertTrue(Uri.decode(play.getData().getEncodedQuery()).contains("\"mrl\":\"file:\\/\\/" + free.filePath.replace("/", "\\/")));

        // The DRM library has no local certificate: a certified lecture does not play.
        row(R.id.rv_lecture, 1, R.id.row_lecture).performClick();
        // Lets the refusal dialog be shown.
        idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_message_invalid_cert),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // No player was started for the certified lecture.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void drmAuthAnswerStopsOrPlays() throws Exception {
        ZoneDownloadData lecture = record("c1", "l1", 1, System.currentTimeMillis() / 1000 + 30 * DAY);
        // Set only on the in-memory record, after it was stored; the task below receives this
        // object.
        lecture.drmURL = "http://localhost:18080/drm";
        lecture.isDrmAuth = 1;
        openCourses();
        openLectures(0);
        // The DRM check runs behind the certificate check, which the DRM library refuses here.
        Class<?> task = Class.forName(LectureFragment.class.getName() + "$DRMAuthAsyncTask");
        // The task is a private inner class, so its constructor takes the fragment first and then
        // a boolean, and must be made accessible.
        Constructor<?> constructor = task.getDeclaredConstructor(LectureFragment.class, boolean.class);
        constructor.setAccessible(true);

        // A code "0" answer refuses playback and shows the server's message in a dialog.
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"message\":\"다른 기기에서 인증됨\"}"));
        ((android.os.AsyncTask<ZoneDownloadData, Void, ?>) constructor.newInstance(current(), true)).execute(lecture);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("다른 기기에서 인증됨", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // The DRM request carries mode=DRM.
        assertEquals("DRM", server.takeRequest().getRequestUrl().queryParameter("mode"));

        // A body of "1" lets the lecture play.
        server.enqueue(new MockResponse().setBody("1"));
        ((android.os.AsyncTask<ZoneDownloadData, Void, ?>) constructor.newInstance(current(), true)).execute(lecture);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The play URI's query then holds a JSON-escaped http URL on localhost.
        assertTrue(Uri.decode(shadowOf(activity).getNextStartedActivity().getData().getEncodedQuery()).contains("http:\\/\\/localhost:"));

        // The request fails after the user has left: nothing is shown and nothing crashes.
        server.enqueue(new MockResponse().setResponseCode(500).setHeadersDelay(300, java.util.concurrent.TimeUnit.MILLISECONDS));
        // The queued 500 arrives only after a 300 ms header delay, so the activity is destroyed
        // before the task's result comes back.
        android.os.AsyncTask<ZoneDownloadData, Void, ?> late = (android.os.AsyncTask<ZoneDownloadData, Void, ?>) constructor.newInstance(current(), true);
        late.execute(lecture);
        // Counts the dialogs shown so far; the count must be unchanged once the task has finished.
        int dialogs = ShadowDialog.getShownDialogs().size();
        controller.pause().stop().destroy();
        waitFor(() -> late.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void courseIsDeletedAfterTheScreenPausedAndResumed() throws Exception {
        record("c1", "l1", 0, 0);
        record("c2", "l2", 0, 0);
        openCourses();
        // Pausing and resuming first is the case under test: deleting must still work afterwards.
        controller.pause().resume();
        // A long click on a course row asks to delete it; confirm accepts.
        row(R.id.rv_course, 0, R.id.row_course).performLongClick();
        confirm();
        // The waiting spinner stays through a back press.
        android.app.Dialog waiting = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ProgressDialog.DIALOG_TAG)).getDialog();
        // A back press on the waiting dialog must not dismiss it.
        waiting.onBackPressed();
        assertTrue(waiting.isShowing());
        // The deletion runs off the main thread, so the test waits until the list shows one
        // course.
        waitFor(() -> list(R.id.rv_course).getAdapter().getItemCount() == 1);
        // The database holds one course for the site afterwards.
        assertEquals(1, ContentsDatabase2.getInstance(app).getCourseInfoDataBySiteID(SITE).size());
    }

    @Test
    public void rowsAreDeletedOneByOneOrByCheckingThem() throws Exception {
        ZoneDownloadData first = record("c1", "l1", 0, 0);
        record("c1", "l2", 0, 0);
        record("c1", "l3", 0, 0);
        openCourses();
        openLectures(0);

        // A long click and a confirm delete one lecture, its file and its record.
        row(R.id.rv_lecture, 0, R.id.row_lecture).performLongClick();
        confirm();
        waitFor(() -> list(R.id.rv_lecture).getAdapter().getItemCount() == 2);
        assertFalse(new File(first.filePath).exists());
        assertEquals(null, ContentsDatabase2.getInstance(app).getFileInfoDetail(first.fileID));

        // The delete icon in the action bar's custom view starts a selection step.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.iv_delete).performClick();
        idle();
        // Searched from the root view, since the check-all box may lie outside the fragment's own
        // view.
        View checkAll = current().getView().getRootView().findViewById(R.id.iv_check);
        checkAll.performClick();
        idle();
        ((View) checkAll.getParent()).findViewById(R.id.iv_delete).performClick();
        waitFor(() -> {
            // Each poll idles the looper so list updates posted from the deletion are applied.
            idle();
            return list(R.id.rv_lecture).getAdapter().getItemCount() == 0;
        });
        assertEquals(0, ContentsDatabase2.getInstance(app).getAllFileInfoDetail(SITE, "c1").size());
    }

    @Test
    public void draggedOrderIsSavedAndComesBack() throws Exception {
        record("c1", "l1", 0, 0);
        record("c1", "l2", 0, 0);
        openCourses();
        openLectures(0);
        RecyclerView lectures = list(R.id.rv_lecture);
        // Calls onMove directly in place of a drag, moving the first lecture past the second.
        new ItemTouchHelperCallback().onMove(lectures, lectures.findViewHolderForAdapterPosition(0), lectures.findViewHolderForAdapterPosition(1));
        assertEquals("강의 l2", ((TextView) row(R.id.rv_lecture, 0, R.id.tv_lecture_name)).getText().toString());

        // Leaving for another page must save the new order; the save is asynchronous, so the test
        // polls the three-argument query with true until l2 comes first.
        activity.danchooPageMove("", "");
        waitFor(() -> {
            ArrayList<ZoneDownloadData> saved = ContentsDatabase2.getInstance(app).getAllFileInfoDetail(SITE, "c1", true);
            return saved.get(0).lectureID.equals("l2");
        });
        // Reopening the course rebuilds the list from the database, so l2 must still be first.
        openCourses();
        openLectures(0);
        assertEquals("강의 l2", ((TextView) row(R.id.rv_lecture, 0, R.id.tv_lecture_name)).getText().toString());
    }
}
