/*
 * Static helpers used across the player: debug logging under one tag, toasts that ignore a null
 * context, package version and device facts, network checks, number, date and duration formatting,
 * dotted-version comparison and an eight-digit code hashed from two strings. No state is shared
 * beyond the log tag, so the methods can be called in any order. The methods that take a Context
 * need a non-null one, except the toast helpers.
 */
package kr.ixtevio.lib.zoneplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shared helpers of the player library: logging, toasts and device facts.
 */
public class Lib {

    private static final String TAG = "ZonePlayer";

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.d.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void toaster(Context context, String msg) {
        toaster(context, msg, Toast.LENGTH_SHORT);
    }

    public static void toaster(Context context, String msg, int duration) {
        // A null context makes every toast overload a silent no-op instead of throwing.
        if (context == null) {
            return;
        }
        Toast.makeText(context, msg, duration).show();
    }

    public static void toaster(Context context, int resId) {
        if (context == null) {
            return;
        }
        // The resource is resolved only after the null check, because getString needs the context.
        toaster(context, context.getString(resId));
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Looks up this app's own package. A NameNotFoundException becomes null, which the two version
     * getters turn into "" and 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static Set<String> getQueryParameterNames(Uri uri) {
        // Uri.getQueryParameterNames throws for opaque URIs such as mailto:x, so those and null
        // get an empty set instead.
        return uri == null || uri.isOpaque() ? java.util.Collections.<String>emptySet() : uri.getQueryParameterNames();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both give null, which both network
        // checks read as offline.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Being connected is not enough: the active network must also be of the Wi-Fi type, so
        // mobile data gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when this app's version name is lower than reqVersion, compared number by number
     * ("1.2.10" is above "1.2.9").
     */
    public static boolean isLowerReqVersion(Context context, String reqVersion) {
        // Example: app "1.2" against required "1.2.1" pads the shorter list with 0, so the third
        // step compares 0 with 1 and returns true. Equal versions run out the loop and return
        // false. reqVersion must not be null, since it is trimmed first.
        String[] app = getAppVersionName(context).split("\\.");
        String[] req = reqVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(app.length, req.length); i++) {
            // Parts past the end of either array count as 0, so "1.2" and "1.2.0" compare as
            // equal.
            int a = i < app.length ? parseVersionPart(app[i]) : 0;
            int r = i < req.length ? parseVersionPart(req[i]) : 0;
            if (a != r) {
                return a < r;
            }
        }
        return false;
    }

    private static int parseVersionPart(String part) {
        try {
            // Parts that are not plain integers, such as "3-beta" or an empty part, count as 0
            // rather than failing the comparison.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A playback rate with one decimal, such as "1.5".
     */
    public static String formatRateString(float rate) {
        // Locale.US keeps a dot as the decimal separator whatever the device language, so 1.5f
        // gives "1.5" and never "1,5".
        return String.format(Locale.US, "%.1f", rate);
    }

    public static boolean isRunningProcess(Context context, String processName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null manager and a null process list both end in false.
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matching is by prefix, so a name like "app" also matches a running "app:remote"
                // process.
                if (StringUtil.startsWith(process.processName, processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A date as "yyyy.MM.dd" from epoch milliseconds.
     */
    public static String getDateFormat(long time) {
        // Unlike the other formatters this one uses the default locale, and it builds a new
        // formatter on each call.
        return new java.text.SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(new java.util.Date(time));
    }

    /**
     * A number with two decimals, such as "1.25".
     */
    public static String getFormatDouble(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    /**
     * A duration as "h:mm:ss", or "mm:ss" under an hour.
     */
    public static String millisToString(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Example: 3,725,000 ms is 3725 s, which is 1 hour, (3725 / 60) % 60 = 2 minutes and 5
            // seconds, giving "1:02:05". Leftover milliseconds are dropped.
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        // Under an hour the minutes are not wrapped: 65,000 ms gives "01:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A number with one decimal, such as "12.5".
     */
    public static String formatFloat(float f) {
        return String.format(Locale.US, "%.1f", f);
    }

    /**
     * The administrator code of this device: eight digits derived from the device id and the
     * base code.
     */
    public static String getAdminCode(String androidId, String adminCode) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest((androidId + ":" + adminCode).getBytes("UTF-8"));
            // The first four digest bytes are joined big-endian into an unsigned value of at most
            // 4,294,967,295. Masking each byte with 0xffL keeps negative bytes from spreading sign
            // bits.
            long value = ((digest[0] & 0xffL) << 24) | ((digest[1] & 0xffL) << 16) | ((digest[2] & 0xffL) << 8) | (digest[3] & 0xffL);
            // The remainder by 100,000,000, padded with zeros, always has exactly eight digits;
            // for example a value of 256 gives "00000256".
            return String.format(Locale.US, "%08d", value % 100000000L);
        } catch (java.security.NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // SHA-256 and UTF-8 are required on every Java platform, so this checked failure is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
