/*
 * Tests the floating popup player that takes over playback from the full-screen player. openPopup
 * stores rate-blocked play data starting at 30 s with a 40 s limit, runs MediaPlayerActivity until
 * loading ends, lets 2 s play, and taps the popup control. It then builds PopupPlayerService from
 * the intent that tap started and finds the PopupPlayerView among the windows added to the window
 * manager. Finally it reports the view's surface as created and waits for it to play. Tests then
 * act on the popup through clicks, its listeners and onEvent, and check the window, the handed
 * data, the service's start and stop, and reports to the server.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import okhttp3.mockwebserver.MockResponse;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.obdafen.primary.player.AppTestCase;

public class PopupPlayerTest extends AppTestCase {

    /**
     * Kept so tearDown can destroy the service when a test has not done so itself; a test that
     * destroys it clears this field.
     */
    private ServiceController<PopupPlayerService> service;

    @Before
    public void setUp() {
        // The device's media framework: every source is a one-minute video that takes 500 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        ShadowMediaPlayer.resetStaticState();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The full-screen player of rate-blocked play data (MediaPlayerActivity) hands its playback to the popup. */
    private PopupPlayerView openPopup() throws Exception {
        return openPopup(new ZonePlayerData());
    }

    /**
     * rateOff 1 keeps playback on MediaPlayerActivity, and the setter stores the data where the
     * popup-return intent picks it up.
     */
    private PopupPlayerView openPopup(ZonePlayerData data) throws Exception {
        data.rateOff = "1";
        data.mrl = "http://localhost:18080/video.mp4";
        data.playTitle = "1강";
        data.playCurTime = "30";
        data.progressTime = "40";
        MediaPlayerActivity.setContentsData(data);
        Intent intent = new Intent(MediaPlayerActivity.ACTION_RETURN_FROM_POPUP).setClass(app, MediaPlayerActivity.class);
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        // Polls in 50 ms steps, covering the 500 ms preparation, until the loading view is gone.
        waitFor(() -> {
            idle(50);
            return player.findViewById(R.id.player_loading).getVisibility() == View.GONE;
        });
        // 2 s of playback from 30 s, so the popup gets a position of about 32 s.
        idle(2000);
        player.findViewById(R.id.player_popup).performClick();

        // Builds the service from the intent the popup control started and delivers one start
        // command with flags 0 and start id 1.
        service = Robolectric.buildService(PopupPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The device creates the popup's video surface as soon as its window is added.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        shadowOf(Looper.getMainLooper()).idle();
        PopupPlayerView popup = null;
        // Keeps the last PopupPlayerView among all added windows and skips any other window.
        for (View window : windowManager.getViews()) {
            popup = window instanceof PopupPlayerView ? (PopupPlayerView) window : popup;
        }
        SurfaceView surface = popup.findViewById(R.id.surface_player);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks by itself, so the test calls surfaceCreated
        // on each; the wait below expects the player to exist and play only after this.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        PopupPlayerView shown = popup;
        waitFor(() -> {
            idle(100);
            return shown.player != null && shown.player.isPlaying();
        });
        return shown;
    }

    @Test
    public void popupShowsOverTheScreenAndGoesOnFromTheHandedPosition() throws Exception {
        // Every request gets an ok body, so each report the popup sends is answered.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return new MockResponse().setBody("ok");
            }
        });
        PopupPlayerView popup = openPopup();
        assertEquals(app.getString(R.string.notification_popup_text),
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
        // The popup must go on from the handed position of about 32 s, not from 0.
        assertTrue(popup.player.getCurrentPosition() >= 32000);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) popup.getLayoutParams()).type);

        // Each periodic report carries the position of its own moment.
        popup.data.lmsURL = "http://localhost:18080/lms";
        // With a report URL and a period set on the popup's data, the task is built by hand and
        // run after 3 s of looper time, outside any schedule.
        popup.data.lmsTime = "60";
        PopupPlayerView.LMSTimerTask2 report = popup.new LMSTimerTask2();
        idle(3000);
        report.run();
        okhttp3.mockwebserver.RecordedRequest sent;
        // Skips requests that are not to /lms, such as the media fetch, until the report arrives.
        do {
            sent = server.takeRequest();
        } while (!sent.getPath().startsWith("/lms"));
        // playcurtime is the position at the moment of the run in whole seconds, so 35400 ms would
        // give 35.
        assertEquals(String.valueOf(popup.player.getCurrentPosition() / 1000), sent.getRequestUrl().queryParameter("playcurtime"));
    }

    @Test
    public void localSubtitlesOfTheHandedContentAreKept() throws Exception {
        java.io.File smi = new java.io.File(app.getFilesDir(), "1.smi");
        java.nio.file.Files.write(smi.toPath(), "<SAMI><BODY><SYNC Start=1000><P Class=KRCC>첫째</BODY></SAMI>".getBytes("UTF-8"));
        ZonePlayerData data = new ZonePlayerData();
        SubtitlesData subtitles = new SubtitlesData();
        subtitles.subtitlesPath = smi.getPath();
        data.arrayListSubtitles.add(subtitles);
        PopupPlayerView popup = openPopup(data);
        // The one local subtitle entry in the handed data must still be there after the hand-over.
        assertEquals(1, popup.data.arrayListSubtitles.size());
    }

    @Test
    public void playPauseAndTapShowsAndHidesTheControls() throws Exception {
        PopupPlayerView popup = openPopup();
        // onEvent with a null event acts as a tap: the first shows the header, the second hides
        // it; idle(0) runs posted work without moving the clock.
        popup.onEvent(null, 0, 0, 0);
        idle(0);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.player_header).getVisibility());
        popup.onEvent(null, 0, 0, 0);
        idle(0);
        assertEquals(View.GONE, popup.findViewById(R.id.player_header).getVisibility());
        popup.findViewById(R.id.player_play).performClick();
        idle(0);
        assertTrue(!popup.player.isPlaying());
        // Paused time is no study time.
        long studied = popup.mStudyTime;
        // Sleeps 2.1 s of real time rather than looper time, and the study time must not grow
        // while paused.
        Thread.sleep(2100);
        assertEquals(studied, popup.mStudyTime);
        popup.findViewById(R.id.player_play).performClick();
        idle(0);
        assertTrue(popup.player.isPlaying());
    }

    @Test
    public void backReopensTheFullScreenPlayerWithThePopupsTimes() throws Exception {
        PopupPlayerView popup = openPopup();
        // 3 s of playback after the 32 s hand-over. Back then copies the position in whole seconds
        // and the study time into the data and leaves progressTime at 40. It also reopens
        // MediaPlayerActivity and stops the service.
        idle(3000);
        popup.findViewById(R.id.player_back).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(MediaPlayerActivity.ACTION_RETURN_FROM_POPUP, back.getAction());
        assertEquals(String.valueOf(popup.player.getCurrentPosition() / 1000), popup.data.playCurTime);
        assertEquals(String.valueOf(popup.mStudyTime), popup.data.studyTime);
        assertTrue(popup.mStudyTime >= 2);
        assertEquals("40", popup.data.progressTime);
        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void dragKeepsThePopupOnTheScreenAndCloseEndsIt() throws Exception {
        PopupPlayerView popup = openPopup();
        // Dragging far off the top left pins the window at 0,0; dragging far past the bottom right
        // pins it at the screen size minus the window size.
        popup.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        popup.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, -5000, -5000, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        popup.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 9000, 9000, 0));
        Point screen = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
        // The window's centre is kept in whole pixels, so an odd size may sit one pixel short.
        assertEquals(screen.x - params.width, params.x, 1);
        assertEquals(screen.y - params.height, params.y, 1);

        // Finish stops the service; destroying it here and clearing the field keeps tearDown from
        // destroying it again.
        popup.findViewById(R.id.player_finish).performClick();
        assertEquals(PopupPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Closing also ends the capture watch.
        service.destroy();
        service = null;
        assertEquals(null, popup.timerDetectCapture);
    }

    @Test
    public void exoPopupPlaysWithItsRateControl() throws Exception {
        // A 44-byte body of zeros is all the media the server returns; this popup is started
        // straight from the service, without rateOff, and the window it adds is an
        // ExoPopupPlayerView.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[44])));
        ZonePlayerData data = new ZonePlayerData();
        data.mrl = "http://localhost:18080/video.wav";
        data.playCurTime = "0";
        new PopupPlayerService().startService(app, data);
        service = Robolectric.buildService(PopupPlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        ExoPopupPlayerView popup = null;
        for (View window : windowManager.getViews()) {
            popup = window instanceof ExoPopupPlayerView ? (ExoPopupPlayerView) window : popup;
        }
        popup.findViewById(R.id.rate_up).performClick();
        assertEquals("X 1.1", ((android.widget.TextView) popup.findViewById(R.id.player_rate)).getText().toString());
        // The rate tap reaches the player: its playback speed becomes 1.1, within 0.01.
        assertEquals(1.1f, popup.player.getPlaybackParameters().speed, 0.01f);

        // A second start while it is shown opens no second window.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the ExoPopupPlayerView windows after the second start command; there must still
        // be one.
        int popups = 0;
        for (View window : windowManager.getViews()) {
            popups += window instanceof ExoPopupPlayerView ? 1 : 0;
        }
        assertEquals(1, popups);
    }

    @Test
    public void forwardStopsAtTheFurthestPosition() throws Exception {
        PopupPlayerView popup = openPopup();
        // The handed progressTime of 40 s is the furthest position; forwarding from about 32 s,
        // the second step at the latest is refused with the max-time toast.
        popup.mFastForwardListener.onClick(null);
        idle(0);
        popup.mFastForwardListener.onClick(null);
        idle(0);
        assertEquals(app.getString(R.string.toast_cannot_over_max_time), ShadowToast.getTextOfLatestToast());
    }
}
