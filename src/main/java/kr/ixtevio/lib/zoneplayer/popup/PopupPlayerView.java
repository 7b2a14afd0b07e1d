/*
 * Plays a video in a floating window added directly to the WindowManager, and reports playback
 * progress to LMS and DRM endpoints while it plays. startPopup attaches the view and hands the
 * ZonePlayerData to a background task that loads subtitles, reads saved times and prepares the
 * MediaPlayer. The player's callbacks post messages to MediaPlayerHandler, which starts playback,
 * the timers and a repeating subtitle loop on the view's thread. Several java.util.Timer threads
 * share the view's fields: they count study seconds and the furthest position, accumulate rate
 * time, send LMS reports, check DRM and scan for capture processes. Each guard path (DRM refusal,
 * external display, capture process, time limit) toasts, pauses and stops PopupPlayerService, and
 * stopPopup detaches the view, cancels the timers, sends a closing report and releases the player
 * and media session.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.media.session.MediaButtonReceiver;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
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
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the resize/move listener so PopupWindowResizeMoveMgr can call back into onEvent; raw
 * touches are forwarded to that manager from onTouchEvent.
 */
public class PopupPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {
    Context mContext;

    View mHeader;
    ImageView mBack;
    ImageView mFinish;
    View mLoading;
    ImageView mPlayPause;
    StrokeTextView mSubtitlesView;

    SurfaceView mSurfaceView;
    SurfaceHolder mSurfaceHolder;

    /**
     * True while the header and play button are visible; only the SHOW_OVERLAY and HIDE_OVERLAY
     * cases of MediaPlayerHandler change it.
     */
    boolean mShowing;

    /**
     * Set on start and resume, cleared on pause and end; the study and rate timers only count
     * while it is true, and PREPARED_ERROR only shows an error while it is false.
     */
    boolean mPlaying;
    boolean mFinished;
    boolean mPaused;
    boolean mLocalPlay;
    boolean mExistSubtitles;
    /**
     * True when the saved start position is above zero, which makes mPreparedListener send
     * PREPARED_SEEK instead of PREPARED.
     */
    boolean mPlaySeek;
    /**
     * Set when seekTo issues a seek and cleared by BUFFERING_END, so a second seek request is
     * dropped until the first completes.
     */
    boolean mBuffering;
    /**
     * Start position in milliseconds, used by the PREPARED_SEEK case.
     */
    long mPlaySeekPosition;
    /**
     * Seconds of counted play, raised by one on each TimesTimerTask tick.
     */
    long mStudyTime;
    /**
     * After setMaxTime this holds milliseconds, the furthest position reached; reports divide it
     * by 1000 to send seconds.
     */
    long mMaxTime;
    boolean mUseMaxTime;
    /**
     * Seconds per fast seek, read from ConfigurationManager in init and multiplied by 1000 before
     * seeking.
     */
    int mSkipTime;

    Toast mToast;

    /**
     * Each timer is null when not running; its stop method cancels and nulls it, which lets the
     * start method create it again.
     */
    Timer timerTimes;
    Timer timerLMS;
    Timer timerDRM;
    Timer timerDetectCapture;

    HDMIPluggedReceiver hdmiReceiver;
    MediaRouter mMediaRouter;
    MediaRouter.SimpleCallback mMediaRouterCallback;

    MediaPlayer player;

    PopupWindowResizeMoveMgr mResizeMoveMgr;
    ZonePlayerData data;

    /**
     * Created without a looper, so it is bound to the thread that builds the view; timer and
     * worker threads post icon and toast work through it.
     */
    Handler mAsyncTaskHandler = new Handler();
    /**
     * MediaPlayerHandler keeps only a weak reference to this view, so queued messages do not hold
     * it alive.
     */
    final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    private MediaTimeTrack mediaTimeTrack = new MediaTimeTrack();
    /**
     * Field initializers run after super(context), so getContext() already returns the view's
     * context here.
     */
    SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());

    ContentsDatabase2 cb;
    /**
     * Second handler, bound the same way, used by the dialog methods so timer threads can call
     * them.
     */
    Handler handler = new Handler();

    private MediaSessionCompat mMediaSessionCompat;

    /**
     * Set as the action of the intent that reopens a full-screen player from the back button.
     */
    public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

    /**
     * The rate timer fires every 400 ms and adds 0.4 per tick, so the accumulated values are
     * seconds: 25 ticks add 10.0.
     */
    static final int PERIOD_RATE_TIME = 400;//0.4초
    static final float UNIT_RATE_TIME = 0.4f;//0.4초

    public PopupPlayerView(Context context) {
        super(context);
        init();
    }

    /**
     * data must be set before init, because init reads data.videoWidth and data.videoHeight to
     * build the resize manager.
     */
    public PopupPlayerView(Context context, ZonePlayerData data) {
        super(context);
        mContext = context;
        this.data = data;
        init();
    }

    /**
     * The session names MediaButtonReceiver as its button receiver and gets its callback before it
     * is activated, so hardware media keys reach mMediaSessionCallback from the start.
     */
    private void initMediaSession() {
        ComponentName receiver = new ComponentName(getContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getContext(), "Tag", receiver, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSessionCompat.setActive(true);
    }

    /**
     * Maps hardware media keys to the player; only play, pause and play/pause change anything.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Only key-down events are handled; key-up and other actions fall through to the
                // default handling below.
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        // Returning true marks these keys handled, so they are swallowed without
                        // any seek or skip.
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumePlay();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pausePlay();
                            return true;
                        // The toggle follows the player's own state rather than mPlaying, so it
                        // stays correct after pauses made outside this callback.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (player.isPlaying()) {
                                pausePlay();
                            } else {
                                resumePlay();
                            }
                            return true;
                        default:
                            return false;
                    }
                }
            }
            return super.onMediaButtonEvent(intent);
        }
    };

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        mResizeMoveMgr.checkMovingRange();
        mResizeMoveMgr.resizePopupPlayView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://터치 시작점
                mResizeMoveMgr.touchDown(event);
                return true;
            case MotionEvent.ACTION_MOVE://터치 드래그
                mResizeMoveMgr.touchMove(event);
                return true;
            case MotionEvent.ACTION_UP://터치 끝점
                mResizeMoveMgr.touchUp(event);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN: //멀티터치 시작
                mResizeMoveMgr.touchPointerDown(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP: //멀티터치 끝
                mResizeMoveMgr.touchPointerUp(event);
                return true;
        }
        return true;
    }

    @Override
    public void onEvent(MotionEvent v, int X, int Y, int bottomMargin) {
        if (!mShowing) {
            showOverlay();
        } else {
            hideOverlay();
        }
    }

    /**
     * Inflation must come before the findViewById calls; the surface callback registered at the
     * end is where the player's listeners get attached once a surface exists.
     */
    void init() {
        View.inflate(getContext(), R.layout.popup_player, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);

        // The manager is given the video size and this view as its listener, so it can size the
        // window and route taps back to onEvent.
        mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

        initMediaSession();

        mHeader = findViewById(R.id.player_header);
        mBack = findViewById(R.id.player_back);
        mFinish = findViewById(R.id.player_finish);
        mLoading = findViewById(R.id.player_loading);
        mPlayPause = findViewById(R.id.player_play);
        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mBack.setOnClickListener(mBackListener);
        mFinish.setOnClickListener(mFinishListener);

        mPlayPause.setOnClickListener(mPlayPauseListener);

        if (player == null) {
            player = new MediaPlayer();
        }
        mSurfaceView = findViewById(R.id.surface_player);
        // setSecure exists from API 17; when capture is not allowed it marks the surface secure so
        // its content is kept out of screenshots and non-secure displays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (ConfigurationManager.getAllowCapture(getContext()) == false) {
                mSurfaceView.setSecure(true);
            }
        }
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(mSurfaceCallback);
        cb = ContentsDatabase2.getInstance(getContext());

        mSkipTime = ConfigurationManager.getFastSeekTime(getContext());
    }

    /**
     * Attaches the view as a system window and starts the display guards, then loads contents on
     * another thread; the data flows on to SetContentsTask and preparePlayBack.
     */
    public void startPopup() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        // The window's type, position and size all come from the resize manager's layout params.
        wm.addView(this, mResizeMoveMgr.getLayoutParam());

        setKeepScreenOn(true);
        startHDMIReceiver();
        startMediaRouterCallback();
        // The loading indicator is shown here only when mPaused is already set; otherwise it stays
        // as inflated until PREPARED hides it.
        if (mPaused) {
            startLoadingAnimation();
        }
        // A plain thread only launches SetContentsTask, which runs its own work on the AsyncTask
        // thread pool.
        new Thread(new Runnable() {
            public void run() {
                if (data != null) {
                    setContents(data);
                }
            }
        }).start();

    }

    /**
     * Reverses startPopup; the order matters because stopAllTimerScheduler reads the player for
     * its closing report, so the player is released only afterwards.
     */
    public void stopPopup() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.removeView(this);
        }

        setKeepScreenOn(false);
        stopHDMIReceiver();
        stopMediaRouterCallback();
        stopAllTimerScheduler();
        // Also resets the saved pause progress to 0 through initVariables.
        initVariables();

        // Nulling the reference lets surfaceCreated build a fresh player if the view is reused.
        if (null != player) {
            player.release();
            player = null;
        }

        if(mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
    }

    /**
     * playCurTime is in seconds; "95" gives a seek to 95000 ms after preparation, while "0", blank
     * or non-numeric text leaves mPlaySeek false and starts from the beginning.
     */
    void preparePlayBack(String mrl, String playCurTime) {
        long tmpPlayCurTime = 0;
        try {
            tmpPlayCurTime = Long.parseLong(playCurTime);
        } catch (NumberFormatException e) {

        }

        if (tmpPlayCurTime > 0) {
            mPlaySeek = true;
            mPlaySeekPosition = tmpPlayCurTime * 1000L;
        } else {
            mPlaySeek = false;
        }

        setPlayReady(mrl);
    }

    /**
     * Takes seconds and stores milliseconds: 120 becomes 120000, and switches on max-time tracking
     * in TimesTimerTask.
     */
    void setMaxTime(long maxTime) {
        mUseMaxTime = true;
        mMaxTime = maxTime * 1000L;
    }

    void notUseMaxTime() {
        mUseMaxTime = false;
    }

    /**
     * Sends a fixed "player" header with the request; prepareAsync returns at once and success
     * arrives later through mPreparedListener. An IOException is only printed, so nothing else
     * reacts to it here.
     */
    void setPlayReady(String mrl) {
        Uri uri = Uri.parse(mrl);
        Map<String, String> httpHeaders = null;
        httpHeaders = new HashMap<String, String>();
        httpHeaders.put("player", "zoneplayer");
        try {
            player.setDataSource(getContext(), uri, httpHeaders);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void startLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    void stopLoadingAnimation() {
        if (mLoading != null) {
            mLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Clears mPaused and sets mPlaying before starting, so the timers started right after in
     * PREPARED count from the first tick.
     */
    void startPlayBack() {
        mPlaying = true;
        mPaused = false;
        if (null != player) {
            player.start();
        }
    }

    /**
     * A seek into the last ten seconds is pulled back by ten seconds: with a 600000 ms duration,
     * 595000 becomes 585000. The loading indicator stays until BUFFERING_END arrives from
     * mSeekCompleteListener.
     */
    void seekTo(long millis) {
        if (mBuffering) {
            return;
        }
        startLoadingAnimation();

        if (null != player) {
            if (millis > player.getDuration() - 10000L) {
                millis = millis - 10000L;
            }

            mBuffering = true;
            player.seekTo((int) millis);
        }
    }

    /**
     * Does nothing when the player is missing or already playing. The icon change is posted so it
     * runs on the view's thread whichever thread called; API 23 and later get the animated morph,
     * older versions a static icon.
     */
    void resumePlay() {
        if (player != null && player.isPlaying() == false) {
            mPlaying = true;
            player.start();

            mAsyncTaskHandler.post(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                        ((Animatable) mPlayPause.getDrawable()).start();
                    } else {
                        mPlayPause.setImageResource(R.drawable.vector_pause);
                    }
                }
            });
        }
    }

    /**
     * Mirror of resumePlay: only acts when the player is playing, so the guard dialogs can call it
     * after the player was already paused.
     */
    void pausePlay() {
        if (player != null && player.isPlaying()) {
            mPlaying = false;
            player.pause();

            mAsyncTaskHandler.post(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        ((Animatable) mPlayPause.getDrawable()).start();
                    } else {
                        mPlayPause.setImageResource(R.drawable.vector_play);
                    }
                }
            });
        }
    }

    /**
     * Pending copies are removed first, so at most one SHOW_OVERLAY message is queued at a time.
     */
    void showOverlay() {
        mMediaPlayerHandler.removeMessages(SHOW_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(SHOW_OVERLAY);
    }

    void hideOverlay() {
        mMediaPlayerHandler.removeMessages(HIDE_OVERLAY);
        mMediaPlayerHandler.sendEmptyMessage(HIDE_OVERLAY);
    }

    /**
     * Sends a "close" report with the current duration and position before cancelling the timers,
     * so it must run while the player still exists.
     */
    void stopAllTimerScheduler() {
        if (player != null) {
            startSingleLMSSend("close", player.getDuration(), player.getCurrentPosition());
        }
        stopLMSSend();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        stopDetectCaptureTimer();
        cancelScheduleSubtitle();
    }

    /**
     * Resets the play flags and stores 0 as the pause progress through ConfigurationManager.
     */
    void initVariables() {
        mPlaying = false;
        mFinished = false;
        mPaused = false;
        ConfigurationManager.setPauseProgress(getContext(), 0);
    }

    void setContents(ZonePlayerData data) {
        new SetContentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * doInBackground runs on a pool thread and may download subtitle files; onPostExecute reads
     * the saved times and starts preparation.
     */
    private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {
        ZonePlayerData playerData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ZonePlayerData... params) {
            playerData = params[0];
            // Subtitle loading needs to know whether the content is local.
            mLocalPlay = isLocalData(playerData.mrl);

            // Subtitle files for streamed content are downloaded here on the worker thread.
            if (getContext() != null && ConfigurationManager.getUseSubtitles(getContext())) {
                setSubtitlesBundles2();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A non-numeric studyTime is printed and leaves mStudyTime at its previous value.
            try {
                mStudyTime = Long.parseLong(playerData.studyTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            try {
                // progressTime is in seconds here; a positive value is turned into milliseconds by
                // setMaxTime, and a failed parse keeps the old mMaxTime, usually 0, which turns
                // max-time tracking off.
                mMaxTime = Long.parseLong(playerData.progressTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            if (mMaxTime > 0) {
                setMaxTime(mMaxTime);
            } else {
                notUseMaxTime();
            }
            // Playback starts only after the subtitle work in doInBackground has finished.
            preparePlayBack(playerData.mrl, playerData.playCurTime);
        }
    }

    /**
     * Rebuilds data.arrayListSubtitles with only usable entries and numbers them from 0. For three
     * streamed entries where the second download fails, the first and third remain with IDs 0 and
     * 1 and their cache-file paths.
     */
    public void setSubtitlesBundles2() {
        ArrayList<SubtitlesData> tmpArrayListSubtitles = new ArrayList<SubtitlesData>();
        if (mLocalPlay == true) {
            int subtitlesID = 0;
            for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subtitlesData.subtitlesPath)) {
                    subtitlesData.subtitlesID = subtitlesID;
                    tmpArrayListSubtitles.add(subtitlesData);
                    subtitlesID++;
                }
            }
        } else {
            int subtitlesID = 0;
            for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subtitlesData.subtitlesURL)) {
                    // Each URL is downloaded into a cache file; a result of 0 counts as success,
                    // and any other result drops that entry.
                    File file = mSubtitlesFileMgr.createCacheFile(getContext(), subtitlesData.subtitlesURL);
                    int result = mSubtitlesFileMgr.getSubtitlesFile(subtitlesData.subtitlesURL, file);
                    if (result == 0) {
                        subtitlesData.subtitlesID = subtitlesID;
                        subtitlesData.subtitlesPath = file.getAbsolutePath();
                        tmpArrayListSubtitles.add(subtitlesData);
                        subtitlesID++;
                    }
                }
            }
        }

        // The list is replaced in place, so everything holding data sees only the kept entries.
        data.arrayListSubtitles.clear();
        data.arrayListSubtitles.addAll(tmpArrayListSubtitles);
        if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
            // The configuration chooses which subtitle engine parses the files; the
            // SCHEDULE_SUBTITLE loop reads the same setting to pick which one to feed.
            if (ConfigurationManager.getSubtitlesTrack(getContext())) {
                mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
            } else {
                mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
            }
        } else {
            // With no usable entries the subtitle loop is never started, because
            // scheduleSubtitleListener checks this flag.
            mExistSubtitles = false;
        }
    }

    /**
     * Callback for the second subtitle engine; a state of 0 from it means the files parsed and
     * cues can be scheduled.
     */
    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {

        /**
         * A null listener is ignored; otherwise the listener is initialized with the context and
         * the subtitle list.
         */
        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> mrlList) {
            if (listener != null) {
                listener.initialize(getContext(), mrlList);
            }
        }

        @Override
        public void onPrepared(int state, final ArrayList<String> lang_list) {
            if (state == 0) {
                mExistSubtitles = true;
                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        ArrayList<String> tmpArrayListSubtitles = new ArrayList<String>();
                        tmpArrayListSubtitles.addAll(lang_list);
                        if (data.subtitlesIndex > 0) {
                            mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SubtitlesCue data) {
            mSubtitlesView.setText(Html.fromHtml(data.getText()));
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }
    }

    /**
     * Callback for the first subtitle engine; the same state 0 rule applies as in
     * PlayerMediaTimeProvider2.
     */
    class PlayerMediaTimeProvider implements MediaTimeProvider {

        /**
         * A blank language selects the initialize overload without a language.
         */
        public void scheduleUpdate(OnMediaTimeListener listener, String mrl, String language, String logicState) {
            if (StringUtil.isNotBlank(language)) {
                listener.initialize(mrl, language, logicState);
            } else {
                listener.initialize(mrl, logicState);
            }
        }

        public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> mrlList) {
            if (listener != null) {
                listener.initialize(mrlList);
            }
        }

        @Override
        public void onPrepared(int state) {
            if (state == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int state, final ArrayList<SubtitlesData> parsedData) {
            if (state == 0) {
                mExistSubtitles = true;
                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        ArrayList<String> tmpArrayListSubtitles = new ArrayList<String>();
                        for (int i = 0; i < parsedData.size(); i++) {
                            tmpArrayListSubtitles.add(parsedData.get(i).subtitlesTitle);
                        }
                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData data) {
            mSubtitlesView.setText(Html.fromHtml(data.getText()));
        }

        @Override
        public long getCurrentTimeUs(boolean stalled, boolean source) throws IllegalStateException {
            return 0;
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public void notifyAt(long i, OnMediaTimeListener listener) {
        }
    }

    /**
     * Content URIs, http addresses on localhost and file URLs count as local; blank input counts
     * as streamed.
     */
    boolean isLocalData(String mrl) {
        if (StringUtil.isNotBlank(mrl) == false) {
            return false;
        }

        return StringUtil.startsWith(mrl, "content") || StringUtil.startsWith(mrl, "http://localhost") || StringUtil.startsWith(mrl, "file://");
    }

    /**
     * The timer is created only once, so repeated calls from PREPARED and PREPARED_SEEK do not
     * stack ticks; the first tick comes after one second.
     */
    void startStudyTimer() {
        mPlaying = true;
        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    /**
     * delay and period are seconds; an existing LMS timer is cancelled first, a period of 0 starts
     * nothing, and periods under 10 are raised to 10, so "5" reports every 10 s.
     */
    void startLMSSend(long delay, long period) {
        if (period == 0) {
            return;
        }

        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }

        timerLMS = new Timer();
        if (period < 10) {
            period = 10;
        }

        timerLMS.schedule(new LMSTimerTask2(), delay * 1000, period * 1000);
    }

    void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * Skipped when capture is allowed; otherwise the process list is checked every 3 s starting 3
     * s in.
     */
    void startDetectCaptureTimer() {
        if (ConfigurationManager.getAllowCapture(getContext())) {
            return;
        }

        if (timerDetectCapture == null) {
            timerDetectCapture = new Timer();
            timerDetectCapture.schedule(new DetectCaptureTask(), 3000, 3000);
        }
    }

    void stopDetectCaptureTimer() {
        if (timerDetectCapture != null) {
            timerDetectCapture.cancel();
            timerDetectCapture = null;
        }
    }

    /**
     * Same units and lower bound as startLMSSend: a period of 60 gives a first check after 60 s
     * and then one every 60 s.
     */
    void startDRMSend(long delay, long period) {
        if (period == 0) {
            return;
        }
        timerDRM = new Timer();
        if (period < 10) {
            period = 10;
        }
        timerDRM.schedule(new DRMTimerTask(), delay * 1000, period * 1000);
    }

    void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Only acts when subtitles parsed; the visibility follows the use-subtitles setting, and the
     * loop is restarted from zero delay with any queued SCHEDULE_SUBTITLE removed first, so only
     * one loop runs.
     */
    void scheduleSubtitleListener() {
        if (mExistSubtitles) {
            if (ConfigurationManager.getUseSubtitles(getContext())) {
                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        mSubtitlesView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        mSubtitlesView.setVisibility(View.GONE);
                    }
                });
            }
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
            mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
        }
    }

    /**
     * Removes the pending tick, which ends the loop because each tick queues the next.
     */
    void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
        }
    }

    /**
     * Builds a query string of OS, model, OS version, app version code and decoder mode, appends
     * it to the configured player-info URL and sends it on a new thread; the response is not used.
     */
    void sendPlayerInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder sb = new StringBuilder();
                sb.append("?");
                sb.append("OS=");
                sb.append("android");
                sb.append("&");
                sb.append("HW=");
                sb.append(Lib.getModelName());
                sb.append("&");
                sb.append("OSVersion=");
                sb.append(Lib.getOSVersion());
                sb.append("&");
                sb.append("PlayerVersion=");
                sb.append(Lib.getAppVersionCode(getContext()));
                sb.append("&");
                sb.append("PlayerType=");
                sb.append(ConfigurationManager.getDecoderMode(getContext()));

                String urlPlayerInfo = getResources().getString(R.string.url_player_info) + sb.toString();

                NetworkManager nm = new NetworkManager(getContext());
                String response = nm.httpGet(urlPlayerInfo);
            }
        }).start();
    }

    /**
     * Sends one LMS report outside the periodic timer, for "close" from stopAllTimerScheduler and
     * "end" from dialogEndReached. Times arrive in milliseconds and are sent as whole seconds.
     */
    void startSingleLMSSend(String mode, long duration, long playCurTime) {
        if (data == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        // The play state is read on the calling thread before the worker starts, so the report
        // records the state at the moment of the call.
        final String isPlay = player.isPlaying() ? "1" : "0";

        new Thread(new Runnable() {
            public void run() {
                // The local database is updated before the URL check, so local progress is saved
                // even when no LMS URL is set.
                saveLMSInfoToLocalDB(duration / 1000L, playCurTime / 1000L, mStudyTime, mMaxTime / 1000L);

                if (data == null) {
                    return;
                }
                if (StringUtil.isBlank(data.lmsURL)) {
                    return;
                }

                // Each value is added under both mixed-case and lower-case keys, so the receiver
                // can read either form.
                final HashMap<String, String> map = new HashMap<String, String>();
                try {
                    map.put("mode", mode);
                    map.put("SiteID", data.siteID);
                    map.put("UserID", data.userID);
                    map.put("PID", data.pID);
                    map.put("duration", String.valueOf(duration / 1000L));
                    map.put("isplay", isPlay);
                    map.put("PlayCurTime", String.valueOf(playCurTime / 1000L));
                    map.put("ProgressTime", String.valueOf(mMaxTime / 1000L));
                    map.put("StudyTime", String.valueOf(mStudyTime));
                    map.put("BookmarkList", makeBookmarkList());
                    map.put("rate-time", String.valueOf(getRateTime()));
                    // extInfo is URL-encoded as EUC-KR, and a blank value is sent as an empty
                    // string.
                    map.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                    map.put("deviceinfo", Lib.getAndroidID(getContext()));
                    map.put("lmsreqcode", "FINAL");

                    map.put("siteid", data.siteID);
                    map.put("userid", data.userID);
                    map.put("pid", data.pID);
                    map.put("playcurtime", String.valueOf(playCurTime / 1000L));
                    map.put("progresstime", String.valueOf(mMaxTime / 1000L));
                    map.put("studytime", String.valueOf(mStudyTime));
                    map.put("bookmarklist", makeBookmarkList());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // A non-numeric lmsTime becomes 0, which takes the single-attempt branch below.
                int lmsTime = 0;
                try {
                    lmsTime = Integer.parseInt(data.lmsTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Above 30 s the report is tried up to five times, stopping when the body contains
                // "1" and pausing 1 s after each other reply; a missing body moves on to the next
                // try without the pause.
                if (lmsTime > 30) {// 30 = 30초
                    for (int try_cnt = 0; try_cnt < 5; try_cnt++) {
                        SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, map);
                        if (response != null && response.getHttpResponseBody() != null) {
                            final String responseStr = new String(response.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getContext())) {
                                mAsyncTaskHandler.post(new Runnable() {
                                    public void run() {
                                        Lib.toaster(getContext(), "SingleLMSSend: response: " + responseStr);
                                    }
                                });
                            }
                            if (StringUtil.contains(responseStr, "1")) {
                                break;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, map);
                    if (response != null && response.getHttpResponseBody() != null) {
                        final String responseStr = new String(response.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                public void run() {
                                    Lib.toaster(getContext(), "SingleLMSSend: response: " + responseStr);
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Joins the non-blank bookmark start times with commas: start times "10", "" and "35" give
     * "10,35". An empty bookmark list gives an empty string.
     */
    String makeBookmarkList() {
        final StringBuilder sb = new StringBuilder();
        for (BookmarkData bookmarkData : data.arrayListBookmark) {
            if (bookmarkData != null && StringUtil.isNotBlank(bookmarkData.startTime)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                try {
                    sb.append(bookmarkData.startTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Only local content with a file ID is saved; duration, curTime and progressTime are already
     * in seconds.
     */
    void saveLMSInfoToLocalDB(long duration, long curTime, long studyTime, long progressTime) {
        if (mLocalPlay == false) {
            return;
        }

        if (StringUtil.isNotBlank(data.fileID) == false) {
            return;
        }

        // Float division: curTime 90 of duration 600 gives 15. A zero duration does not throw here
        // because float division by zero yields NaN or infinity before the cast.
        int percent = (int) (((float) curTime / (float) duration) * 100);
        // The progress column is written only when max-time tracking is on, otherwise null is
        // passed for it.
        if (mUseMaxTime) {
            cb.saveStudyProgress(data.fileID, Long.toString(curTime), Long.toString(studyTime), Long.toString(progressTime), percent);
        } else {
            cb.saveStudyProgress(data.fileID, Long.toString(curTime), Long.toString(studyTime), null, percent);
        }
    }

    /**
     * Returns true only for a JSON object whose "code" is the string "1"; blank text, invalid JSON
     * or a missing or different code all give false.
     */
    boolean parseLMSResponse(String response) {
        if (StringUtil.isNotBlank(response) == false) {
            return false;
        }

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(response);
        } catch (JSONException e) {
            return false;
        }

        String code = null;
        if (jsonObj != null) {
            try {
                if (jsonObj.has("code")) {
                    code = jsonObj.getString("code");
                }
            } catch (JSONException e) {
                return false;
            }

            if (StringUtil.equals(code, "1") == false) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Registers once, and only when the presentation-display setting is off; the guard on
     * hdmiReceiver prevents a second registration.
     */
    void startHDMIReceiver() {
        if (hdmiReceiver != null) {
            return;
        }
        // The two actions are the display-plug broadcasts this receiver listens for;
        // HDMIPluggedReceiver checks the same two names.
        if (ConfigurationManager.getAllowMiracast(getContext()) == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HDMI_PLUGGED");
            filter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
            hdmiReceiver = new HDMIPluggedReceiver();
            getContext().registerReceiver(hdmiReceiver, filter);
        }
    }

    void stopHDMIReceiver() {
        if (ConfigurationManager.getAllowMiracast(getContext()) == false) {
            if (hdmiReceiver != null) {
                getContext().unregisterReceiver(hdmiReceiver);
                hdmiReceiver = null;
            }
        }
    }

    /**
     * Needs API 17 for presentation displays; returns early when a callback is already registered.
     */
    void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }
        if (ConfigurationManager.getAllowMiracast(getContext()) == false) {
            mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
            // Checks the route already selected when the popup opens, pausing and closing if video
            // is going to a presentation display.
            if (mMediaRouter != null && mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO).getPresentationDisplay() != null) {//is on Miracast display
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
                dialogMiracastDetect();
            }
            //Miracast 컨트롤 대응
            mMediaRouterCallback = new MediaRouter.SimpleCallback() {
                @Override
                public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                    if (route.getPresentationDisplay() != null) {//is on Miracast display
                        if (player != null) {
                            if (player.isPlaying()) {
                                player.pause();
                            }
                        }
                        dialogMiracastDetect();
                    }
                }
            };
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        }
    }

    /**
     * Unregisters only when the same configuration check passes, then clears the callback so
     * startMediaRouterCallback can register again.
     */
    void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        if (mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }
        if (ConfigurationManager.getAllowMiracast(getContext()) == false) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mMediaRouterCallback = null;
        }
    }

    /**
     * Returns null when there is no context, no data, or a blank userID or drmURL. A base URL with
     * no "?" gets "?" before the parameters, and one that already has a query gets "&".
     */
    String makeDRMURL(ZonePlayerData data) {
        if (getContext() == null) {
            return null;
        }

        String url = null;

        if (data != null) {
            if (StringUtil.isNotBlank(data.userID) && StringUtil.isNotBlank(data.drmURL)) {
                final StringBuilder sb = new StringBuilder();
                sb.append(data.drmURL);
                if (data.drmURL.contains("?")) {
                    sb.append("&");
                } else {
                    sb.append("?");
                }
                sb.append("siteid").append("=").append(data.siteID);
                sb.append("&");
                sb.append("userid").append("=").append(data.userID);
                sb.append("&");
                sb.append("drmauthid").append("=");

                // drmauthid is URL-encoded as UTF-8 and extinfo as EUC-KR; if an encoding is
                // unsupported, the raw text is appended instead, and blank values leave the
                // parameter empty.
                if (StringUtil.isNotBlank(data.drmID)) {
                    try {
                        sb.append(URLEncoder.encode(data.drmID, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        sb.append(data.drmID);
                    }
                }

                sb.append("&");
                sb.append("extinfo").append("=");
                if (StringUtil.isNotBlank(data.extInfo)) {
                    try {
                        sb.append(URLEncoder.encode(data.extInfo, "EUC-KR"));
                    } catch (UnsupportedEncodingException e) {
                        sb.append(data.extInfo);
                    }
                }
                sb.append("&");
                sb.append("deviceinfo").append("=").append(Lib.getAndroidID(getContext()));
                sb.append("&");
                sb.append("devicemodel").append("=").append(Lib.getModelName());
                sb.append("&");
                sb.append("os").append("=").append("android");
                sb.append("&");
                sb.append("status").append("=").append("1");
                sb.append("&");
                // Local content reports mode DRM, streamed content STREAMING.
                sb.append("mode").append("=").append(mLocalPlay ? "DRM" : "STREAMING");
                url = sb.toString();
            }
        }

        return url;
    }

    /**
     * Handles a reply that is not JSON: a trimmed "0" means refusal and raises the DRM error; any
     * other text is ignored.
     */
    private void parseDRMPlainResponse(String response) {
        if (response != null) {
            if (response.trim().equals("0")) {
                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        dialogDRMError(null);
                    }
                });

            }
        }
    }

    /**
     * A JSON "code" of "0" means refusal: the player is paused right away and the server's
     * message, if any, is shown before the service stops. A JSON read failure is only logged.
     */
    void parseDRMResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            String code = null;
            String message = null;
            try {
                if (jsonObject.has("code")) {
                    code = jsonObject.getString("code");
                }
                if (jsonObject.has("message")) {
                    message = jsonObject.getString("message");
                }
            } catch (JSONException e) {
                Lib.log("drm auth response json fail: " + jsonObject.toString());
                return;
            }

            if (StringUtil.equals(code, "0")) {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    }
                }
                dialogDRMError(message);
            }
        }
    }

    /**
     * Cancels the previous toast first, so a new message replaces the old one instead of queueing
     * behind it.
     */
    void toast(String str) {
        if (getContext() == null) {
            return;
        }
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Runs player events on the thread that created the view; every case reads the owner's fields
     * directly.
     */
    static class MediaPlayerHandler extends WeakHandler<PopupPlayerView> {
        MediaPlayerHandler(PopupPlayerView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            PopupPlayerView owner = getOwner();
            switch (msg.what) {
                case FADE_OUT:
                    owner.hideOverlay();
                    break;
                case SHOW_OVERLAY:
                    // The play/pause icon is set from the player's real state each time the
                    // overlay appears.
                    if (!owner.mShowing) {
                        owner.mShowing = true;
                        if (owner.player != null && owner.player.isPlaying()) {
                            owner.mPlayPause.setImageResource(R.drawable.vector_pause);
                        } else {
                            owner.mPlayPause.setImageResource(R.drawable.vector_play);
                        }
                        owner.mHeader.setVisibility(View.VISIBLE);
                        owner.mPlayPause.setVisibility(View.VISIBLE);
                    }
                    break;
                case HIDE_OVERLAY:
                    if (owner.mShowing) {
                        owner.mHeader.setVisibility(View.GONE);
                        owner.mPlayPause.setVisibility(View.GONE);
                        owner.mShowing = false;
                    }
                    break;
                // Starts playback and then the timers; the LMS timer begins at once with period
                // lmsTime, clamped to at least 10 s, and lmsTime "0" or non-numeric starts none.
                case PREPARED:
                    owner.sendPlayerInfo();
                    owner.startPlayBack();
                    owner.stopLoadingAnimation();
                    if (owner.data != null) {
                        owner.startStudyTimer();
                        owner.startRateTimer();
                    }
                    owner.startDetectCaptureTimer();
                    if (StringUtil.isNotBlank(owner.data.lmsURL) && StringUtil.isNotBlank(owner.data.lmsTime)) {
                        if (StringUtil.equals(owner.data.lmsTime, "0") == false) {
                            int tmpLmsTime = 0;
                            try {
                                tmpLmsTime = Integer.parseInt(owner.data.lmsTime.trim());
                            } catch (NumberFormatException e) {
                            }
                            owner.startLMSSend(0, tmpLmsTime);
                        }
                    }

                    // The first DRM check waits a full period: drmTime "60" checks at 60 s and
                    // every 60 s after.
                    if (StringUtil.isNotBlank(owner.data.drmURL) && StringUtil.isNotBlank(owner.data.drmTime)) {
                        if (StringUtil.equals(owner.data.drmTime, "0") == false) {
                            int tmpDrmTime = 0;
                            try {
                                tmpDrmTime = Integer.parseInt(owner.data.drmTime.trim());
                            } catch (NumberFormatException e) {
                            }
                            owner.startDRMSend(tmpDrmTime, tmpDrmTime);
                        }
                    }
                    break;
                // Same start sequence as PREPARED, without the URL checks, and ends by seeking to
                // the saved position after playback has started.
                case PREPARED_SEEK:
                    owner.sendPlayerInfo();
                    owner.startPlayBack();
                    owner.stopLoadingAnimation();
                    if (owner.data != null) {
                        owner.startStudyTimer();
                        owner.startRateTimer();
                    }
                    owner.startDetectCaptureTimer();
                    if (StringUtil.isNotBlank(owner.data.lmsTime)) {
                        if (StringUtil.equals(owner.data.lmsTime, "0") == false) {
                            int tmpLmsTime = 0;
                            try {
                                tmpLmsTime = Integer.parseInt(owner.data.lmsTime.trim());
                            } catch (NumberFormatException e) {
                            }
                            owner.startLMSSend(0, tmpLmsTime);
                        }
                    }
                    if (StringUtil.isNotBlank(owner.data.drmTime)) {
                        int tmpDrmTime = 0;
                        try {
                            tmpDrmTime = Integer.parseInt(owner.data.drmTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        owner.startDRMSend(tmpDrmTime, tmpDrmTime);
                    }

                    if (owner.player != null) {
                        // This seek bypasses seekTo, so the ten-second pullback and the mBuffering
                        // guard do not apply; its completion still sends BUFFERING_END.
                        owner.player.seekTo((int) owner.mPlaySeekPosition);
                    }
                    break;
                case BUFFERING_END:
                    // Clearing the flag re-enables seekTo, and hiding the loading view ends the
                    // indicator started by the seek.
                    owner.mBuffering = false;
                    owner.stopLoadingAnimation();
                    break;
                // Shows the play icon, posts the end message and "end" report, and stops the popup
                // service.
                case END_REACHED:
                    owner.mPlaying = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        owner.mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        ((Animatable) owner.mPlayPause.getDrawable()).start();
                    } else {
                        owner.mPlayPause.setImageResource(R.drawable.vector_play);
                    }
                    owner.dialogEndReached();
                    new PopupPlayerService().stopService(owner.getContext());
                    break;
                case PREPARED_ERROR: {
                    // An error after playback has started is not shown; only a failure before the
                    // first start produces the error toast with code 100.
                    if (!owner.mPlaying) {
                        owner.dialogError(100);
                    }
                }
                break;
                case SCHEDULE_SUBTITLE:
                    // Feeds the current position in milliseconds to whichever subtitle engine is
                    // configured, then queues the next tick 500 ms later; the loop stops once the
                    // player is gone or the message is removed.
                    if (owner.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(owner.getContext())) {
                            owner.mediaTimeTrack.onTimedEvent(owner.data.subtitlesIndex, owner.player.getCurrentPosition());
                        } else {
                            owner.mSmiTrack.onTimedEvent(owner.data.subtitlesIndex, owner.player.getCurrentPosition());
                        }
                        sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
                    }
                    break;
            }
        }
    }

    /**
     * Message codes for MediaPlayerHandler; their values only need to be distinct.
     */
    private final static int FADE_OUT = 1;
    private final static int SHOW_OVERLAY = 2;
    private final static int HIDE_OVERLAY = 3;
    private static final int SURFACE_SIZE = 4;
    private static final int PREPARED = 5;
    private static final int PREPARED_SEEK = 6;
    private static final int PREPARED_ERROR = 7;
    private static final int BUFFERING_END = 9;
    private static final int END_REACHED = 12;
    private static final int SCHEDULE_SUBTITLE = 13;

    /**
     * Runs when prepareAsync finishes; the seek path waits 1000 ms and the plain path 500 ms
     * before the handler starts playback.
     */
    final MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mPlayPause.setImageResource(R.drawable.vector_pause);

            if (mPlaySeek) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED_SEEK, 1000L);
            } else {
                mMediaPlayerHandler.sendEmptyMessageDelayed(PREPARED, 500L);
            }
        }
    };

    final MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(MediaPlayer mp) {
            mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
        }
    };

    /**
     * Returning true marks every error handled, so MediaPlayer does not also call the completion
     * listener afterwards.
     */
    final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // error -38 is ignored
            if (what != -38) {
                mMediaPlayerHandler.sendEmptyMessage(PREPARED_ERROR);
            }
            return true;
        }
    };

    final MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        }
    };

    /**
     * Queues the end message and "end" report, but keeps the service running when the player
     * reports a duration under 1 ms.
     */
    final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            dialogEndReached();
            if (mp.getDuration() < 1) {
                return;
            }

            new PopupPlayerService().stopService(getContext());
        }
    };

    /**
     * Runs on the timer thread every 3 s; for each listed process found running, it posts a pause
     * and the capture dialog to the view's thread.
     */
    class DetectCaptureTask extends TimerTask {
        final String detectProcess[] = {
                "com.rsupport",
                "com.ahranta.android.scrd.m",
                "com.samsung.smartviewad",
                "com.samsung.smartview",
        };

        @Override
        public void run() {
            for (final String processName : detectProcess) {
                if (Lib.isRunningProcess(getContext(), processName)) {
                    mAsyncTaskHandler.post(new Runnable() {
                        public void run() {
                            pausePlay();
                            dialogCaptureDetect();
                        }
                    });
                }
            }
        }
    }

    /**
     * duration, curTime and isPlay are read again on every run, so each report carries the
     * position and play state of its own moment.
     */
    class LMSTimerTask2 extends TimerTask {
        /**
         * These initializers read the player when startLMSSend builds the task, so the player must
         * exist at that point.
         */
        long duration = player.getDuration();
        long curTime = player.getCurrentPosition();
        String isPlay = player.isPlaying() ? "1" : "0";

        @Override
        public void run() {
            if (data == null) {
                return;
            }

            if (StringUtil.isBlank(data.lmsURL)) {
                return;
            }

            // The player can be released by stopPopup while this timer thread is still scheduled,
            // so it is checked before each read.
            if (player == null) {
                return;
            }
            duration = player.getDuration();
            curTime = player.getCurrentPosition();
            isPlay = player.isPlaying() ? "1" : "0";

            // Paused or finished playback sends nothing and skips the local save as well.
            if (mPaused) {
                return;
            }

            if (mFinished) {
                return;
            }

            if (data == null) {
                return;
            }

            // Local progress is saved before the time-limit check, so the last position is kept
            // even when the limit ends the session.
            saveLMSInfoToLocalDB(duration / 1000L, curTime / 1000L, mStudyTime, mMaxTime / 1000L);

            // Once the limit is exceeded, the dialog stops the service and no report is sent for
            // this tick.
            if (isUseTimeLimit()) {
                dialogUseTimeLimit(data.useLimitMessage);
                return;
            }

            final HashMap<String, String> map = new HashMap<String, String>();
            try {
                map.put("mode", "play");
                map.put("SiteID", data.siteID);
                map.put("UserID", data.userID);
                map.put("PID", data.pID);
                map.put("duration", String.valueOf(duration / 1000L));
                map.put("isplay", isPlay);
                map.put("PlayCurTime", String.valueOf(curTime / 1000L));
                map.put("ProgressTime", String.valueOf(mMaxTime / 1000L));
                map.put("StudyTime", String.valueOf(mStudyTime));
                map.put("BookmarkList", makeBookmarkList());
                map.put("rate-time", String.valueOf(getRateTime()));
                map.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                map.put("deviceinfo", Lib.getAndroidID(getContext()));
                // PLAY marks periodic reports, while startSingleLMSSend sends FINAL.
                map.put("lmsreqcode", "PLAY");

                map.put("siteid", data.siteID);
                map.put("userid", data.userID);
                map.put("pid", data.pID);
                map.put("playcurtime", String.valueOf(curTime / 1000L));
                map.put("progresstime", String.valueOf(mMaxTime / 1000L));
                map.put("studytime", String.valueOf(mStudyTime));
                map.put("bookmarklist", makeBookmarkList());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            int lmsTime = 0;
            try {
                lmsTime = Integer.parseInt(data.lmsTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Same retry rule as startSingleLMSSend: above 30 s up to five tries until a body
            // containing "1", otherwise one try.
            if (lmsTime > 30) {
                for (int try_cnt = 0; try_cnt < 5; try_cnt++) {
                    SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, map);
                    if (response != null && response.getHttpResponseBody() != null) {
                        final String responseStr = new String(response.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                public void run() {
                                    Lib.toaster(getContext(), "LMSTimerTask2: response: " + responseStr);
                                }
                            });
                        }
                        if (StringUtil.contains(responseStr, "1")) {
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                SimpleHttpResponse response = HttpUtility.getInstance().get(data.lmsURL, null, map);
                if (response != null && response.getHttpResponseBody() != null) {
                    final String responseStr = new String(response.getHttpResponseBody());
                    if (ConfigurationManager.getDebug(getContext())) {
                        mAsyncTaskHandler.post(new Runnable() {
                            public void run() {
                                Lib.toaster(getContext(), "LMSTimerTask2: response: " + responseStr);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Runs on the DRM timer thread: it builds the URL, sends a GET and hands the reply to the JSON
     * or plain parser.
     */
    class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            if (data != null) {
                String url = makeDRMURL(data);
                NetworkManager nm = new NetworkManager(getContext());
                String response = nm.httpGet(url);
                // Non-blank replies are parsed as JSON first and fall back to the plain "0" check.
                // A blank reply counts as a refusal only when the content uses DRM auth and the
                // configuration does not allow playing without it.
                if (StringUtil.isNotBlank(response)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        parseDRMPlainResponse(response);
                        return;
                    }
                    parseDRMResponse(jsonObject);
                } else {
                    //drm auth error
                    if (data.isDrmAuth > 0) {//is use drm auth settings
                        if (ConfigurationManager.getAllowNonDRMAuth(getContext()) == false) {
                            dialogDRMError(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Once per second: adds a study second while playing, and raises mMaxTime to the current
     * position when tracking, so it only grows. For example, 130000 ms replaces 120000.
     */
    class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                mStudyTime++;
            }
            if (mUseMaxTime && !mFinished && !mPaused) {
                long currentPosition = player.getCurrentPosition();
                if (currentPosition > mMaxTime) {
                    mMaxTime = currentPosition;
                }
            }
        }
    }

    /**
     * Both actions carry a boolean "state" extra; only a plugged state triggers the pause and the
     * display dialog.
     */
    class HDMIPluggedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            if (arg1 != null) {
                String action = arg1.getAction();
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    boolean hdmiPlugged = arg1.getBooleanExtra("state", false);
                    if (hdmiPlugged) {
                        if (player != null) {
                            if (player.isPlaying()) {
                                player.pause();
                            }
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    }

    /**
     * Both getters truncate the accumulated float seconds, so 12.8 gives 12.
     */
    int getNormalTime() {
        return (int) data.mNormalTime;
    }

    int getRateTime() {
        return (int) data.mRateTime;
    }

    Timer mTimerRateTime;

    /**
     * Stops any running timer first, so a second prepare does not leave two tasks adding to the
     * same totals.
     */
    void startRateTimer() {
        stopRateTimer();
        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    /**
     * Adds 0.4 s to both counters in data per 400 ms tick while playing, so the values travel with
     * data when it is handed back to a full-screen player.
     */
    class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mPlaying && !mFinished && !mPaused) {
                data.mNormalTime += UNIT_RATE_TIME;
                data.mRateTime += UNIT_RATE_TIME;
            }
        }
    }

    /**
     * Writes position, study time and progress back into data in seconds, stops the popup service
     * and reopens a full-screen player with the same data.
     */
    final View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            data.playCurTime = Long.toString(player.getCurrentPosition() / 1000L);
            data.studyTime = Long.toString(mStudyTime);
            if (mUseMaxTime) {
                // Progress is handed back only when max-time tracking is on; otherwise it is an
                // empty string.
                data.progressTime = Long.toString(mMaxTime / 1000L);
            } else {
                data.progressTime = "";
            }

            new PopupPlayerService().stopService(getContext());

            Intent intent = null;
            // rateOff "1" always selects MediaPlayerActivity; otherwise decoder mode 0 picks
            // MediaPlayer2Activity from API 23 and MediaPlayerActivity below, and any other mode
            // picks ExoPlayer2Activity.
            if (StringUtil.equals(data.rateOff, "1")) {
                MediaPlayerActivity.setContentsData(data);
                intent = new Intent(mContext, MediaPlayerActivity.class);
            } else {
                if (ConfigurationManager.getDecoderMode(mContext) == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MediaPlayer2Activity.setContentsData(data);
                        intent = new Intent(mContext, MediaPlayer2Activity.class);
                    } else {
                        MediaPlayerActivity.setContentsData(data);
                        intent = new Intent(mContext, MediaPlayerActivity.class);
                    }
                } else {
                    ExoPlayer2Activity.setContentsData(data);
                    intent = new Intent(mContext, ExoPlayer2Activity.class);
                }
            }
            intent.setAction(ACTION_RETURN_FROM_POPUP);
            // FLAG_ACTIVITY_NEW_TASK is required whenever mContext is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    };

    final View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new PopupPlayerService().stopService(getContext());
        }
    };

    /**
     * The player's listeners are attached here, once the surface exists, and the player is
     * recreated if stopPopup had released it.
     */
    final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if(player == null) {
                player = new MediaPlayer();
            }
            player.setDisplay(holder);
            player.setOnPreparedListener(mPreparedListener);
            player.setOnErrorListener(mErrorListener);
            player.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
            player.setOnCompletionListener(mCompletionListener);
            player.setOnSeekCompleteListener(mSeekCompleteListener);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    };

    /**
     * Clamps at the start: at 5000 ms with a 10 s skip the target is -5000, which becomes 0.
     */
    final View.OnClickListener mFastRewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long targetTime = player.getCurrentPosition() - mSkipTime * 1000;
            if (targetTime < 0) {
                targetTime = 0;
            }
            seekTo(targetTime);
        }
    };

    /**
     * With max-time tracking, a target past the furthest watched position is cut back to it and a
     * toast explains why; for example, 70000 ms with a 60000 ms maximum seeks to 60000.
     */
    final View.OnClickListener mFastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long targetTime = player.getCurrentPosition() + mSkipTime * 1000;
            if (mUseMaxTime) {
                if (targetTime > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(targetTime);
                }
            } else {
                seekTo(targetTime);
            }
        }
    };

    /**
     * Toggles on the player's actual state, like the media button handler, and then shows the
     * overlay so the new icon is visible.
     */
    final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.vector_play);
                        }
                    }
                });
            } else {
                mPlaying = true;
                player.start();
                mAsyncTaskHandler.post(new Runnable() {
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                            ((Animatable) mPlayPause.getDrawable()).start();
                        } else {
                            mPlayPause.setImageResource(R.drawable.vector_pause);
                        }
                    }
                });
            }
            showOverlay();
        }
    };

    /**
     * limitUseTime is in minutes and mStudyTime in seconds: with a limit of 30, 1830 s is 30.5
     * minutes and returns true. A limit of 0 or less disables the check.
     */
    boolean isUseTimeLimit() {
        if (data.limitUseTime <= 0) {
            return false;
        }

        if (data.limitUseTime < (mStudyTime / 60.0f)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posted to handler so the timer thread can call it; a blank server message falls back to the
     * built-in text.
     */
    void dialogUseTimeLimit(final String message) {
        if (getContext() == null) {
            return;
        }

        handler.post(new Runnable() {
            public void run() {
                if (StringUtil.isNotBlank(message)) {
                    toast(message);
                } else {
                    toast(getContext().getString(R.string.dialog_use_time_limit));
                }

                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * May be called from the DRM timer thread or from a posted runnable; either way the toast,
     * pause and service stop run on the view's thread.
     */
    void dialogDRMError(final String message) {
        handler.post(new Runnable() {
            public void run() {
                if (StringUtil.isNotBlank(message)) {
                    toast(message);
                } else {
                    toast(getResources().getString(R.string.dialog_message_drm_error));
                }

                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * Shared by the display receiver and the router callback, which pause the player before
     * calling it.
     */
    void dialogMiracastDetect() {
        handler.post(new Runnable() {
            public void run() {
                toast(getResources().getString(R.string.dialog_message_miracast_detect));
                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * The capture timer is stopped first so later ticks cannot queue more dialogs while the
     * service shuts down.
     */
    void dialogCaptureDetect() {
        handler.post(new Runnable() {
            public void run() {
                toast(getResources().getString(R.string.dialog_message_detect_capture));
                stopDetectCaptureTimer();
                pausePlay();
                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * Does not stop the service itself; it shows the message and sends the "end" report with the
     * position read on the view's thread.
     */
    void dialogEndReached() {
        handler.post(new Runnable() {
            public void run() {
                toast(getResources().getString(R.string.dialog_message_end_reached));
                if (player != null) {
                    final long duration = player.getDuration();
                    final long playCurTime = player.getCurrentPosition();
                    startSingleLMSSend("end", duration, playCurTime);
                }
            }
        });
    }

    /**
     * Prefixes the code to the message, so 100 is shown ahead of the error text.
     */
    void dialogError(final int code) {
        handler.post(new Runnable() {
            public void run() {
                toast(code + " " + getResources().getString(R.string.dialog_message_error_finish));
            }
        });
    }
}
