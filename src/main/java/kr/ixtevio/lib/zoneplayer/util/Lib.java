package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

/**
 * Shared helpers of the player library: logging, toasts and device facts.
 */
public class Lib {

    private static final String TAG = "ZonePlayer";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void toaster(Context context, String msg) {
        toaster(context, msg, Toast.LENGTH_SHORT);
    }

    public static void toaster(Context context, String msg, int duration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, msg, duration).show();
    }

    public static void toaster(Context context, int resId) {
        if (context == null) {
            return;
        }
        toaster(context, context.getString(resId));
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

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

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
