/*
 * Runs the video player activities under Robolectric against the shared mock server, one behaviour
 * per test. Each test builds a zoneplayer link or a popup return intent and starts the activity
 * through play. That helper waits for the activity to take its data or give up. The test then
 * moves the main looper's clock with idle, so timers, seeks and reports happen. Assertions read
 * the player position, on-screen text, the latest toast, started activities and services, and the
 * requests the server recorded.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.obdafen.primary.player.AppTestCase;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class PlayerActivityTest extends AppTestCase {

    /**
     * Holds the controller of the latest activity that play started, so a test can drive the rest
     * of its lifecycle, as the report test does with pause, stop and destroy.
     */
    private ActivityController<? extends MediaPlayerActivity> controller;

    @Before
    public void setUp() {
        // The device's media framework: every source is a one-minute video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // With decoder mode 0, getPlayerClass picks MediaPlayer2Activity for plain play data, as
        // the last assertions of the web-link test check; a test that needs another mode sets it
        // itself.
        ConfigurationManager.setDecoderMode(app, 0);
    }

    @After
    public void tearDown() {
        // Resets the media info provider set in setUp, so it does not carry over to the next test.
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * playcurtime and progresstime are seconds: the player starts at 30000 ms, and 40 s is the
     * furthest position it lets the user forward to, as the first test traces.
     */
    private static JSONObject playData() throws Exception {
        return new JSONObject().put("code", "1").put("siteid", "s1").put("userid", "u1")
                .put("mrl", "http://localhost:18080/video.mp4").put("playtitle", "1강").put("pid", "p1")
                .put("playcurtime", "30").put("progresstime", "40");
    }

    private static Intent playIntent(JSONObject json) throws Exception {
        // The whole JSON becomes the URL-encoded query of a download_play link; a query that is
        // not JSON, or no query at all, makes the activity finish, as the last test shows.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://download_play?" + URLEncoder.encode(json.toString(), "UTF-8")));
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * setup takes the activity through create, start and resume. The data may arrive later, so the
     * helper waits until it is set or the activity is finishing. It then drains the main looper,
     * so work posted on arrival, such as the seek to the start position, has run before any
     * assertion.
     */
    private <T extends MediaPlayerActivity> T play(Class<T> type, Intent intent) throws Exception {
        intent.setClass(app, type);
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        controller = started;
        T activity = started.get();
        waitFor(() -> activity.data != null || activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Drains the main looper after the click so the handlers it posts run before the caller checks
     * the result.
     */
    private static void click(MediaPlayerActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(MediaPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsFromTheLastPositionWithRateAndForwardLimit() throws Exception {
        // Traced: playcurtime 30 gives 30000 ms. One forward step reaches 40000 ms, the
        // progresstime limit. A second step is refused with the max-time toast and leaves the
        // position. One rewind step returns to 30000 ms, so a step is 10 s here.
        MediaPlayer2Activity activity = play(MediaPlayer2Activity.class, playIntent(playData()));
        assertEquals("1강", text(activity, R.id.player_title));
        assertTrue(activity.isPlayerPlaying());
        assertEquals(30000, activity.getPlayerPosition());

        click(activity, R.id.player_fast_forward);
        assertEquals(40000, activity.getPlayerPosition());
        click(activity, R.id.player_fast_forward);
        assertEquals(40000, activity.getPlayerPosition());
        assertEquals(activity.getString(R.string.toast_cannot_over_max_time), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.player_fast_rewind);
        assertEquals(30000, activity.getPlayerPosition());

        // One rate tap raises the shown rate from 1.0 to 1.1, and the speed-fail toast must not be
        // the latest one.
        click(activity, R.id.rate_up);
        assertEquals("X 1.1", text(activity, R.id.player_rate));
        assertTrue(!activity.getString(R.string.toast_speed_fail).equals(ShadowToast.getTextOfLatestToast()));

        // The play control toggles, so tapping it while playing pauses.
        click(activity, R.id.player_play);
        assertTrue(!activity.isPlayerPlaying());
    }

    /** A one-second mono 8 kHz 16-bit WAV of silence. */
    private static byte[] wav() {
        int samples = 8000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: chunk size 36 + 16000 data bytes, PCM format 1, one channel,
        // 8000 Hz, byte rate 8000 × 2 = 16000, block align 2, 16 bits; the data bytes stay zero,
        // making 16044 bytes in all.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        return b.array();
    }

    @Test
    public void exoPlayerPlaysTheMediaToItsEnd() throws Exception {
        // The server answers the media request with the WAV; with the end alert off, the test
        // expects the activity to finish on its own once the second of audio has played.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(wav())));
        ConfigurationManager.setPlayEndAlert(app, false);
        ExoPlayer2Activity activity = play(ExoPlayer2Activity.class, playIntent(playData().put("playcurtime", "0").put("progresstime", "")));
        // ExoPlayer's clock runs on the device's time: let it pass while waiting.
        waitFor(() -> {
            idle(20);
            return activity.isPlayerPlaying();
        });
        // The media request must carry a player header with the value zoneplayer.
        assertEquals("zoneplayer", server.takeRequest().getHeader("player"));
        // Polls in 50 ms steps of looper time until the end of playback finishes the activity.
        waitFor(() -> {
            idle(50);
            return activity.isFinishing();
        });
    }

    @Test
    public void rateStopsAtTwoUnlessFourTimesIsAllowed() throws Exception {
        MediaPlayer2Activity activity = play(MediaPlayer2Activity.class, playIntent(playData()));
        // Fifteen taps from 1.0 in 0.1 steps would reach 2.5, but the rate stops at 2.0 while 4x
        // is not allowed.
        for (int i = 0; i < 15; i++) {
            click(activity, R.id.rate_up);
        }
        assertEquals("X 2.0", text(activity, R.id.player_rate));
        // The setting is read on each tap, so turning it on during play lets the next tap go to
        // 2.1.
        ConfigurationManager.setAllowRate4x(app, true);
        click(activity, R.id.rate_up);
        assertEquals("X 2.1", text(activity, R.id.player_rate));
    }

    @Test
    public void subtitlesShowInTime() throws Exception {
        // SAMI cues start at 1000, 31000 and 33000 ms; the second holds a <br>, which must show as
        // a line break, and the third holds only &nbsp;, which shows as empty text.
        server.enqueue(new MockResponse().setBody("<SAMI><BODY><SYNC Start=1000><P Class=KRCC>첫째"
                + "<SYNC Start=31000><P Class=KRCC>둘째<br>줄<SYNC Start=33000><P Class=KRCC>&nbsp;</BODY></SAMI>"));
        JSONObject json = playData().put("subtitles-list", new JSONArray().put(new JSONObject().put("subtitlesurl", "http://localhost:18080/sub.smi")));
        MediaPlayer2Activity activity = play(MediaPlayer2Activity.class, playIntent(json));
        waitFor(() -> activity.findViewById(R.id.subtitles_view).getVisibility() == android.view.View.VISIBLE);
        // Playback starts at 30 s, inside the first cue, which lasts until 31 s; if little time
        // passed while waiting, the idles put the position at about 30.6 s, 32.1 s and 34.1 s, in
        // the first, second and blank cue.
        idle(600);
        assertEquals("첫째", text(activity, R.id.subtitles_view));
        idle(1500);
        assertEquals("둘째\n줄", text(activity, R.id.subtitles_view));
        idle(2000);
        assertEquals("", text(activity, R.id.subtitles_view));
    }

    @Test
    public void reportsToTheLmsWhilePlayingAndOnClose() throws Exception {
        // Two replies are queued, one for the play report sent on start and one for the close
        // report.
        server.enqueue(new MockResponse().setBody("1"));
        server.enqueue(new MockResponse().setBody("1"));
        // The test takes the next request after the play report as the close report, so no
        // periodic report is expected within the 3 s it lets pass.
        JSONObject json = playData().put("lmsurl", "http://localhost:18080/lms").put("lmsreqtime", "60");
        MediaPlayer2Activity activity = play(MediaPlayer2Activity.class, playIntent(json));
        RecordedRequest play = server.takeRequest();
        assertEquals("play", play.getRequestUrl().queryParameter("mode"));
        assertEquals("PLAY", play.getRequestUrl().queryParameter("lmsreqcode"));
        // The play report names the position PlayCurTime, the close report playcurtime: the case
        // differs between the two.
        assertEquals("30", play.getRequestUrl().queryParameter("PlayCurTime"));
        assertEquals("p1", play.getRequestUrl().queryParameter("PID"));

        idle(3000);
        // Three seconds of playback from 30 s give StudyTime 3 and playcurtime 33; progresstime
        // stays 40 because 33 s is still short of it.
        controller.pause().stop().destroy();
        RecordedRequest close = server.takeRequest();
        assertEquals("close", close.getRequestUrl().queryParameter("mode"));
        assertEquals("FINAL", close.getRequestUrl().queryParameter("lmsreqcode"));
        assertEquals("3", close.getRequestUrl().queryParameter("StudyTime"));
        assertEquals("33", close.getRequestUrl().queryParameter("playcurtime"));
        assertEquals("40", close.getRequestUrl().queryParameter("progresstime"));
    }

    @Test
    public void drmRefusalStopsPlaybackWithItsMessage() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"message\":\"다른 기기에서 재생 중입니다\"}"));
        // The check is expected once 10 s of looper time have passed; a reply with code 0 and a
        // message ends playback, and the message becomes the latest toast.
        JSONObject json = playData().put("drmauthurl", "http://localhost:18080/drm").put("drmauthtime", "10").put("drmauthid", "d1");
        MediaPlayer2Activity activity = play(MediaPlayer2Activity.class, playIntent(json));
        idle(10000);
        RecordedRequest check = server.takeRequest();
        assertEquals("/drm", check.getRequestUrl().encodedPath());
        assertEquals("d1", check.getRequestUrl().queryParameter("drmauthid"));
        assertEquals("DRM", check.getRequestUrl().queryParameter("mode"));
        waitFor(activity::isFinishing);
        assertEquals("다른 기기에서 재생 중입니다", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupControlHandsPlaybackToThePopup() throws Exception {
        // With overlay permission granted, the popup control starts PopupPlayerService and
        // finishes this activity.
        ShadowSettings.setCanDrawOverlays(true);
        MediaPlayer2Activity activity = play(MediaPlayer2Activity.class, playIntent(playData()));
        // After 2 s of playback from 30 s, the data handed to the popup holds playCurTime 32 and
        // studyTime 2, with progressTime still 40.
        idle(2000);
        click(activity, R.id.player_popup);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PopupPlayerService.class.getName(), service.getComponent().getClassName());
        assertEquals("32", activity.data.playCurTime);
        assertEquals("2", activity.data.studyTime);
        assertEquals("40", activity.data.progressTime);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnFromPopupGoesOnFromTheHandedPosition() throws Exception {
        ZonePlayerData data = new ZonePlayerData();
        data.mrl = "http://localhost:18080/video.mp4";
        data.playTitle = "2강";
        data.playCurTime = "20";
        // The return intent carries no play data: the activity uses the object stored here, the
        // very same instance, as assertSame checks.
        MediaPlayerActivity.setContentsData(data);
        // Rotation setting 1 makes the activity request sensor landscape, and playCurTime 20 gives
        // a start position of 20000 ms.
        ConfigurationManager.setRotation(app, 1);
        MediaPlayerActivity activity = play(MediaPlayerActivity.class, new Intent(MediaPlayerActivity.ACTION_RETURN_FROM_POPUP));
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertSame(data, activity.data);
        assertEquals(20000, activity.getPlayerPosition());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.player_controller_right).getVisibility());
    }

    @Test
    public void webLinkOpensThePlayerThatTheDataAndSettingChoose() throws Exception {
        // In decoder mode 1, MediaPlayerActivity opens ExoPlayer2Activity and hands it the data
        // with the popup-return action.
        ConfigurationManager.setDecoderMode(app, 1);
        MediaPlayerActivity activity = play(MediaPlayerActivity.class, playIntent(playData()));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayer2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(MediaPlayerActivity.ACTION_RETURN_FROM_POPUP, next.getAction());

        // rateOff 1 keeps play data on MediaPlayerActivity even in mode 1; plain data in mode 0
        // goes to MediaPlayer2Activity.
        ZonePlayerData data = new ZonePlayerData();
        data.rateOff = "1";
        assertEquals(MediaPlayerActivity.class, MediaPlayerActivity.getPlayerClass(app, data));
        ConfigurationManager.setDecoderMode(app, 0);
        assertEquals(MediaPlayer2Activity.class, MediaPlayerActivity.getPlayerClass(app, new ZonePlayerData()));
    }

    @Test
    public void unreadablePlayDataClosesWithTheMessage() throws Exception {
        MediaPlayer2Activity activity = play(MediaPlayer2Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://download_play?not-json")));
        waitFor(activity::isFinishing);
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // A link with no query also ends the activity; play replaces controller with this second
        // activity's controller.
        MediaPlayer2Activity bare = play(MediaPlayer2Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://download_play")));
        waitFor(bare::isFinishing);
    }
}
