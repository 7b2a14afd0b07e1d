/*
 * Plays one item of play data and keeps its learning records while it plays. The data comes either
 * from the static handoff slot, when the start carries the return-from-popup action, or from
 * parsing the intent on a worker thread. start() loads counters from the data's string fields and
 * opens the engine. Once the engine reports prepared, runnables on the main-thread handler drive
 * the one-second study count, LMS reports, DRM checks and subtitle refresh; they share data,
 * studyTime and maxTime, and stopTimers removes them at completion or destroy. Subtitles and game
 * cues load on their own threads and join through provider classes that post results back to the
 * handler.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.data.dto.GameSet;
import kr.ixtevio.lib.zoneplayer.data.dto.ImageSet;
import kr.ixtevio.lib.zoneplayer.game.GameTimeProvider;
import kr.ixtevio.lib.zoneplayer.game.GameTimeTrack;
import kr.ixtevio.lib.zoneplayer.gui.video.component.GuideFragmentAdapter;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerService;
import kr.ixtevio.lib.zoneplayer.popup.PopupPlayerView;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesCue;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

/**
 * The full-screen player on android.media.MediaPlayer. It plays the play data of its intent (or
 * the data handed back from the popup), keeps the learning records (study time, furthest position,
 * LMS reports, DRM checks, the use-time limit, local progress) and shows the subtitles. The other
 * players change only the playback engine and the rate control.
 */
public class MediaPlayerActivity extends AppCompatActivity implements IntentDataParserListener, BaseDialogListener {

    /**
     * Starts that carry this action take their play data from the static slot instead of parsing
     * the intent.
     */
    public static final String ACTION_RETURN_FROM_POPUP = PopupPlayerView.ACTION_RETURN_FROM_POPUP;

    /**
     * Dialog id for the end-of-playback dialog; onDialog closes the screen whatever the id.
     */
    static final int DIALOG_END_REACHED = 9;
    /**
     * Lower bound for setRateDelta; RATE_MAX is replaced by 4.0 when the 4x setting is on.
     */
    static final float RATE_MIN = 0.5f;
    static final float RATE_MAX = 2.0f;
    /**
     * Period of the study tick in ms. Each tick run adds one second to studyTime, so changing this
     * skews the counted time.
     */
    static final long TICK = 1000L;
    // R.array.rotation_option 순서: 자동, 가로, 세로
    static final int[] ORIENTATIONS = {ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT};

    /**
     * Handoff slot shared across instances in the process; onCreate reads it only when the action
     * matches and does not clear it.
     */
    private static ZonePlayerData contentsData;

    protected ZonePlayerData data;
    protected SurfaceView surfaceView;
    /**
     * Main-looper handler; timers and background results are posted here so counters and views
     * change on one thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());

    protected MediaPlayer player;
    private ImageView playPause;
    private View loading;
    private StrokeTextView subtitlesView;
    private TextView rateView;
    private Toast toast;

    /**
     * Set once the engine is ready; togglePlay ignores taps before it, and onDestroy sends the
     * close report only when it is true.
     */
    private boolean prepared;
    /**
     * Stops onPlayerCompleted from running twice and stops onDestroy from sending a close report
     * after the end or a popup handoff.
     */
    private boolean finished;
    protected float playRate = 1.0f;
    long studyTime;          // seconds of playback
    long maxTime;            // furthest position, ms
    /**
     * True only when the data carried a positive progressTime; only then is maxTime raised by the
     * tick and forward seeking capped at it.
     */
    boolean useMaxTime;
    /**
     * Chosen from the mrl prefix; it decides local progress saving, subtitle files taken from a
     * path, and the DRM mode sent.
     */
    private boolean localPlay;
    private final MultiSmiTrack smiTrack = new MultiSmiTrack();
    private final GameTimeTrack gameTrack = new GameTimeTrack();
    private ImageView gameView;
    private ArrayList<ImageSet> gameCues;
    /**
     * Set by GameProvider.onPrepared; seeks and ticks reach the game track only when it is true.
     */
    boolean gameReady;
    /**
     * Id of the image now on screen; onDismiss hides the view only for this id.
     */
    private String shownCueId;
    private final MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
    /**
     * Set on the main thread once a subtitle track is ready. onPlayerPrepared starts subtitleTick
     * only if it is already true; otherwise onSubtitlesPrepared starts it.
     */
    private boolean existSubtitles;

    /**
     * The play data that the next ACTION_RETURN_FROM_POPUP start takes up.
     */
    public static void setContentsData(ZonePlayerData data) {
        // Overwrites any earlier value.
        contentsData = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The rotation setting indexes ORIENTATIONS, so it must be 0, 1 or 2.
        setRequestedOrientation(ORIENTATIONS[ConfigurationManager.getRotation(this)]);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        surfaceView = findViewById(R.id.surface_player);
        // A secure surface keeps the video out of screenshots and screen recordings unless the
        // capture setting allows them.
        if (!ConfigurationManager.getAllowCapture(this)) {
            surfaceView.setSecure(true);
        }
        playPause = findViewById(R.id.player_play);
        loading = findViewById(R.id.player_loading);
        subtitlesView = findViewById(R.id.subtitles_view);
        rateView = findViewById(R.id.player_rate);
        playPause.setOnClickListener(v -> togglePlay());
        findViewById(R.id.player_fast_rewind).setOnClickListener(v -> rewind());
        findViewById(R.id.player_fast_forward).setOnClickListener(v -> forward());
        findViewById(R.id.player_popup).setOnClickListener(v -> toPopup());
        findViewById(R.id.rate_up).setOnClickListener(v -> setRateDelta(true));
        findViewById(R.id.rate_down).setOnClickListener(v -> setRateDelta(false));
        // The rate panel shows only where hasRateControl returns true, which this class never
        // does.
        findViewById(R.id.player_controller_right).setVisibility(hasRateControl() ? View.VISIBLE : View.GONE);
        gameView = findViewById(R.id.player_game);
        gameView.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.game_url))));

        // Both conditions are needed; the action without data in the slot falls through to
        // parsing.
        if (StringUtil.equals(getIntent().getAction(), ACTION_RETURN_FROM_POPUP) && contentsData != null) {
            start(contentsData);
        } else {
            final Intent intent = getIntent();
            // The parse runs off the main thread and its result is posted back. A result that is
            // not ZonePlayerData closes the screen, unless a parser callback has already closed
            // it.
            new Thread(() -> {
                Object parsed = new IntentDataParser(getApplicationContext(), intent, this).parseIntentData();
                handler.post(() -> {
                    if (parsed instanceof ZonePlayerData) {
                        startOrHandOver((ZonePlayerData) parsed);
                    } else if (!isFinishing()) {
                        finish();
                    }
                });
            }).start();
        }
    }

    @Override
    public void onParseFail(int errorCode) {
        handler.post(() -> {
            toast(errorCode + " " + getString(R.string.dialog_message_error_finish));
            finish();
        });
    }

    @Override
    public void onParseMessage(int code, String message) {
        handler.post(() -> {
            toast(message);
            finish();
        });
    }

    /**
     * The player screen for the data: rateOff "1" MediaPlayerActivity, decoder setting 0
     * MediaPlayer2Activity (MediaPlayerActivity below API 23), else ExoPlayer2Activity.
     */
    static Class<? extends MediaPlayerActivity> getPlayerClass(android.content.Context context, ZonePlayerData data) {
        // Example: rateOff "1" always gives this class; otherwise decoder mode 0 gives
        // MediaPlayer2Activity on API 23 and up, and any other mode gives ExoPlayer2Activity.
        if (StringUtil.equals(data.rateOff, "1")) {
            return MediaPlayerActivity.class;
        }
        if (ConfigurationManager.getDecoderMode(context) == 0) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? MediaPlayer2Activity.class : MediaPlayerActivity.class;
        }
        return ExoPlayer2Activity.class;
    }

    /**
     * A web link opens this screen; the data it carries picks the player that plays it.
     */
    private void startOrHandOver(ZonePlayerData playData) {
        Class<? extends MediaPlayerActivity> playerClass = getPlayerClass(this, playData);
        // A subclass always plays the data itself. This base class plays it only when it is the
        // chosen player; otherwise it puts the data in the static slot and relaunches with the
        // return action, so the new screen skips parsing.
        if (getClass() != MediaPlayerActivity.class || playerClass == MediaPlayerActivity.class) {
            start(playData);
            return;
        }
        setContentsData(playData);
        startActivity(new Intent(this, playerClass).setAction(ACTION_RETURN_FROM_POPUP));
        finish();
    }

    private void start(ZonePlayerData playData) {
        data = playData;
        showGuide();
        ((TextView) findViewById(R.id.player_title)).setText(data.playTitle);
        // Content URIs, localhost streams and file URIs count as local play.
        localPlay = StringUtil.startsWith(data.mrl, "content") || StringUtil.startsWith(data.mrl, "http://localhost")
                || StringUtil.startsWith(data.mrl, "file://");
        try {
            // studyTime is in seconds; a null or non-numeric value starts it at 0.
            studyTime = Long.parseLong(data.studyTime);
        } catch (NumberFormatException e) {
            studyTime = 0;
        }
        try {
            // Seconds become ms, e.g. "90" gives 90000; null or a bad value gives 0, which turns
            // the cap off below.
            maxTime = Long.parseLong(data.progressTime) * 1000L;
        } catch (NumberFormatException e) {
            maxTime = 0;
        }
        useMaxTime = maxTime > 0;
        if (hasRateControl()) {
            // Each start resets the rate to 1x and its label.
            playRate = 1.0f;
            rateView.setText("X " + Lib.formatRateString(playRate));
        }
        if (ConfigurationManager.getUseSubtitles(this)) {
            // Subtitles and game cues load on their own threads while the engine prepares.
            new Thread(this::loadSubtitles).start();
        }
        if (StringUtil.isNotBlank(data.request_url)) {
            new Thread(this::loadGame).start();
        }
        // The loading view stays until onPlayerPrepared hides it.
        loading.setVisibility(View.VISIBLE);
        openPlayer(data.mrl);
    }

    // ---- playback engine (MediaPlayer); the other players override these

    protected void openPlayer(String mrl) {
        // The engine callbacks lead into the shared event methods, which subclasses reuse with
        // their own engines.
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> onPlayerPrepared());
        player.setOnCompletionListener(mp -> onPlayerCompleted());
        player.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and send an end report.
            onPlayerError(what);
            return true;
        });
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The display attaches when the surface is created; the null check covers a
                // surface that appears after release.
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        Map<String, String> headers = new HashMap<>();
        // This header goes with the request to the source.
        headers.put("player", "zoneplayer");
        try {
            player.setDataSource(this, Uri.parse(mrl), headers);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures use code 0 and close the screen like an engine error.
            onPlayerError(0);
        }
    }

    protected void startPlayer() {
        // startPlayer, pausePlayer and seekPlayer expect an open player; the query methods below
        // return false or 0 when it is null.
        player.start();
    }

    protected void pausePlayer() {
        player.pause();
    }

    protected boolean isPlayerPlaying() {
        return player != null && player.isPlaying();
    }

    protected long getPlayerPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    protected long getPlayerDuration() {
        return player == null ? 0 : player.getDuration();
    }

    protected void seekPlayer(long millis) {
        // MediaPlayer takes an int position in ms.
        player.seekTo((int) millis);
    }

    protected void releasePlayer() {
        if (player != null) {
            // The field is nulled so later position and duration queries return 0.
            player.release();
            player = null;
        }
    }

    /** Whether this screen has a rate control. */
    protected boolean hasRateControl() {
        // The MediaPlayer engine here has no rate control, so the rate panel is hidden.
        return false;
    }

    /**
     * No-op for this engine; setRateDelta catches RuntimeException from engines that do set a
     * rate.
     */
    protected void setPlayerRate(float rate) {
    }

    // ---- engine events

    protected void onPlayerPrepared() {
        prepared = true;
        loading.setVisibility(View.GONE);
        long playCurTime = 0;
        try {
            // playCurTime is the resume position in seconds; a bad value leaves 0 and playback
            // starts at the beginning.
            playCurTime = Long.parseLong(data.playCurTime);
        } catch (NumberFormatException e) {
        }
        if (playCurTime > 0) {
            // Goes through seekTo so game cues follow; e.g. "120" seeks to 120000 ms before start.
            seekTo(playCurTime * 1000L);
        }
        if (playRate != 1.0f) {
            setPlayerRate(playRate);
        }
        startPlayer();
        playPause.setImageResource(R.drawable.vector_pause);
        // The first study tick runs one second after playback starts.
        handler.postDelayed(tick, TICK);
        int lmsTime = parseSeconds(data.lmsTime);
        if (StringUtil.isNotBlank(data.lmsURL) && lmsTime > 0) {
            // Posted at once, so the first "play" report goes out at start.
            handler.post(lmsTick);
        }
        int drmTime = parseSeconds(data.drmTime);
        if (StringUtil.isNotBlank(data.drmURL) && drmTime > 0) {
            // The first DRM check waits drmTime seconds with a 10-second floor: "5" waits 10 s,
            // "60" waits 60 s.
            handler.postDelayed(drmTick, Math.max(10, drmTime) * 1000L);
        }
        if (existSubtitles) {
            handler.post(subtitleTick);
        }
    }

    protected void onPlayerCompleted() {
        if (finished) {
            return;
        }
        finished = true;
        // Timers stop before the final report, so no later tick or play report follows it.
        stopTimers();
        gameTrack.onStop();
        playPause.setImageResource(R.drawable.vector_play);
        // The "end" report is sent with the position at completion.
        sendLMS("end", "FINAL", getPlayerDuration(), getPlayerPosition());
        if (ConfigurationManager.getPlayEndAlert(this)) {
            PlayerDialog.getInstance(DIALOG_END_REACHED, this).show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        } else {
            finish();
        }
    }

    protected void onPlayerError(int code) {
        // Code 0 comes from setup failures; other codes come from the engine.
        toast(code + " " + getString(R.string.dialog_message_error_finish));
        finish();
    }

    @Override
    public void onDialog(int dialogId, int option, int which) {
        // The end-of-playback dialog is the only dialog this screen shows, and any answer closes
        // it.
        finish();
    }

    // ---- controls

    void togglePlay() {
        if (!prepared) {
            return;
        }
        // The icon shows the action that the next tap will take.
        if (isPlayerPlaying()) {
            pausePlayer();
            playPause.setImageResource(R.drawable.vector_play);
        } else {
            startPlayer();
            playPause.setImageResource(R.drawable.vector_pause);
        }
    }

    /**
     * Seeks playback and the game cues with it.
     */
    void seekTo(long millis) {
        seekPlayer(millis);
        // The game track follows seeks only once its cues are ready.
        if (gameReady) {
            gameTrack.onSeek(millis);
        }
    }

    void rewind() {
        // The fast-seek setting is in seconds and the target is clamped at 0; e.g. at 4000 ms with
        // a 10 s setting it seeks to 0.
        seekTo(Math.max(0, getPlayerPosition() - ConfigurationManager.getFastSeekTime(this) * 1000L));
    }

    /**
     * Forward by the fast-seek time, but not past the furthest position where the data limits it.
     */
    void forward() {
        // Example: at 50000 ms with a 10 s setting and maxTime 55000, the target 60000 exceeds the
        // cap, so it seeks to 55000 and shows the toast. The duration does not cap the target.
        long target = getPlayerPosition() + ConfigurationManager.getFastSeekTime(this) * 1000L;
        if (useMaxTime && target > maxTime) {
            seekTo(maxTime);
            toast(getString(R.string.toast_cannot_over_max_time));
        } else {
            seekTo(target);
        }
    }

    /**
     * Steps the rate by 0.1 within the allowed range (up to 4x where the setting allows it).
     */
    void setRateDelta(boolean up) {
        float max = ConfigurationManager.getAllowRate4x(this) ? 4.0f : RATE_MAX;
        // The sum is passed through Lib.formatRateString and parsed back, so the stored rate
        // matches the shown text. E.g. at 2.0 without the 4x setting, up gives 2.1, which is over
        // max and ignored.
        float rate = Float.parseFloat(Lib.formatRateString(playRate + (up ? 0.1f : -0.1f)));
        if (rate < RATE_MIN || rate > max) {
            return;
        }
        try {
            setPlayerRate(rate);
            // playRate and the label change only after the engine accepts the rate.
            playRate = rate;
            rateView.setText("X " + Lib.formatRateString(rate));
        } catch (RuntimeException e) {
            toast(getString(R.string.toast_speed_fail));
        }
    }

    /**
     * Hands playback to the popup with the position and times so far, then closes.
     */
    void toPopup() {
        if (data == null) {
            return;
        }
        // On API 23 and up without overlay permission, it opens the permission setting and stays
        // on this screen; the user must tap popup again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        // Writes position and counters before the pause, so the popup resumes where this screen
        // stopped.
        writeBack();
        if (isPlayerPlaying()) {
            pausePlayer();
        }
        new PopupPlayerService().startService(this, data);
        // Marked finished so onDestroy sends no close report for this handoff.
        finished = true;
        finish();
    }

    private void writeBack() {
        // Written back as strings in seconds, the same units start() reads.
        data.playCurTime = Long.toString(getPlayerPosition() / 1000L);
        data.studyTime = Long.toString(studyTime);
        // Blank when the cap is off; start() then parses 0 and keeps the cap off for the next
        // player.
        data.progressTime = useMaxTime ? Long.toString(maxTime / 1000L) : "";
    }

    // ---- learning records

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Counts one second only while the engine is playing; a paused screen still checks the
            // use limit.
            if (isPlayerPlaying()) {
                studyTime++;
                // Both data counters gain 1 per tick whatever the playback rate.
                data.mNormalTime += 1;
                data.mRateTime += 1;
                if (useMaxTime) {
                    maxTime = Math.max(maxTime, getPlayerPosition());
                }
                if (gameReady) {
                    gameTrack.onTimedEvent(getPlayerPosition());
                }
            }
            // limitUseTime is in minutes; with 30 it stops once studyTime reaches 1801 s (30 <
            // 30.02). Returning without a repost ends the tick.
            if (data.limitUseTime > 0 && data.limitUseTime < studyTime / 60.0f) {
                toast(StringUtil.isNotBlank(data.useLimitMessage) ? data.useLimitMessage : getString(R.string.dialog_use_time_limit));
                pausePlayer();
                finish();
                return;
            }
            handler.postDelayed(this, TICK);
        }
    };

    private final Runnable lmsTick = new Runnable() {
        @Override
        public void run() {
            // Sends a "play" report, then reschedules after lmsTime seconds with a 10-second
            // floor, read again each run.
            sendLMS("play", "PLAY", getPlayerDuration(), getPlayerPosition());
            handler.postDelayed(this, Math.max(10, parseSeconds(data.lmsTime)) * 1000L);
        }
    };

    private final Runnable drmTick = new Runnable() {
        @Override
        public void run() {
            // The URL is built on the main thread; the request and its check run on a new thread.
            // The next check is scheduled whatever the answer.
            final String url = makeDRMURL();
            new Thread(() -> checkDRM(new NetworkManager(getApplicationContext()).httpGet(url))).start();
            handler.postDelayed(this, Math.max(10, parseSeconds(data.drmTime)) * 1000L);
        }
    };

    private final Runnable subtitleTick = new Runnable() {
        @Override
        public void run() {
            // The setting is read each run; the same setting chose which track loadSubtitles
            // filled. The position is polled every 500 ms.
            if (ConfigurationManager.getSubtitlesTrack(MediaPlayerActivity.this)) {
                mediaTimeTrack.onTimedEvent(data.subtitlesIndex, getPlayerPosition());
            } else {
                smiTrack.onTimedEvent(data.subtitlesIndex, getPlayerPosition());
            }
            handler.postDelayed(this, 500);
        }
    };

    private void stopTimers() {
        // Removes all four runnables, so no pending run touches the player afterwards.
        handler.removeCallbacks(tick);
        handler.removeCallbacks(lmsTick);
        handler.removeCallbacks(drmTick);
        handler.removeCallbacks(subtitleTick);
    }

    static int parseSeconds(String value) {
        try {
            // Trims before parsing, so " 30 " gives 30; null or non-numeric gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Reports to the LMS server (and saves local progress) with the popup's parameters; duration
     * and position in ms.
     */
    void sendLMS(final String mode, final String reqCode, final long duration, final long position) {
        if (data == null) {
            return;
        }
        final HashMap<String, String> map = new HashMap<>();
        // The playing state is read on the calling thread at call time.
        final String isPlay = isPlayerPlaying() ? "1" : "0";
        try {
            map.put("mode", mode);
            map.put("SiteID", data.siteID);
            map.put("UserID", data.userID);
            map.put("PID", data.pID);
            // Durations and positions go out in seconds; the same values are also sent under
            // lowercase keys.
            map.put("duration", String.valueOf(duration / 1000L));
            map.put("isplay", isPlay);
            map.put("PlayCurTime", String.valueOf(position / 1000L));
            map.put("ProgressTime", String.valueOf(maxTime / 1000L));
            map.put("StudyTime", String.valueOf(studyTime));
            map.put("BookmarkList", makeBookmarkList());
            map.put("rate-time", String.valueOf((int) data.mRateTime));
            // extinfo is URL-encoded in EUC-KR, and a blank value becomes "".
            map.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
            map.put("deviceinfo", Lib.getAndroidID(this));
            map.put("lmsreqcode", reqCode);
            map.put("siteid", data.siteID);
            map.put("userid", data.userID);
            map.put("pid", data.pID);
            map.put("playcurtime", String.valueOf(position / 1000L));
            map.put("progresstime", String.valueOf(maxTime / 1000L));
            map.put("studytime", String.valueOf(studyTime));
            map.put("bookmarklist", makeBookmarkList());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The values are copied before the thread starts, so later ticks do not change what this
        // report saves.
        final ZonePlayerData playData = data;
        final long study = studyTime;
        final long max = maxTime;
        new Thread(() -> {
            // Local progress is saved even when there is no LMS URL.
            saveStudyProgress(playData, duration / 1000L, position / 1000L, study, max / 1000L);
            if (StringUtil.isBlank(playData.lmsURL)) {
                return;
            }
            // Long report intervals try up to five times until the server answers with "1".
            int tries = parseSeconds(playData.lmsTime) > 30 ? 5 : 1;
            // A try succeeds when the body contains "1" anywhere. E.g. lmsTime "60" allows up to 5
            // tries and "30" allows only 1.
            for (int i = 0; i < tries; i++) {
                SimpleHttpResponse response = HttpUtility.getInstance().get(playData.lmsURL, null, map);
                if (response != null && response.getHttpResponseBody() != null
                        && StringUtil.contains(new String(response.getHttpResponseBody()), "1")) {
                    break;
                }
            }
        }).start();
    }

    String makeBookmarkList() {
        // Joins bookmark start times with commas and skips null or blank entries; e.g. "10", "",
        // "35" gives "10,35". An empty list gives "".
        StringBuilder sb = new StringBuilder();
        for (BookmarkData bookmark : data.arrayListBookmark) {
            if (bookmark != null && StringUtil.isNotBlank(bookmark.startTime)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(bookmark.startTime);
            }
        }
        return sb.toString();
    }

    private void saveStudyProgress(ZonePlayerData playData, long duration, long position, long study, long progress) {
        // Saves only for local play with a fileID and a positive duration.
        if (!localPlay || StringUtil.isBlank(playData.fileID) || duration <= 0) {
            return;
        }
        // Whole percent, truncated: 45 s of 180 s gives 25.
        int percent = (int) (((float) position / (float) duration) * 100);
        // Progress is stored only when the cap is on; otherwise null is passed.
        ContentsDatabase2.getInstance(this).saveStudyProgress(playData.fileID, Long.toString(position), Long.toString(study),
                useMaxTime ? Long.toString(progress) : null, percent);
    }

    String makeDRMURL() {
        // With no user or no DRM URL it returns null.
        if (StringUtil.isBlank(data.userID) || StringUtil.isBlank(data.drmURL)) {
            return null;
        }
        // Adds "&" when the base URL already has a query string, else "?".
        StringBuilder sb = new StringBuilder(data.drmURL).append(data.drmURL.contains("?") ? "&" : "?");
        try {
            // drmauthid is encoded in UTF-8 and extinfo in EUC-KR; blank values go out empty.
            sb.append("siteid=").append(data.siteID)
                    .append("&userid=").append(data.userID)
                    .append("&drmauthid=").append(StringUtil.isNotBlank(data.drmID) ? URLEncoder.encode(data.drmID, "UTF-8") : "")
                    .append("&extinfo=").append(StringUtil.isNotBlank(data.extInfo) ? URLEncoder.encode(data.extInfo, "EUC-KR") : "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sb.append("&deviceinfo=").append(Lib.getAndroidID(this))
                .append("&devicemodel=").append(Lib.getModelName())
                .append("&os=android&status=1&mode=").append(localPlay ? "DRM" : "STREAMING");
        return sb.toString();
    }

    /**
     * A JSON code "0", a plain "0", or no answer where DRM auth is required (and the admin setting
     * does not allow without it) stops playback with the message.
     */
    void checkDRM(String response) {
        // Runs on the DRM worker thread; only the stop is posted to the main thread.
        String message = null;
        boolean refused;
        if (StringUtil.isBlank(response)) {
            // With no answer, playback stops only when the data requires DRM auth and the setting
            // does not allow playing without it.
            refused = data.isDrmAuth > 0 && !ConfigurationManager.getAllowNonDRMAuth(this);
        } else {
            try {
                JSONObject json = new JSONObject(response);
                // A JSON code of "0" refuses; any other or missing code lets playback go on. A
                // JSON message replaces the default text.
                refused = StringUtil.equals(json.optString("code", null), "0");
                message = json.optString("message", null);
            } catch (JSONException e) {
                // A body that is not JSON refuses only when it trims to "0".
                refused = response.trim().equals("0");
            }
        }
        if (refused) {
            final String text = StringUtil.isNotBlank(message) ? message : getString(R.string.dialog_message_drm_error);
            handler.post(() -> {
                toast(text);
                if (isPlayerPlaying()) {
                    pausePlayer();
                }
                finish();
            });
        }
    }

    // ---- subtitles

    private void loadSubtitles() {
        // Runs on its own thread, started from start().
        SubtitlesFileManager files = new SubtitlesFileManager(this);
        ArrayList<SubtitlesData> usable = new ArrayList<>();
        for (SubtitlesData subtitles : data.arrayListSubtitles) {
            // Local play uses a subtitle path already on the device. Otherwise the URL is
            // downloaded into a cache file, and the entry is kept only when the download returns
            // 0.
            if (localPlay && StringUtil.isNotBlank(subtitles.subtitlesPath)) {
                usable.add(subtitles);
            } else if (StringUtil.isNotBlank(subtitles.subtitlesURL)) {
                File file = files.createCacheFile(this, subtitles.subtitlesURL);
                if (files.getSubtitlesFile(subtitles.subtitlesURL, file) == 0) {
                    subtitles.subtitlesPath = file.getAbsolutePath();
                    usable.add(subtitles);
                }
            }
        }
        for (int i = 0; i < usable.size(); i++) {
            // Ids are renumbered over the kept entries, so each id equals its position in the
            // list.
            usable.get(i).subtitlesID = i;
        }
        if (usable.isEmpty()) {
            // With no usable subtitles, existSubtitles stays false and subtitleTick never starts.
            return;
        }
        // The setting picks which of the two subtitle engines gets the list.
        if (ConfigurationManager.getSubtitlesTrack(this)) {
            mediaTimeTrack.setTimeProvider(new Subtitles2Provider(), usable);
        } else {
            smiTrack.setTimeProvider(new SmiProvider(), usable);
        }
    }

    private void onSubtitlesPrepared() {
        // Posted to the main thread. If playback is already prepared, the tick restarts, and
        // removing it first avoids two copies; otherwise onPlayerPrepared starts it.
        handler.post(() -> {
            existSubtitles = true;
            subtitlesView.setVisibility(View.VISIBLE);
            if (prepared) {
                handler.removeCallbacks(subtitleTick);
                handler.post(subtitleTick);
            }
        });
    }

    /**
     * Connects MultiSmiTrack to this player, which gives its position in µs.
     */
    private class SmiProvider implements MediaTimeProvider {
        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String path, String indexPath, String fontName) {
            listener.initialize(path, indexPath, fontName);
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> parsedData) {
            listener.initialize(parsedData);
        }

        @Override
        public void onPrepared(int state) {
        }

        @Override
        public void onPrepared(int state, ArrayList<SubtitlesData> parsedData) {
            // State 0 is success; a saved index above 0 is applied before the tick starts.
            if (state == 0) {
                if (data.subtitlesIndex > 0) {
                    smiTrack.refreshSubtitles(data.subtitlesIndex);
                }
                onSubtitlesPrepared();
            }
        }

        @Override
        public void onData(SmiData cue) {
            // Cue text is rendered as HTML.
            subtitlesView.setText(Html.fromHtml(cue.getText()));
        }

        @Override
        public void notifyAt(long deltaMs, OnMediaTimeListener listener) {
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public long getCurrentTimeUs(boolean refreshTime, boolean lookInQueue) {
            return getPlayerPosition() * 1000L;
        }
    }

    private class Subtitles2Provider implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {
        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> parsedData) {
            // Hands this activity and the list to the second subtitle engine.
            listener.initialize(MediaPlayerActivity.this, parsedData);
        }

        @Override
        public void onPrepared(int state, ArrayList<String> langList) {
            if (state == 0) {
                onSubtitlesPrepared();
            }
        }

        @Override
        public void onData(SubtitlesCue cue) {
            subtitlesView.setText(Html.fromHtml(cue.getText()));
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }
    }

    // ---- game cues

    private void loadGame() {
        // Runs on its own thread; a parse failure abandons the game cues.
        String json = new NetworkManager(getApplicationContext()).httpGet(data.request_url);
        final GameSet gameSet;
        try {
            gameSet = new Gson().fromJson(json, GameSet.class);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        if (gameSet != null && gameSet.image_set != null) {
            // The track is set up on the main thread.
            handler.post(() -> gameTrack.setTimeProvider(new GameProvider(), gameSet.image_set));
        }
    }

    private class GameProvider implements GameTimeProvider {
        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<ImageSet> imageSetList) {
            // The list is kept so onData can look up each index in it.
            gameCues = imageSetList;
            listener.initialize(MediaPlayerActivity.this, imageSetList);
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public void onPrepared(int state) {
            // Only state 0 enables seeking and ticking the game track.
            gameReady = state == 0;
        }

        /**
         * Shows the cue's image over the video and marks it shown.
         */
        @Override
        public void onData(int index) {
            ImageSet cue = gameCues.get(index);
            // Marks the cue as shown and loads its image with Picasso.
            cue.is_view = true;
            shownCueId = cue.id;
            Picasso.with(MediaPlayerActivity.this).load(cue.image_url).into(gameView);
            gameView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDismiss(String id) {
            // Hides the view only when the dismissed id is the one on screen, so a stale dismissal
            // does not hide a newer image.
            if (StringUtil.equals(id, shownCueId)) {
                shownCueId = null;
                gameView.setVisibility(View.GONE);
            }
        }
    }

    // ---- guide pages

    /**
     * Shows the guide pages the first time a player plays; a tap or passing the last page closes
     * them.
     */
    private void showGuide() {
        if (!ConfigurationManager.getShowGuide(this)) {
            return;
        }
        // The flag is cleared at once, so the guide shows only once even if closed early.
        ConfigurationManager.setShowGuide(this, false);
        final ViewPager guide = findViewById(R.id.player_guide);
        guide.setAdapter(new GuideFragmentAdapter(this, getSupportFragmentManager()));
        guide.setVisibility(View.VISIBLE);
        final GestureDetector taps = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                guide.setVisibility(View.GONE);
                return true;
            }
        });
        // Returning false lets the pager still handle swipes while taps are detected.
        guide.setOnTouchListener((v, event) -> {
            taps.onTouchEvent(event);
            return false;
        });
        guide.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Records whether a drag began on the last page; the guide closes only when such a
            // drag settles still on the last page, a swipe past the end.
            private boolean draggedOnLast;

            @Override
            public void onPageScrollStateChanged(int state) {
                boolean onLast = guide.getCurrentItem() == guide.getAdapter().getCount() - 1;
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    draggedOnLast = onLast;
                } else if (state == ViewPager.SCROLL_STATE_IDLE && draggedOnLast && onLast) {
                    guide.setVisibility(View.GONE);
                }
            }
        });
    }

    // ----

    void toast(String text) {
        // Cancels the previous toast so messages replace each other instead of queueing.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onDestroy() {
        // Timers stop before release, so no runnable uses the released player.
        stopTimers();
        gameTrack.onStop();
        // A close report goes out only after playback began and when neither completion nor popup
        // handoff has already reported.
        if (prepared && !finished) {
            sendLMS("close", "FINAL", getPlayerDuration(), getPlayerPosition());
        }
        releasePlayer();
        super.onDestroy();
    }
}
