package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.obdafen.primary.player.AppTestCase;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class PlayerExtrasTest extends AppTestCase {

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ConfigurationManager.setDecoderMode(app, 0);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getRequestUrl().encodedPath()) {
                    case "/info":
                        return new MockResponse().setBody("{\"code\":\"1\",\"mrl\":\"http://localhost:18080/video.mp4\","
                                + "\"playtitle\":\"놀이 강의\",\"game_url\":\"http://localhost:18080/play-game\","
                                + "\"request_url\":\"http://localhost:18080/game\"}");
                    case "/game":
                        return new MockResponse().setBody("{\"duration_time_mode\":false,\"image_set\":["
                                + "{\"id\":\"g1\",\"start_time\":3,\"duration_time\":2,\"image_url\":\"http://localhost:18080/g1.png\"},"
                                + "{\"id\":\"g2\",\"start_time\":20,\"duration_time\":5,\"image_url\":\"http://localhost:18080/g2.png\"}]}");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The web page's play link as the app takes it: MediaPlayerActivity, then the player it hands over to. */
    private MediaPlayer2Activity play(String pid) throws Exception {
        // pid is appended as raw query text, so an empty string gives a link without a process id.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("zoneplayer://play?infourl=http://localhost:18080/info&siteid=s1&userid=u1" + pid))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.getPackageName());
        // Sets the component to whichever activity the manifest declares for this browsable link,
        // so the intent matches what the system would deliver.
        link.setClassName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MediaPlayerActivity opener = Robolectric.buildActivity(MediaPlayerActivity.class, link).setup().get();
        waitFor(opener::isFinishing);
        // The opener finishes after handing over; the hand-over intent must name
        // MediaPlayer2Activity, which decoder mode 0 selects.
        Intent handOver = shadowOf(opener).getNextStartedActivity();
        assertEquals(MediaPlayer2Activity.class.getName(), handOver.getComponent().getClassName());
        MediaPlayer2Activity activity = Robolectric.buildActivity(MediaPlayer2Activity.class, handOver).setup().get();
        // Cue assertions need gameReady, so the helper returns only after it is set.
        waitFor(() -> activity.gameReady);
        return activity;
    }

    @Test
    public void gameCueShowsInItsWindowAndOpensTheGame() throws Exception {
        MediaPlayer2Activity activity = play("&pid=p1");
        View cue = activity.findViewById(R.id.player_game);
        boolean shown = false;
        // Polls in 100 ms steps for up to 5 s; g1's window is 3000 to 5000 ms, so the cue must
        // show while the position is inside it.
        for (int i = 0; i < 50 && !shown; i++) {
            idle(100);
            shown = cue.getVisibility() == View.VISIBLE;
        }
        assertTrue(shown);
        long shownAt = activity.getPlayerPosition();
        assertTrue(String.valueOf(shownAt), shownAt >= 3000 && shownAt <= 5000);

        cue.performClick();
        // Tapping the cue starts an activity for the game_url from the info reply.
        assertEquals("http://localhost:18080/play-game", shadowOf(activity).getNextStartedActivity().getDataString());

        // 3.5 s more puts the position past g1's end at 5 s, so the cue hides again.
        idle(3500);
        assertEquals(View.GONE, cue.getVisibility());
    }

    @Test
    public void seekingIntoACueShowsItAtOnce() throws Exception {
        // A 20 s seek step lands on g2's start at 20 s, inside its 20 to 25 s window; the cue must
        // show right after the tap, without waiting for playback to reach it.
        ConfigurationManager.setFastSeekTime(app, 20);
        // A link without a process id plays too.
        MediaPlayer2Activity activity = play("");
        activity.findViewById(R.id.player_fast_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_game).getVisibility());
    }

    @Test
    public void guidePagesShowTheFirstTimeOnlyAndATapClosesThem() throws Exception {
        MediaPlayer2Activity first = play("&pid=p1");
        ViewPager guide = first.findViewById(R.id.player_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Three guide pages; 10 ms of looper time lets the first page's image load before it is
        // checked.
        assertEquals(3, guide.getAdapter().getCount());
        idle(10);
        ImageView page = guide.getChildAt(0).findViewById(R.id.position);
        assertTrue(((BitmapDrawable) page.getDrawable()).getBitmap() != null);

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap, which hides the guide.
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, guide.getVisibility());

        // A second activity for the same link skips the guide, so the first showing is remembered
        // beyond one activity instance.
        MediaPlayer2Activity second = play("&pid=p1");
        assertEquals(View.GONE, second.findViewById(R.id.player_guide).getVisibility());
    }
}
