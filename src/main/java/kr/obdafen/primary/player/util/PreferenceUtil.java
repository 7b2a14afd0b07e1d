/*
 * Stores app settings in Android SharedPreferences through static getter and setter pairs, and
 * keeps no state of its own. Keys named by the caller go to a private preference file named by
 * KEY_WEB_PREF_NAME. The push key, user id, token, registration, push-use and permission values go
 * to the default shared preferences, so a custom key that happens to match one of those names
 * never overwrites it. Every setter saves with apply(), so a getter called straight afterwards
 * already sees the new value.
 */
package kr.obdafen.primary.player.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtil {

    /**
     * Names the separate preference file, not a key inside it, and only the three custom-key
     * methods open that file.
     */
    private static final String KEY_WEB_PREF_NAME = "WebPrefName";
    /**
     * This key and the ones below it live in the default shared preferences, and each getter reads
     * the same store its setter writes.
     */
    private static final String KEY_PUSH_KEY = "push-key";
    private static final String KEY_USER_ID = "user-id";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REGISTRATION = "key-registration";
    private static final String KEY_USE_PUSH = "use-push";
    private static final String KEY_ALLOW_PERMISSION = "allow-permission";

    /**
     * Removing a key that is absent does nothing, and afterwards getCustomKeyString returns
     * whatever default the caller passes.
     */
    public static void removeCustomKey(Context context,String key)  {
        SharedPreferences sharedPref = context.getSharedPreferences(
                KEY_WEB_PREF_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Passing null as data has the same effect as removing the key.
     */
    public static void setCustomKeyString(Context context, String key, String data) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                KEY_WEB_PREF_NAME, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, data);
        editor.apply();
    }

    /**
     * The caller picks the fallback, so a sentinel such as null can tell a missing key apart from
     * a stored empty string.
     */
    public static String getCustomKeyString(Context context, String key, String default_data) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                KEY_WEB_PREF_NAME, context.MODE_PRIVATE);
        return sharedPref.getString(key, default_data);
    }



    /**
     * apply() updates memory at once, writes to disk in the background and reports no failure.
     */
    public static void setPushKey(Context context,String pushKey) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_PUSH_KEY, pushKey);
        editor.apply();
    }

    public static String getPushKey( Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string when nothing has been saved, which looks the same as a stored
        // empty push key.
        return preferences.getString(KEY_PUSH_KEY, "");
    }


    public static void setUserID(Context context,String userID) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER_ID, userID);
        editor.apply();
    }

    public static String getUserID( Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to an empty string when no user id has been saved.
        return preferences.getString(KEY_USER_ID, "");
    }


    public static void setToken(Context context,String token) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_TOKEN, token);
        editor.apply();
    }

    public static String getToken( Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to an empty string when no token has been saved.
        return preferences.getString(KEY_TOKEN, "");
    }


    public static void setKeyRegistration(Context context,boolean confirm) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_REGISTRATION, confirm);
        editor.apply();
    }

    public static boolean getKeyRegistration(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false both when the flag was never set and when false was stored.
        return preferences.getBoolean(KEY_REGISTRATION, false);
    }

    public static void setUsePush(Context context,boolean confirm) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_USE_PUSH, confirm);
        editor.apply();
    }

    public static boolean getUsePush(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Push use is off by default until setUsePush(context, true) is called.
        return preferences.getBoolean(KEY_USE_PUSH, false);
    }


    public static void setAllowPermission(Context context, boolean confirm) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_ALLOW_PERMISSION, confirm);
        editor.apply();
    }

    public static boolean getAllowPermission(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so permission counts as not granted until it is explicitly stored.
        return preferences.getBoolean(KEY_ALLOW_PERMISSION, false);
    }

}
