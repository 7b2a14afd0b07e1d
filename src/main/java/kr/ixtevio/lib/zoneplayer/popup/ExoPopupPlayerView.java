/*
 * Plays a video in a floating window that is added straight to the WindowManager, drawing an
 * ExoPlayer onto a SurfaceView while PopupWindowResizeMoveMgr handles dragging and resizing.
 * startPopup attaches the view and runs SetContentsTask, which loads subtitles off the main thread
 * and then prepares playback. The first ready-and-playing state posts PREPARED to
 * MediaPlayerHandler, and that case starts the study, rate, capture-detection, LMS and DRM timers.
 * Those timers run on their own threads and share the play-state flags, mStudyTime, mMaxTime and
 * the ZonePlayerData object with the UI thread. stopPopup removes the window, sends a closing
 * report, cancels the timers and releases the player and media session.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Touch events go as raw MotionEvents to mResizeMoveMgr, which calls back onEvent to toggle the
 * control overlay. Most state fields are package-private because the nested handler, timer tasks,
 * receivers and subtitle providers all read and write them directly.
 */
public class ExoPopupPlayerView extends RelativeLayout implements BaseInterface, IntentDataDefine, PopupWindowResizeMoveMgr.ResizeMoveMgrListener {
    /**
     * Message codes posted to mMediaPlayerHandler; handleMessage switches on msg.what and runs
     * each case on the handler's thread.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_OVERLAY = 2;
    private static final int HIDE_OVERLAY = 3;
    private static final int SURFACE_SIZE = 4;
    private static final int PREPARED = 5;
    private static final int PREPARED_SEEK = 6;
    private static final int PREPARED_ERROR = 7;
    private static final int BUFFERING_END = 9;
    private static final int END_REACHED = 12;
    private static final int SCHEDULE_SUBTITLE = 13;

    /**
     * Length of one rate tick in seconds. PERIOD_RATE_TIME turns it into the 400 ms Timer period,
     * so each RateTimerTask run adds exactly one tick of time.
     */
    static final float UNIT_RATE_TIME = 0.4f;
    static final int PERIOD_RATE_TIME = (int) (1000 * UNIT_RATE_TIME);
    /**
     * Playback-rate bounds checked by setRateDelta. init uses RATE_MAX_4X in place of RATE_MAX as
     * mCurrentRateMax when the 4x setting is on.
     */
    final float RATE_MIN = 0.5f;
    final float RATE_MAX = 2.0f;
    final float RATE_MAX_4X = 4.0f;

    /**
     * Action set on the Intent that the back button uses to open a full-screen player activity.
     */
    public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

    Timer mTimerRateTime;
    ZonePlayerData data;
    Context mContext;
    ContentsDatabase2 contentsDatabase;
    TextView mRate;
    ImageView mBack, mFinish;
    ImageView mPlayPause;

    View mPlayerControlRight;
    View mHeader, viewLayout;
    View mLoading;
    View mFastRewind, mFastForward;

    SurfaceView mSurfaceView;
    SurfaceHolder mSurfaceHolder;

    /**
     * video size reported by the player
     */
    int mVideoWidth, mVideoHeight;

    /**
     * Current playback rate. stopPopup saves it to configuration, and
     * SetContentsTask.onPostExecute reads it back before preparePlayBack applies it.
     */
    float mCurrentPlayRate = 1.0f;
    float mCurrentRateMax = RATE_MAX;
    Toast mToast;

    SimpleExoPlayer player;
    MediaSource mediaSource;

    /**
     * True while the header, layout and right-side controls are visible; only the SHOW_OVERLAY and
     * HIDE_OVERLAY cases change it.
     */
    boolean mShowing;
    /**
     * Read by the timer threads: study time and rate time only build up while this is true and
     * mPaused is false.
     */
    boolean mPlaying;
    /**
     * The timer tasks stop adding time while this is true; initVariables resets it to false.
     */
    boolean mFinished;
    /**
     * seekTo sets this before it calls player.seekTo, and the BUFFERING_END case clears it; while
     * it is true, further seeks are dropped.
     */
    boolean mBuffering;
    // PREPARED runs once, for the first ready-and-playing state.
    boolean mPrepared;
    /**
     * When true at preparation with a resume position, setPlayReady seeks without starting
     * playback. startPopup also shows the loading view in that case.
     */
    boolean mPaused;

    /**
     * Fast-seek step in seconds, read from configuration; the rewind and forward listeners
     * multiply it by 1000.
     */
    int mSkipTime;
    /**
     * Furthest position reached, in milliseconds once setMaxTime has run. With mUseMaxTime set,
     * fast-forward cannot pass it, and TimesTimerTask raises it as playback moves on.
     */
    long mMaxTime;
    boolean mUseMaxTime;

    /**
     * Resume position in milliseconds, computed by preparePlayBack from the saved value in
     * seconds.
     */
    long mPlaySeekPosition;
    /**
     * Study time in seconds. TimesTimerTask adds one each second while playing, and the value is
     * sent in LMS reports and saved locally.
     */
    long mStudyTime;

    /**
     * Set by isLocalData for the current source. It selects local subtitle paths, local progress
     * saving, and the DRM or STREAMING mode sent with DRM checks.
     */
    boolean mLocalPlay;
    /**
     * Set by the subtitle time providers when parsing succeeds; it gates both the start and the
     * cancel of the SCHEDULE_SUBTITLE loop.
     */
    boolean mExistSubtitles;

    /**
     * Each Timer runs its task on its own background thread. The start methods create a Timer, and
     * the stop methods cancel it and null the field so it can be started again.
     */
    Timer timerTimes;
    Timer timerLMS;
    Timer timerDetectCapture;
    Timer timerDRM;

    /**
     * Both plain Handlers bind to the Looper of the thread that builds the view, so posting to
     * them moves work from timer and worker threads onto that thread.
     */
    Handler mAsyncTaskHandler = new Handler();
    final Handler mMediaPlayerHandler = new MediaPlayerHandler(this);

    Handler handler = new Handler();

    private MediaSessionCompat mMediaSessionCompat;
    /**
     * Two subtitle pipelines exist: mSmiTrack fed through mMediaTimeProvider, and mediaTimeTrack
     * fed through mediaTimeProvider2. ConfigurationManager.getSubtitlesTrack picks which one is
     * loaded and ticked.
     */
    SubtitlesFileManager mSubtitlesFileMgr = new SubtitlesFileManager(getContext());
    private MultiSmiTrack mSmiTrack = new MultiSmiTrack();
    private PlayerMediaTimeProvider mMediaTimeProvider = new PlayerMediaTimeProvider();
    private kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack mediaTimeTrack = new kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeTrack();
    private PlayerMediaTimeProvider2 mediaTimeProvider2 = new PlayerMediaTimeProvider2();
    StrokeTextView mSubtitlesView;

    /**
     * Builds the window LayoutParams and turns touch gestures into moves and resizes; it calls
     * back onEvent, which toggles the overlay.
     */
    PopupWindowResizeMoveMgr mResizeMoveMgr;

    HDMIPluggedReceiver hdmiReceiver;

    MediaRouter mMediaRouter;
    MediaRouter.SimpleCallback mMediaRouterCallback;

    public ExoPopupPlayerView(Context context) {
        super(context);
        init();
    }


    /**
     * Stores the context and content before init runs, because init sizes the popup from
     * data.videoWidth and data.videoHeight.
     */
    public ExoPopupPlayerView(Context context, ZonePlayerData data) {
        super(context);
        mContext = context;
        this.data = data;
        init();
    }

    /**
     * Creates an active media session that takes media buttons and transport controls and routes
     * them to mMediaSessionCallback; stopPopup releases it.
     */
    private void initMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getContext(), "Tag", mediaButtonReceiver, null);
        mMediaSessionCompat.setCallback(mMediaSessionCallback);
        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSessionCompat.setActive(true);
    }

    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        // Reacts only to ACTION_DOWN, so key-up events fall through to the default handling. Stop,
        // next, previous, rewind and fast-forward are consumed with no action. Play and pause map
        // to resumePlay and pausePlay, and play/pause chooses between them from playWhenReady.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String action = mediaButtonEvent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    int keyCode = event.getKeyCode();
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        case KeyEvent.KEYCODE_MEDIA_REWIND:
                        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumePlay();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (player.getPlayWhenReady()) {
                                pausePlay();
                            } else {
                                resumePlay();
                            }
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            pausePlay();
                            return true;
                        default:
                            return false;
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    /**
     * Checks the allowed moving range again for the new screen configuration, then resizes the
     * popup view.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        mResizeMoveMgr.checkMovingRange();
        mResizeMoveMgr.resizePopupPlayView();
    }

    /**
     * Sends each pointer action to mResizeMoveMgr and always returns true, so the view keeps
     * getting the rest of the gesture. ACTION_CANCEL and other actions are not forwarded.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mResizeMoveMgr.touchDown(ev);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mResizeMoveMgr.touchPointerDown(ev);
                break;
            case MotionEvent.ACTION_UP:
                mResizeMoveMgr.touchUp(ev);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mResizeMoveMgr.touchPointerUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                mResizeMoveMgr.touchMove(ev);
                break;
        }

        return true;
    }

    /**
     * Called back by mResizeMoveMgr. The event details are ignored, and the overlay is shown or
     * hidden depending on mShowing.
     */
    @Override
    public void onEvent(MotionEvent event, int actionType, int touchCount, int edge) {
        if (!mShowing) {
            showOverlay();
        } else {
            hideOverlay();
        }
    }

    /**
     * Inflates the layout into this view, wires the controls and then creates the player. data
     * must already be set, since the resize manager is built from its video size.
     */
    void init() {
        inflate(getContext(), R.layout.popup_exo_player, this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);
        mResizeMoveMgr = new PopupWindowResizeMoveMgr(this, data.videoWidth, data.videoHeight, this);

        initMediaSession();

        mHeader = findViewById(R.id.player_header);
        viewLayout = findViewById(R.id.view_layout);
        mBack = findViewById(R.id.player_back);
        mFinish = findViewById(R.id.player_finish);
        mLoading = findViewById(R.id.player_loading);
        mFastRewind = findViewById(R.id.player_fast_rewind);
        mPlayPause = findViewById(R.id.player_play);
        mFastForward = findViewById(R.id.player_fast_forward);
        mPlayerControlRight = findViewById(R.id.player_controller_right);
        mRate = findViewById(R.id.player_rate);
        View rateUp = findViewById(R.id.rate_up);
        View rateDown = findViewById(R.id.rate_down);
        mSubtitlesView = (StrokeTextView) findViewById(R.id.subtitles_view);

        mBack.setOnClickListener(mBackListener);
        mFinish.setOnClickListener(mFinishListener);
        mFastRewind.setOnClickListener(mFastRewindListener);
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mFastForward.setOnClickListener(mFastForwardListener);
        rateUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateUp();
            }
        });
        rateDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateDown();
            }
        });

        mSurfaceView = findViewById(R.id.surface_player);
        // setSecure keeps the surface content out of screenshots and screen recordings unless
        // configuration allows capture. The method needs API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !ConfigurationManager.getAllowCapture(getContext())) {
            mSurfaceView.setSecure(true);
        }

        mSurfaceHolder = mSurfaceView.getHolder();
        // The player gets its surface only in surfaceCreated, so it has nothing to render to until
        // the surface exists.
        mSurfaceHolder.addCallback(mSurfaceCallback);

        contentsDatabase = ContentsDatabase2.getInstance(getContext());
        mSkipTime = ConfigurationManager.getFastSeekTime(getContext());
        mCurrentRateMax = ConfigurationManager.getAllowRate4x(getContext()) ? RATE_MAX_4X : RATE_MAX;

        // surfaceCreated also creates a player when the field is null, so a surface created after
        // stopPopup released the player gets a new one.
        initPlayer();
    }

    /**
     * Builds a SimpleExoPlayer with an adaptive track selector and attaches the state and
     * video-size listeners. The listeners are fields, so every player built here shares the same
     * instances.
     */
    void initPlayer() {
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        player = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(trackSelector).build();
        player.addListener(mPlayerEventListener);
        player.addVideoListener(mVideoListener);
    }

    /**
     * Adds this view as a window using the resize manager's LayoutParams, keeps the screen on, and
     * registers the HDMI and media-route watchers. When data is set it starts loading the content.
     * Nothing happens if the WindowManager service is not available.
     */
    public void startPopup() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            WindowManager.LayoutParams params = mResizeMoveMgr.getLayoutParam();
            windowManager.addView(this, params);
            setKeepScreenOn(true);
            startHDMIReceiver();
            startMediaRouterCallback();
            if (mPaused) {
                startLoadingAnimation();
            }

            if (data != null) {
                setContents(data);
            }
        }
    }

    /**
     * Saves the rate, removes the window, then stops the receivers and timers before it releases
     * the player. The order matters: stopAllTimerScheduler reads the player's duration and
     * position for the closing report, so it must run while player is still set.
     */
    public void stopPopup() {
        ConfigurationManager.setPlayRate(getContext(), mCurrentPlayRate);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.removeView(this);
        }
        setKeepScreenOn(false);
        stopHDMIReceiver();
        stopMediaRouterCallback();
        stopAllTimerScheduler();
        initVariables();
        if (player != null) {
            player.release();
            player = null;
        }
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }
    }

    final View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Writes the position and study time back into data in seconds, plus the furthest
            // position when the max-time rule is on, otherwise an empty string. For example, a
            // position of 125,400 ms gives playCurTime "125". It then stops the popup service and
            // hands data to a full-screen activity.
            data.playCurTime = Long.toString(player.getCurrentPosition() / 1000);
            data.studyTime = Long.toString(mStudyTime);
            if (mUseMaxTime) {
                data.progressTime = Long.toString(mMaxTime / 1000);
            } else {
                data.progressTime = "";
            }

            new PopupPlayerService().stopService(getContext());

            // rateOff "1" always picks MediaPlayerActivity. Otherwise decoder mode 0 picks
            // MediaPlayer2Activity on API 23+ and MediaPlayerActivity below that, and any other
            // mode picks ExoPlayer2Activity.
            Intent intent;
            if (StringUtil.equals(data.rateOff, "1")) {
                MediaPlayerActivity.setContentsData(data);
                intent = new Intent(mContext, MediaPlayerActivity.class);
            } else {
                int decoderMode = ConfigurationManager.getDecoderMode(mContext);
                if (decoderMode == 0) {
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
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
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

    final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (player == null) {
                initPlayer();
            }

            player.setVideoSurfaceHolder(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    final OnClickListener mFastRewindListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Steps back mSkipTime seconds and stops at 0. For example, at 7,000 ms with a 10 s
            // step the target becomes 0.
            long time = player.getCurrentPosition() - (mSkipTime * 1000);
            if (time < 0) {
                time = 0;
            }
            seekTo(time);
        }
    };

    final OnClickListener mFastForwardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With the max-time rule on, a jump past mMaxTime lands exactly on mMaxTime and shows
            // a toast. For example, position 50,000 ms with a 10 s step and max 55,000 ms seeks to
            // 55,000.
            long seekPosition = player.getCurrentPosition() + (mSkipTime * 1000);
            if (mUseMaxTime) {
                if (seekPosition > mMaxTime) {
                    seekTo((int) mMaxTime);
                    toast(getResources().getString(R.string.toast_cannot_over_max_time));
                } else {
                    seekTo(seekPosition);
                }
            } else {
                seekTo(seekPosition);
            }
        }
    };

    final OnClickListener mPlayPauseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles playWhenReady and posts the icon change. On API 23+ the icon is an animated
            // vector that morphs between the two states; below that it is a static icon. The
            // overlay is shown again after either branch.
            if (player.getPlayWhenReady()) {
                mPlaying = false;
                player.setPlayWhenReady(false);
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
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
                player.setPlayWhenReady(true);
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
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

    final Player.EventListener mPlayerEventListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // PREPARED is sent once, for the first ready-and-playing state outside a user seek, so
            // a pause, a rebuffer or a seek does not restart the study, rate and LMS timers. Every
            // ready transition sends BUFFERING_END, which clears mBuffering so seeks are accepted
            // again.
            if (playbackState == Player.STATE_READY && playWhenReady) {
                if (!mBuffering && !mPrepared) {
                    mPrepared = true;
                    mMediaPlayerHandler.sendEmptyMessage(PREPARED);
                }
                // Set on every ready-and-playing state, so the study and rate timers start
                // counting again after a pause or a rebuffer.
                mPlaying = true;
                mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                    ((Animatable) mPlayPause.getDrawable()).start();
                } else {
                    mPlayPause.setImageResource(R.drawable.vector_pause);
                }
            } else if (playbackState == Player.STATE_READY) {
                // A seek made while paused ends here too.
                mMediaPlayerHandler.sendEmptyMessage(BUFFERING_END);
            }

            // The end of playback is handled 300 ms later through the handler, which shows the end
            // toast, sends the end report and stops the popup service.
            if (playbackState == Player.STATE_ENDED) {
                mMediaPlayerHandler.sendEmptyMessageDelayed(END_REACHED, 300);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    final VideoListener mVideoListener = new VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            mVideoWidth = width;
            mVideoHeight = height;
            mMediaPlayerHandler.sendEmptyMessage(SURFACE_SIZE);
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    };

    /**
     * Runs the message codes on its thread and reaches the view through getOwner; every case reads
     * or writes the owner's fields directly.
     */
    static class MediaPlayerHandler extends WeakHandler<ExoPopupPlayerView> {
        MediaPlayerHandler(ExoPopupPlayerView owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ExoPopupPlayerView owner = getOwner();

            switch (msg.what) {
                // Passes the current position to the chosen subtitle track and posts itself again
                // after 500 ms. The loop ends once player is null or cancelScheduleSubtitle
                // removes the pending message.
                case SCHEDULE_SUBTITLE:
                    if (owner.player != null) {
                        if (ConfigurationManager.getSubtitlesTrack(owner.getContext())) {
                            owner.mediaTimeTrack.onTimedEvent(owner.data.subtitlesIndex, owner.player.getCurrentPosition());
                        } else {
                            owner.mSmiTrack.onTimedEvent(owner.data.subtitlesIndex, owner.player.getCurrentPosition());
                        }
                        owner.mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 500);
                    }
                    break;
                // Shows the play icon, queues the end toast and the "end" LMS report, then stops
                // the popup service.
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
                // Sends player info, starts playback, hides the loading view and starts the
                // timers. LMS needs a URL and a non-zero lmsTime, and a value that does not parse
                // stays 0, which startLMSSend ignores. The DRM check passes drmTime as both the
                // delay and the period, so the first check comes one period after start.
                case PREPARED:
                    owner.sendPlayerInfo();
                    owner.startPlayBack();
                    owner.stopLoadingAnimation();

                    if (owner.data != null) {
                        owner.startStudyTimer();
                        owner.startRateTimer();
                    }

                    owner.startDetectCaptureTimer();

                    if (StringUtil.isNotBlank(owner.data.lmsURL) && StringUtil.isNotBlank(owner.data.lmsTime)
                            && StringUtil.equals(owner.data.lmsTime, "0") == false) {
                        int lmsTime = 0;
                        try {
                            lmsTime = Integer.parseInt(owner.data.lmsTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        owner.startLMSSend(0, lmsTime);
                    }

                    if (StringUtil.isNotBlank(owner.data.drmURL) && StringUtil.isNotBlank(owner.data.drmTime) && StringUtil.equals(owner.data.drmTime, "0") == false) {
                        int drmTime = 0;
                        try {
                            drmTime = Integer.parseInt(owner.data.drmTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        owner.startDRMSend(drmTime, drmTime);
                    }
                    break;
                // Differs from PREPARED in two ways. LMS needs only a non-zero lmsTime and DRM
                // only a non-blank drmTime, with no URL checks. The case also ends with a seek to
                // mPlaySeekPosition after playback has started.
                case PREPARED_SEEK:
                    owner.sendPlayerInfo();
                    owner.startPlayBack();
                    owner.stopLoadingAnimation();

                    if (owner.data != null) {
                        owner.startStudyTimer();
                        owner.startRateTimer();
                    }

                    owner.startDetectCaptureTimer();

                    if (StringUtil.isNotBlank(owner.data.lmsTime)
                            && StringUtil.equals(owner.data.lmsTime, "0") == false) {
                        int lmsTime = 0;
                        try {
                            lmsTime = Integer.parseInt(owner.data.lmsTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        owner.startLMSSend(0, lmsTime);
                    }

                    if (StringUtil.isNotBlank(owner.data.drmTime)) {
                        int drmTime = 0;
                        try {
                            drmTime = Integer.parseInt(owner.data.drmTime.trim());
                        } catch (NumberFormatException e) {
                        }
                        owner.startDRMSend(drmTime, drmTime);
                    }

                    if (owner.player != null) {
                        owner.player.seekTo((int) owner.mPlaySeekPosition);
                    }
                    break;
                // Shows error 100 only if playback never got going.
                case PREPARED_ERROR:
                    if (!owner.mPlaying) {
                        owner.dialogError(100);
                    }
                    break;
                case BUFFERING_END:

                    // 버퍼링이 종료되었음을 나타낸다.
                    owner.mBuffering = false;

                    // 로딩 화면을 제거한다.
                    owner.stopLoadingAnimation();
                    break;
                case FADE_OUT:
                    owner.hideOverlay();
                    break;
                // Sets the static icon to match playWhenReady, then shows the header, layout and
                // right-side controls. Nothing happens if they are already shown.
                case SHOW_OVERLAY:
                    if (!owner.mShowing) {
                        owner.mShowing = true;
                        if (owner.player != null && owner.player.getPlayWhenReady()) {
                            owner.mPlayPause.setImageResource(R.drawable.vector_pause);
                        } else {
                            owner.mPlayPause.setImageResource(R.drawable.vector_play);
                        }
                        owner.mHeader.setVisibility(View.VISIBLE);
                        owner.viewLayout.setVisibility(View.VISIBLE);
                        owner.mPlayerControlRight.setVisibility(View.VISIBLE);
                    }
                    break;
                case HIDE_OVERLAY:
                    if (owner.mShowing) {
                        owner.mHeader.setVisibility(View.GONE);
                        owner.viewLayout.setVisibility(View.GONE);
                        owner.mPlayerControlRight.setVisibility(View.GONE);
                        owner.mShowing = false;
                    }
                    break;
            }
        }
    } // End of Class MediaPlayerHandler

    /**
     * Converts the saved position from seconds to milliseconds. Text that is not a number, or a
     * value of 0 or less, starts from 0. For example, "90" gives 90,000 ms.
     */
    void preparePlayBack(String mrl, String playCurTime) {
        long currentPosition;
        try {
            currentPosition = Long.parseLong(playCurTime);
        } catch (NumberFormatException ne) {
            currentPosition = 0;
        }

        if (currentPosition > 0) {
            mPlaySeekPosition = currentPosition * 1000;
        } else {
            mPlaySeekPosition = 0;
        }

        setPlayReady(mrl, mPlaySeekPosition);
    }

    /**
     * Turns on the max-time rule. time is given in seconds and stored in milliseconds.
     */
    void setMaxTime(long time) {
        mUseMaxTime = true;
        mMaxTime = time * 1000;
    }

    void notUseMaxTime() {
        mUseMaxTime = false;
    }

    /**
     * Builds a progressive media source for mrl, prepares the player and applies any rate other
     * than 1.0. It then either seeks to position or starts from the beginning. mPaused is cleared
     * at the end, so the paused-resume branch applies only to this one preparation.
     */
    void setPlayReady(String mrl, long position) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(getContext(),
                        Util.getUserAgent(getContext(), "zoneplayer"),
                        bandwidthMeter);
        ProgressiveMediaSource.Factory mediaSourceFactory =
                new ProgressiveMediaSource.Factory(dataSourceFactory);
        mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(Uri.parse(mrl)));
        player.prepare(mediaSource);

        mRate.setText("X " + Lib.formatRateString(mCurrentPlayRate));
        if (mCurrentPlayRate != 1.0f) {
            try {
                setPlaybackParams(mCurrentPlayRate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With a resume position the player seeks first. If the view was paused it stays paused,
        // the loading view is hidden and the icon shows play.
        if (position > 0) {
            player.seekTo(position);
            if (!mPaused) {
                player.setPlayWhenReady(true);
            } else {
                stopLoadingAnimation();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                    ((Animatable) mPlayPause.getDrawable()).start();
                } else {
                    mPlayPause.setImageResource(R.drawable.vector_play);
                }
            }
        } else {
            player.setPlayWhenReady(true);
        }
        mPaused = false;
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

    void startPlayBack() {
        mPlaying = true;
        mPaused = false;
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Drops the seek while an earlier one is still buffering. Otherwise it shows the loading view,
     * and mBuffering stays set until the next READY state posts BUFFERING_END.
     */
    void seekTo(long time) {
        if (mBuffering) {
            return;
        }

        // 로딩 화면을 표시한다.
        startLoadingAnimation();
        if (player != null) {
            // For example, with a duration of 600,000 ms a target of 595,000 ms falls within the
            // last 10 s, so the seek goes to 585,000 ms.
            if (time > player.getDuration() - 10000) {
                // 마지막 10초 이내로 이동하면 10초 앞으로 당긴다.
                time = time - 10000;
            }
            mBuffering = true;
            player.seekTo((int) time);
        }
    }

    /**
     * Acts only when the player is not already set to play, so repeated calls do not restart the
     * icon animation.
     */
    void resumePlay() {
        if (player != null && !player.getPlayWhenReady()) {
            mPlaying = true;
            player.setPlayWhenReady(true);
            mAsyncTaskHandler.post(new Runnable() {
                @Override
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
     * Mirror of resumePlay; does nothing unless the player is set to play.
     */
    void pausePlay() {
        if (player != null && player.getPlayWhenReady()) {
            mPlaying = false;
            player.setPlayWhenReady(false);
            mAsyncTaskHandler.post(new Runnable() {
                @Override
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
     * Removes any queued SHOW_OVERLAY before posting a new one, so rapid calls collapse into a
     * single message.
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
     * Sends the "close" LMS report with the position taken now, before the timers are cancelled;
     * the report itself runs on its own thread.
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
     * Also clears the stored pause progress in configuration.
     */
    void initVariables() {
        mPlaying = false;
        mFinished = false;
        mPaused = false;

        ConfigurationManager.setPauseProgress(getContext(), 0L);
    }

    /**
     * Runs on the thread-pool executor, so it does not wait behind other AsyncTasks queued on the
     * default serial executor.
     */
    void setContents(ZonePlayerData data) {
        new SetContentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * doInBackground does the slow subtitle work. onPostExecute runs on the UI thread, parses the
     * study and progress times, and prepares the player.
     */
    private class SetContentsTask extends AsyncTask<ZonePlayerData, Void, Void> {
        ZonePlayerData data;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(ZonePlayerData ... params) {
            data = params[0];
            // Subtitle loading needs to know whether the content is local.
            mLocalPlay = isLocalData(data.mrl);

            if (getContext() != null) {
                if (ConfigurationManager.getUseSubtitles(getContext())) {
                    setSubtitlesBundles2();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // A studyTime or progressTime that does not parse leaves the field's earlier value
                // in place.
                mStudyTime = Long.parseLong(data.studyTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                mMaxTime = Long.parseLong(data.progressTime);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // progressTime is in seconds, and a positive value turns the max-time rule on. For
            // example, "300" sets mMaxTime to 300,000 ms.
            if (mMaxTime > 0) {
                setMaxTime(mMaxTime);
            } else {
                notUseMaxTime();
            }

            mCurrentPlayRate = ConfigurationManager.getPlayRate(getContext());

            preparePlayBack(data.mrl, data.playCurTime);
        }
    }

    /**
     * Runs on the AsyncTask worker thread. It renumbers the usable subtitles from 0, keeping only
     * those with a local path, or, for streams, those whose download returned 0. mLocalPlay is
     * set for this content before the task calls it.
     */
    public void setSubtitlesBundles2() {
        ArrayList<SubtitlesData> arrayList = new ArrayList<>();
        if (mLocalPlay) {
            int subtitlesID = 0;
            for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subtitlesData.subtitlesPath)) {
                    subtitlesData.subtitlesID = subtitlesID;
                    arrayList.add(subtitlesData);
                    subtitlesID++;
                }
            }
        } else {
            // For example, three URLs where only the second download fails keep the first and
            // third with IDs 0 and 1.
            int subtitlesID = 0;
            for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subtitlesData.subtitlesURL)) {
                    File subtitleFile = mSubtitlesFileMgr.createCacheFile(getContext(), subtitlesData.subtitlesURL);
                    if (0 == mSubtitlesFileMgr.getSubtitlesFile(subtitlesData.subtitlesURL, subtitleFile)) {
                        subtitlesData.subtitlesID = subtitlesID;
                        subtitlesData.subtitlesPath = subtitleFile.getAbsolutePath();
                        arrayList.add(subtitlesData);
                        subtitlesID++;
                    }
                }
            }
        }

        // The list is replaced in place, so data now holds only the entries that were kept.
        data.arrayListSubtitles.clear();
        data.arrayListSubtitles.addAll(arrayList);

        // When entries remain, the list goes to the track that configuration selects, along with
        // its time provider. When none remain, subtitles are marked absent.
        if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
            if (ConfigurationManager.getSubtitlesTrack(getContext())) {
                mediaTimeTrack.setTimeProvider(mediaTimeProvider2, data.arrayListSubtitles);
            } else {
                mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
            }
        } else {
            mExistSubtitles = false;
        }
    }

    boolean isLocalData(String path) {
        return (StringUtil.isNotBlank(path) && (StringUtil.startsWith(path, "content") || StringUtil.startsWith(path, "http://localhost") || StringUtil.startsWith(path, "file://")));
    }

    /**
     * Callbacks for the first subtitle pipeline. scheduleUpdate hands the files or parsed data to
     * the listener, onPrepared marks subtitles present and starts the tick loop, and onData shows
     * a cue. The notify and cancel methods do nothing, and getCurrentTimeUs returns 0.
     */
    class PlayerMediaTimeProvider implements MediaTimeProvider {
        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, String path, String indexPath, String fontName) {
            // Passes the index file as well when one is given.
            if (StringUtil.isNotBlank(indexPath)) {
                listener.initialize(path, indexPath, fontName);
            } else {
                listener.initialize(path, fontName);
            }
        }

        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, final ArrayList<SubtitlesData> parsedData) {
            if (listener != null) {
                listener.initialize(parsedData);
            }
        }

        @Override
        public void onPrepared(int result) {
            if (result == 0) {
                mExistSubtitles = true;
            }
        }

        @Override
        public void onPrepared(int result, final ArrayList<SubtitlesData> parsedData) {
            if (result == 0) {
                mExistSubtitles = true;

                // The posted runnable applies the chosen subtitle index again when it is above 0.
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrayList = new ArrayList<String>();
                        for (int index = 0; index < parsedData.size(); index++) {
                            arrayList.add(parsedData.get(index).subtitlesTitle);
                        }

                        if (data.subtitlesIndex > 0) {
                            mSmiTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });
                // Starts the 500 ms SCHEDULE_SUBTITLE loop that drives the track from the player
                // position.
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SmiData smiData) {
            // The cue text goes through Html.fromHtml, so markup in the subtitle text becomes
            // styled spans.
            mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
        }

        @Override
        public void notifyAt(long deltaMs, OnMediaTimeListener listener) {
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }

        @Override
        public long getCurrentTimeUs(boolean refreshTime, boolean lookInQueue)
                throws IllegalStateException {
            return 0;
        }
    }

    /**
     * Callbacks for the second subtitle pipeline. They work like PlayerMediaTimeProvider's, but
     * initialize the listener with a Context and drive mediaTimeTrack.
     */
    private class PlayerMediaTimeProvider2 implements kr.ixtevio.lib.zoneplayer.subtitles2.model.MediaTimeProvider {
        @Override
        public void scheduleUpdate(OnMediaTimeListener listener, final ArrayList<SubtitlesData> parsedData) {
            if (listener != null) {
                listener.initialize(getContext(), parsedData);
            }
        }

        @Override
        public void onPrepared(int result, final ArrayList<String> lang_list) {
            if (result == 0) {
                mExistSubtitles = true;

                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> arrayList = new ArrayList<String>();
                        arrayList.addAll(lang_list);

                        if (data.subtitlesIndex > 0) {
                            mediaTimeTrack.refreshSubtitles(data.subtitlesIndex);
                        }
                    }
                });
                scheduleSubtitleListener();
            }
        }

        @Override
        public void onData(SubtitlesCue subtitlesCue) {
            String subtitles = subtitlesCue.getText();
            mSubtitlesView.setText(Html.fromHtml(subtitles));
        }

        @Override
        public void cancelNotifications(OnMediaTimeListener listener) {
        }
    }

    /**
     * @desc : 플레이어 정보를 서버로 전송한다.
     */
    void sendPlayerInfo() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Builds the query by hand, starting with "?", as in
                // ?OS=android&HW=…&PlayerType=1, and appends it to the configured player-info URL.
                // The GET runs on a new thread because Android forbids network calls on the main
                // thread.
                String strPlayerInfo = "?";

                // OS(android)
                strPlayerInfo += "OS=android";

                // HW - 모델명
                strPlayerInfo += "&HW=" + Lib.getModelName();

                // OSVersion
                strPlayerInfo += "&OSVersion=" + Lib.getOSVersion();

                // PlayerVersion
                strPlayerInfo += "&PlayerVersion=" + Lib.getAppVersionCode(getContext());

                // PlayerType
                int decoderMode = ConfigurationManager.getDecoderMode(getContext());
                strPlayerInfo += "&PlayerType=" + decoderMode;

                String playerInfoURL = getResources().getString(R.string.url_player_info)
                        + strPlayerInfo;

                NetworkManager networkManager = new NetworkManager(getContext());
                networkManager.httpGet(playerInfoURL);
            }
        }).start();

    }

    /**
     * Joins the non-blank bookmark start times with commas and skips null entries. For example,
     * start times "10", "" and "95" give "10,95".
     */
    String makeBookmarkList() {
        StringBuilder sb = new StringBuilder();

        for (BookmarkData bookmarkData : data.arrayListBookmark) {
            if (bookmarkData != null) {
                if (StringUtil.isNotBlank(bookmarkData.startTime)) {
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
        }

        return sb.toString();
    }

    /**
     * Also sets mPlaying. The null check stops a second call from scheduling another timer. The
     * first tick comes after 1 s, then one every second.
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
     * Runs each second on the timer thread. It adds a second of study time while playing and, with
     * the max-time rule on, raises mMaxTime to the current position. For example, mMaxTime 60,000
     * and position 61,000 ms make mMaxTime 61,000.
     */
    class TimesTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mPlaying && !mFinished) {
                if (mPaused == false) {
                    mStudyTime++;
                }
            }

            if (mUseMaxTime && !mFinished) {
                if (mPaused == false) {
                    long position = player.getCurrentPosition();
                    if (position > mMaxTime) {
                        mMaxTime = position;
                    }
                }
            }
        }
    }

    /**
     * Adds up normal time and rate-weighted time in data; LMS reports read the rate time through
     * getRateTime.
     */
    class RateTimerTask extends TimerTask {

        @Override
        public void run() {
            if (mPlaying && !mFinished) {
                if (mPaused == false) {
                    // Each tick adds 0.4 to the normal time and 0.4 times the play rate to the rate
                    // time, so 10 seconds at 1.5x add about 10 and 15.
                    data.mNormalTime += UNIT_RATE_TIME;
                    data.mRateTime += UNIT_RATE_TIME * mCurrentPlayRate;
                }
            }
        }

    }

    /**
     * A period of 0 turns sending off. Any earlier LMS timer is cancelled first, and periods under
     * 10 s are raised to 10. For example, lmsTime 5 sends every 10 s, and with delay 0 the first
     * send is immediate.
     */
    void startLMSSend(long delaySec, long periodSec) {
        if (periodSec == 0) {
            return;
        }

        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }

        timerLMS = new Timer();
        if (periodSec < 10) {
            periodSec = 10;
        }
        timerLMS.schedule(new LMSTimerTask2(), delaySec * 1000, periodSec * 1000);
    }

    void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * Skipped when capture is allowed. Otherwise it checks every 3 s, starting after 3 s.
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
     * Same clamping as startLMSSend, except that the delay is not clamped. For example, drmTime 5
     * gives a 5 s delay and a 10 s period, and drmTime 60 checks at 60 s and then every 60 s.
     */
    void startDRMSend(long delaySec, long periodSec) {
        if (periodSec == 0) {
            return;
        }

        stopDRMSend();

        timerDRM = new Timer();
        if (periodSec < 10) {
            periodSec = 10;
        }
        timerDRM.schedule(new DRMTimerTask(), delaySec * 1000, periodSec * 1000);
    }

    void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * On each run it checks every listed process name with Lib.isRunningProcess. For each match it
     * posts a pause and the capture handling to the UI thread, and that handling stops this timer
     * and the popup service.
     */
    class DetectCaptureTask extends TimerTask {
        final String detectProcess[] = new String[]{"com.rsupport", "com.ahranta.android.scrd.m", "com.samsung.smartviewad", "com.samsung.smartview"};

        @Override
        public void run() {
            for (String process : detectProcess) {
                if (Lib.isRunningProcess(getContext(), process)) {
                    mAsyncTaskHandler.post(new Runnable() {
                        @Override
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
     * The three fields are read again on every run, so each periodic send reports the duration,
     * position and play state at send time.
     */
    class LMSTimerTask2 extends TimerTask {
        /**
         * First read when startLMSSend creates the task on the main thread.
         */
        long duration = player.getDuration();
        long current = player.getCurrentPosition();
        String isPlay = player.getPlayWhenReady() ? "1" : "0";

        @Override
        public void run() {
            // Skips the report while paused or finished. saveLMSInfoToLocalDB runs before the
            // limit check, so local progress is saved even when the time limit stops playback.
            if (data != null && !StringUtil.isBlank(data.lmsURL)) {
                if (player != null && !mPaused && !mFinished && data != null) {
                    duration = player.getDuration();
                    current = player.getCurrentPosition();
                    isPlay = player.getPlayWhenReady() ? "1" : "0";
                    saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

                    // When the study-time limit is passed, the limit message is shown and the
                    // popup stops instead of sending.
                    if (isUseTimeLimit()) {
                        dialogUseTimeLimit(data.useLimitMessage);
                        return;
                    }

                    // Seven values are sent twice, once under a capitalized key and once under a
                    // lowercase one; all times are in seconds. extinfo is URL-encoded as EUC-KR
                    // before HttpUtility gets it.
                    HashMap<String, String> params = new HashMap<String, String>();
                    try {
                        params.put("mode", "play");
                        params.put("SiteID", data.siteID);
                        params.put("UserID", data.userID);
                        params.put("PID", data.pID);
                        params.put("duration", String.valueOf(duration / 1000));
                        params.put("isplay", isPlay);
                        params.put("PlayCurTime", String.valueOf(current / 1000));
                        params.put("ProgressTime", String.valueOf(mMaxTime / 1000));
                        params.put("StudyTime", String.valueOf(mStudyTime));
                        params.put("BookmarkList", makeBookmarkList());
                        params.put("rate-time", String.valueOf(getRateTime()));
                        params.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                        params.put("deviceinfo", Lib.getAndroidID(getContext()));
                        params.put("lmsreqcode", "PLAY");

                        params.put("siteid", data.siteID);
                        params.put("userid", data.userID);
                        params.put("pid", data.pID);
                        params.put("playcurtime", String.valueOf(current / 1000));
                        params.put("progresstime", String.valueOf(mMaxTime / 1000));
                        params.put("studytime", String.valueOf(mStudyTime));
                        params.put("bookmarklist", makeBookmarkList());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    int lmsTime = 0;
                    try {
                        lmsTime = Integer.parseInt(data.lmsTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // With lmsTime above 30 the request is tried up to five times, 1 s apart,
                    // until a response body contains "1". For example, bodies "0", "0", "1" stop
                    // after the third request. A null response goes straight to the next try
                    // without sleeping. With 30 or less there is one request, and its body is only
                    // shown as a debug toast.
                    if (lmsTime > 30) {
                        for (int index = 0; index < 5; index++) {
                            SimpleHttpResponse simpleHttpResponse = HttpUtility.getInstance().get(data.lmsURL, null, params);
                            if (simpleHttpResponse != null && simpleHttpResponse.getHttpResponseBody() != null) {
                                final String response = new String(simpleHttpResponse.getHttpResponseBody());
                                if (ConfigurationManager.getDebug(getContext())) {
                                    mAsyncTaskHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Lib.toaster(getContext(), "LMSTimerTask2: response: " + response);
                                        }
                                    });
                                }

                                if (StringUtil.contains(response, "1")) {
                                    return;
                                } else {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        SimpleHttpResponse simpleHttpResponse = HttpUtility.getInstance().get(data.lmsURL, null, params);
                        if (simpleHttpResponse != null && simpleHttpResponse.getHttpResponseBody() != null) {
                            final String response = new String(simpleHttpResponse.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getContext())) {
                                mAsyncTaskHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Lib.toaster(getContext(), "LMSTimerTask2: response: " + response);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads isPlay on the calling thread, then saves local progress and sends one report with
     * lmsreqcode FINAL and the given mode on a new thread. duration and current are in
     * milliseconds and sent as seconds, while mStudyTime and mMaxTime are read when the thread
     * runs.
     */
    void startSingleLMSSend(final String mode, final long duration, final long current) {
        if (data == null || getContext() == null) {
            return;
        }

        final String isPlay = player.getPlayWhenReady() ? "1" : "0";

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Local progress is saved before the URL check, so local content with no LMS URL
                // still records it.
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, mStudyTime, mMaxTime / 1000);

                if (data == null || StringUtil.isBlank(data.lmsURL)) {
                    return;
                }

                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    params.put("mode", mode);
                    params.put("SiteID", data.siteID);
                    params.put("UserID", data.userID);
                    params.put("PID", data.pID);
                    params.put("duration", String.valueOf(duration / 1000));
                    params.put("isplay", isPlay);
                    params.put("PlayCurTime", String.valueOf(current / 1000));
                    params.put("ProgressTime", String.valueOf(mMaxTime / 1000));
                    params.put("StudyTime", String.valueOf(mStudyTime));
                    params.put("BookmarkList", makeBookmarkList());
                    params.put("rate-time", String.valueOf(getRateTime()));
                    params.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                    params.put("deviceinfo", Lib.getAndroidID(getContext()));
                    params.put("lmsreqcode", "FINAL");

                    params.put("siteid", data.siteID);
                    params.put("userid", data.userID);
                    params.put("pid", data.pID);
                    params.put("playcurtime", String.valueOf(current / 1000));
                    params.put("progresstime", String.valueOf(mMaxTime / 1000));
                    params.put("studytime", String.valueOf(mStudyTime));
                    params.put("bookmarklist", makeBookmarkList());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                int lmsTime = 0;
                try {
                    lmsTime = Integer.parseInt(data.lmsTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Same retry rule as LMSTimerTask2: above 30, up to five tries until the body
                // contains "1".
                if (lmsTime > 30) {
                    for (int index = 0; index < 5; index++) {
                        SimpleHttpResponse simpleHttpResponse = HttpUtility.getInstance().get(data.lmsURL, null, params);
                        if (simpleHttpResponse != null && simpleHttpResponse.getHttpResponseBody() != null) {
                            final String response = new String(simpleHttpResponse.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getContext())) {
                                mAsyncTaskHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Lib.toaster(getContext(), "SingleLMSSend: response: " + response);
                                    }
                                });
                            }

                            if (StringUtil.contains(response, "1")) {
                                return;
                            } else {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    SimpleHttpResponse simpleHttpResponse = HttpUtility.getInstance().get(data.lmsURL, null, params);
                    if (simpleHttpResponse != null && simpleHttpResponse.getHttpResponseBody() != null) {
                        final String response = new String(simpleHttpResponse.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getContext())) {
                            mAsyncTaskHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.toaster(getContext(), "SingleLMSSend: response: " + response);
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Saves only for local content with a fileID. Progress is a whole percentage of current over
     * duration, both in seconds; for example, 45 of 180 gives 25. maxTime is stored only when the
     * max-time rule is on, otherwise null is passed.
     */
    void saveLMSInfoToLocalDB(long duration, long current, long studyTime, long maxTime) {
        if (mLocalPlay && StringUtil.isNotBlank(data.fileID)) {
            int progress = (int) (((float) current / (float) duration) * 100);
            if (mUseMaxTime) {
                contentsDatabase.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), Long.toString(maxTime), progress);
            } else {
                contentsDatabase.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), null, progress);
            }
        }
    }

    /**
     * Returns true only for a JSON object whose "code" value reads as "1". A blank reply, a reply
     * that is not JSON, or one with no code all return false.
     */
    boolean parseLMSResponse(String response) {
        boolean isSuccess = false;

        if (StringUtil.isNotBlank(response)) {
            String code = null;

            try {
                JSONObject jsonObject = new JSONObject(response);
                code = jsonObject.has("code") ? jsonObject.getString("code") : null;
                isSuccess = StringUtil.equals(code, "1");
            } catch (JSONException e) {
                return false;
            }

            if (isSuccess == false) {
                return false;
            }

            return true;
        }
        return false;
    }

    /**
     * Does nothing until a provider has set mExistSubtitles. Otherwise it posts the subtitle
     * view's visibility to the UI thread and restarts the SCHEDULE_SUBTITLE loop, removing pending
     * ticks first so only one loop runs.
     */
    void scheduleSubtitleListener() {
        if (mExistSubtitles) {
            if (ConfigurationManager.getUseSubtitles(getContext())) {
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSubtitlesView.setVisibility(View.GONE);
                    }
                });
            }

            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
            mMediaPlayerHandler.sendEmptyMessageDelayed(SCHEDULE_SUBTITLE, 0);
        }
    }

    void cancelScheduleSubtitle() {
        if (mExistSubtitles) {
            mMediaPlayerHandler.removeMessages(SCHEDULE_SUBTITLE);
        }
    }

    /**
     * Registers at most once, and only when Miracast is not allowed. It listens for the standard
     * HDMI-plugged broadcast and a second, vendor-specific action.
     */
    void startHDMIReceiver() {
        if (hdmiReceiver != null) {
            return;
        }

        if (ConfigurationManager.getAllowMiracast(getContext())) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
        intentFilter.addAction("com.sonyericsson.intent.action.HDMI_EVENT");
        hdmiReceiver = new HDMIPluggedReceiver();
        getContext().registerReceiver(hdmiReceiver, intentFilter);
    }

    /**
     * Returns early when Miracast is allowed, matching startHDMIReceiver, which registers nothing
     * in that case.
     */
    void stopHDMIReceiver() {
        if (ConfigurationManager.getAllowMiracast(getContext())) {
            return;
        }

        if (hdmiReceiver != null) {
            getContext().unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    class HDMIPluggedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Acts only on a plug event, where the "state" extra is true. It pauses if playing and
            // shows the Miracast notice, which also stops the popup service.
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED")
                        || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT")) {
                    if (intent.getBooleanExtra("state", false)) {
                        if (player != null && player.getPlayWhenReady()) {
                            pausePlay();
                        }
                        dialogMiracastDetect();
                    }
                }
            }
        }
    } // End of Class HDMIPluggedReceiver

    /**
     * Presentation displays need API 17. On start it checks the selected live-video route, and if
     * that route already has a presentation display it pauses and stops the popup. The callback
     * repeats the check whenever a route's presentation display changes.
     */
    void startMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (mMediaRouter != null && mMediaRouterCallback != null) {
            return;
        }

        if (ConfigurationManager.getAllowMiracast(getContext())) {
            return;
        }

        mMediaRouter = (MediaRouter) getContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        if (mMediaRouter != null) {
            MediaRouter.RouteInfo routeInfo = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (routeInfo.getPresentationDisplay() != null) {
                if (player != null && player.getPlayWhenReady()) {
                    player.setPlayWhenReady(false);
                }
                dialogMiracastDetect();
            }
        }
        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                if (info.getPresentationDisplay() != null) {
                    if (player != null && player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                    }
                    dialogMiracastDetect();
                }
            }
        };
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
    }

    /**
     * Removes the route callback registered by startMediaRouterCallback, skipping the same cases
     * that function skips.
     */
    void stopMediaRouterCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        if (mMediaRouter == null || mMediaRouterCallback == null) {
            return;
        }

        if (ConfigurationManager.getAllowMiracast(getContext())) {
            return;
        }

        mMediaRouter.removeCallback(mMediaRouterCallback);
        mMediaRouterCallback = null;
    }

    /**
     * Fetches the DRM URL on the timer thread. A JSON reply goes to parseDRMResponse and a
     * plain-text reply to parseDRMPlainResponse. An empty reply stops playback only when isDrmAuth
     * is above 0 and playback without DRM auth is not allowed.
     */
    class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            if (data != null) {

                String drmURL = makeDRMURL(data);

                NetworkManager request = new NetworkManager(getContext());
                String jsonResponse = request.httpGet(drmURL);
                if (StringUtil.isNotBlank(jsonResponse)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(jsonResponse);
                    } catch (JSONException e) {
                        parseDRMPlainResponse(jsonResponse);
                        return;
                    }

                    parseDRMResponse(jsonObject);
                } else {
                    if (data.isDrmAuth > 0 && ConfigurationManager.getAllowNonDRMAuth(getContext()) == false) {
                        dialogDRMError(null);
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no context, data, userID or drmURL. It appends "&" when drmURL
     * already has a query and "?" otherwise, then the fixed parameters. drmauthid is UTF-8 encoded
     * and extinfo EUC-KR encoded, each falling back to the raw text if the charset is unsupported.
     * mode is DRM for local content and STREAMING for streams.
     */
    String makeDRMURL(ZonePlayerData data) {
        if (getContext() == null) {
            return null;
        }

        if (data != null && StringUtil.isNotBlank(data.userID) && StringUtil.isNotBlank(data.drmURL)) {
            String authCodeStr = "";
            String extInfoStr = "";

            String params = data.drmURL;

            if (params.contains("?") == true) {
                params += "&";
            } else {
                params += "?";
            }

            if (StringUtil.isNotBlank(data.drmID)) {
                String encodedAuthCode;
                try {
                    encodedAuthCode = URLEncoder.encode(data.drmID, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    encodedAuthCode = data.drmID;
                }
                authCodeStr = encodedAuthCode;
            }

            if (StringUtil.isNotBlank(data.extInfo)) {
                try {
                    String encodedExtInfo = URLEncoder.encode(data.extInfo, "EUC-KR");
                    extInfoStr = encodedExtInfo;
                } catch (UnsupportedEncodingException e) {
                    extInfoStr = data.extInfo;
                }
            }

            return (params + "siteid" + "=" + Uri.encode(data.siteID) + "&" + "userid" + "=" + Uri.encode(data.userID) + "&" + "drmauthid" + "=" + authCodeStr + "&" + "extinfo" + "=" + extInfoStr + "&" + "deviceinfo" + "=" + Lib.getAndroidID(getContext()) + "&" + "devicemodel" + "=" + Lib.getModelName() + "&" + "os" + "=android&" + "status" + "=1&" + "mode" + "=" + (mLocalPlay ? "DRM" : "STREAMING"));
        }

        return null;
    }

    /**
     * Only a plain-text reply of exactly "0" after trimming counts as a refusal; any other text is
     * ignored.
     */
    private void parseDRMPlainResponse(String response) {
        if (response != null && response.trim().equals("0")) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    /**
     * A code of "0" pauses playback and shows the server message, or a default one, then stops the
     * popup. Any other code, including a missing one, leaves playback alone.
     */
    void parseDRMResponse(JSONObject jsonObject) {
        if (jsonObject != null) {
            String code = null, message = null;
            try {
                code = jsonObject.has("code") ? jsonObject.getString("code") : null;
                message = jsonObject.has("message") ? jsonObject.getString("message") : null;

                if (StringUtil.equals(code, "0")) {
                    if (player != null && player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                    }
                    dialogDRMError(message);
                }
            } catch (JSONException e) {
                Lib.log("drm auth response json fail: " + jsonObject.toString());
            }
        }
    }

    /**
     * Posted through handler so timer threads can call it. It shows the message, pauses and stops
     * the popup service.
     */
    void dialogDRMError(final String message) {
        handler.post(new Runnable() {
            @Override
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

    void dialogMiracastDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_miracast_detect));

                pausePlay();

                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    void dialogCaptureDetect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_detect_capture));
                stopDetectCaptureTimer();

                pausePlay();

                new PopupPlayerService().stopService(getContext());
            }
        });
    }

    /**
     * Shows the end toast and, while the player still exists, sends an "end" LMS report with the
     * position at the moment the runnable runs.
     */
    void dialogEndReached() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(getResources().getString(R.string.dialog_message_end_reached));

                if (player != null) {
                    long duration = player.getDuration();
                    long current = player.getCurrentPosition();
                    startSingleLMSSend("end", duration, current);
                }
            }
        });
    }

    void dialogError(final int errorcode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast(errorcode + " " + getResources().getString(R.string.dialog_message_error_finish));
            }
        });
    }

    void dialogUseTimeLimit(final String message) {
        if (getContext() == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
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
     * limitUseTime is in minutes and mStudyTime in seconds, so study time is divided by 60 before
     * comparing. For example, a limit of 30 triggers once study time passes 1,800 s. A limit of 0
     * or less turns the check off.
     */
    boolean isUseTimeLimit() {
        if (this.data.limitUseTime > 0 && this.data.limitUseTime < mStudyTime / 60.0f) {
            return true;
        }
        return false;
    }

    /**
     * Cancels the previous toast so new messages replace it instead of queueing behind it.
     */
    void toast(String text) {
        if (getContext() == null) {
            return;
        }

        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }

        mToast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    int getNormalTime() {
        return (int) data.mNormalTime;
    }

    /**
     * Truncates the accumulated seconds to an int; for example, 15.6 is reported as 15.
     */
    int getRateTime() {
        return (int) data.mRateTime;
    }

    /**
     * Steps the rate by 0.1 and reads it back through Lib.formatRateString. The new rate is
     * applied only inside RATE_MIN to mCurrentRateMax, and outside that range the step is undone.
     * For example, 1.9 + 0.1 with a 2.0 maximum gives 2.0 and is applied, while a further step to
     * 2.1 is undone.
     */
    void setRateDelta(boolean bUp) {
        if (bUp) {
            mCurrentPlayRate += 0.1f;
        } else {
            mCurrentPlayRate -= 0.1f;
        }

        float playRate = Float.parseFloat(Lib.formatRateString(mCurrentPlayRate));
        if (RATE_MIN <= playRate && playRate <= mCurrentRateMax) {
            try {
                setPlaybackParams(playRate);
                mRate.setText("X " + String.format("%s", playRate));
            } catch (Exception e) {
                e.printStackTrace();
                toast(getContext().getString(R.string.toast_speed_fail));
            }

        } else {
            if (bUp) {
                mCurrentPlayRate -= 0.1f;
            } else {
                mCurrentPlayRate += 0.1f;
            }
        }
    }

    public void onRateUp() {
        setRateDelta(true);
        showOverlay();
    }

    public void onRateDown() {
        setRateDelta(false);
        showOverlay();
    }

    /**
     * On API 24+, rates above 1.0 are lowered by 0.0000001 before they are applied. Exceptions
     * from the player are caught and printed here.
     */
    void setPlaybackParams(float playRate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (playRate > 1.0f) {
                playRate = playRate - 0.0000001f;
            }
        }

        try {
            PlaybackParameters playbackParameters = new PlaybackParameters(playRate);
            player.setPlaybackParameters(playbackParameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always cancels an existing timer first, so each PREPARED restarts the count. Ticks start at
     * once and repeat every 400 ms.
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
}
