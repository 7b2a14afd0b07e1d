package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player library's settings, kept in their own preferences file.
 */
public class ConfigurationManager {

    private static final String PREF_NAME = "zoneplayer-configuration";

    private static final String KEY_ALLOW_CAPTURE = "allow-capture";
    private static final String KEY_ALLOW_DATA_NETWORK = "allow-data-network";
    private static final String KEY_ALLOW_MIRACAST = "allow-miracast";
    private static final String KEY_ALLOW_NON_DRM_AUTH = "allow-non-drm-auth";
    private static final String KEY_ALLOW_RATE_4X = "allow-rate-4x";
    private static final String KEY_DEBUG = "debug";
    private static final String KEY_DECODER_MODE = "decoder-mode";
    private static final String KEY_FAST_SEEK_TIME = "fast-seek-time";
    private static final String KEY_IS_ADMIN = "is-admin";
    private static final String KEY_PLAY_END_ALERT = "play-end-alert";
    private static final String KEY_PLAY_RATE = "play-rate";
    private static final String KEY_ROTATION = "rotation";
    private static final String KEY_SUBTITLES_TRACK = "subtitles-track";
    private static final String KEY_USE_DOWNLOAD_NOTIFICATION = "use-download-notification";
    private static final String KEY_USE_EXT_SDCARD = "use-ext-sdcard";
    private static final String KEY_USE_SUBTITLES = "use-subtitles";
    private static final String KEY_PAUSE_PROGRESS = "pause-progress";
    private static final String KEY_SHOW_GUIDE = "show-guide";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void put(Context c, String key, boolean v) {
        prefs(c).edit().putBoolean(key, v).apply();
    }

    public static boolean getAllowCapture(Context c) {
        return prefs(c).getBoolean(KEY_ALLOW_CAPTURE, false);
    }

    public static void setAllowCapture(Context c, boolean v) {
        put(c, KEY_ALLOW_CAPTURE, v);
    }

    public static boolean getAllowDataNetwork(Context c) {
        return prefs(c).getBoolean(KEY_ALLOW_DATA_NETWORK, false);
    }

    public static void setAllowDataNetwork(Context c, boolean v) {
        put(c, KEY_ALLOW_DATA_NETWORK, v);
    }

    public static boolean getAllowMiracast(Context c) {
        return prefs(c).getBoolean(KEY_ALLOW_MIRACAST, false);
    }

    public static void setAllowMiracast(Context c, boolean v) {
        put(c, KEY_ALLOW_MIRACAST, v);
    }

    public static boolean getAllowNonDRMAuth(Context c) {
        return prefs(c).getBoolean(KEY_ALLOW_NON_DRM_AUTH, false);
    }

    public static void setAllowNonDRMAuth(Context c, boolean v) {
        put(c, KEY_ALLOW_NON_DRM_AUTH, v);
    }

    public static boolean getAllowRate4x(Context c) {
        return prefs(c).getBoolean(KEY_ALLOW_RATE_4X, false);
    }

    public static void setAllowRate4x(Context c, boolean v) {
        put(c, KEY_ALLOW_RATE_4X, v);
    }

    public static boolean getDebug(Context c) {
        return prefs(c).getBoolean(KEY_DEBUG, false);
    }

    /** 0 = MediaPlayer, otherwise ExoPlayer; an index into IMGApplication.decoderModeName. */
    public static int getDecoderMode(Context c) {
        return prefs(c).getInt(KEY_DECODER_MODE, 1);
    }

    public static void setDecoderMode(Context c, int v) {
        prefs(c).edit().putInt(KEY_DECODER_MODE, v).apply();
    }

    /** Seconds that rewind and forward jump. */
    public static int getFastSeekTime(Context c) {
        return prefs(c).getInt(KEY_FAST_SEEK_TIME, 10);
    }

    public static void setFastSeekTime(Context c, int v) {
        prefs(c).edit().putInt(KEY_FAST_SEEK_TIME, v).apply();
    }

    public static boolean getIsAdmin(Context c) {
        return prefs(c).getBoolean(KEY_IS_ADMIN, false);
    }

    public static void setIsAdmin(Context c, boolean v) {
        put(c, KEY_IS_ADMIN, v);
    }

    public static boolean getPlayEndAlert(Context c) {
        return prefs(c).getBoolean(KEY_PLAY_END_ALERT, true);
    }

    public static void setPlayEndAlert(Context c, boolean v) {
        put(c, KEY_PLAY_END_ALERT, v);
    }

    public static float getPlayRate(Context c) {
        return prefs(c).getFloat(KEY_PLAY_RATE, 1.0f);
    }

    public static void setPlayRate(Context c, float v) {
        prefs(c).edit().putFloat(KEY_PLAY_RATE, v).apply();
    }

    /** An index into R.array.rotation_option. */
    public static int getRotation(Context c) {
        return prefs(c).getInt(KEY_ROTATION, 0);
    }

    public static void setRotation(Context c, int v) {
        prefs(c).edit().putInt(KEY_ROTATION, v).apply();
    }

    /** true = the subtitles2 engine (MediaTimeTrack), false = the SMI engine (MultiSmiTrack). */
    public static boolean getSubtitlesTrack(Context c) {
        return prefs(c).getBoolean(KEY_SUBTITLES_TRACK, false);
    }

    public static boolean getUseDownloadNotification(Context c) {
        return prefs(c).getBoolean(KEY_USE_DOWNLOAD_NOTIFICATION, true);
    }

    public static void setUseDownloadNotification(Context c, boolean v) {
        put(c, KEY_USE_DOWNLOAD_NOTIFICATION, v);
    }

    public static boolean getUseExtSDCard(Context c) {
        return prefs(c).getBoolean(KEY_USE_EXT_SDCARD, false);
    }

    public static void setUseExtSDCard(Context c, boolean v) {
        put(c, KEY_USE_EXT_SDCARD, v);
    }

    public static boolean getUseSubtitles(Context c) {
        return prefs(c).getBoolean(KEY_USE_SUBTITLES, true);
    }

    public static void setPauseProgress(Context c, long v) {
        prefs(c).edit().putLong(KEY_PAUSE_PROGRESS, v).apply();
    }

    /** Whether the player's guide pages are still to be shown (the first time a player opens). */
    public static boolean getShowGuide(Context c) {
        return prefs(c).getBoolean(KEY_SHOW_GUIDE, true);
    }

    public static void setShowGuide(Context c, boolean v) {
        put(c, KEY_SHOW_GUIDE, v);
    }
}
