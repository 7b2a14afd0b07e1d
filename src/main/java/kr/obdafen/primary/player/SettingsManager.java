/*
 * Keeps the app's settings, a push key, a user id and several boolean flags, in shared
 * preferences. On API 23 and later the preferences are encrypted with an AES-256 master key kept
 * in the Android keystore; older devices use the plain default preferences. One shared instance
 * serves all callers, but each getInstance call reopens its preferences with the given context.
 * Setters write with apply, and getters fall back to fixed defaults when a key is unset.
 */
package kr.obdafen.primary.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SettingsManager {

    private static final String KEY_PUSH_KEY = "push-key"; // String
    private static final String KEY_USER_ID = "user-id"; // String
    private static final String KEY_REGISTRATION = "key-registration"; // boolean
    private static final String KEY_USE_PUSH = "use-push"; // boolean
    private static final String KEY_AGREE_PERMISSION = "agree-permission"; // boolean
    private static final String KEY_AGREE_PUSH = "agree-push"; // boolean
    private static final String KEY_TAP_TARGET = "tap-target"; // boolean

    /**
     * Keystore alias returned by MasterKeys; set only on API 23 and later.
     */
    private String masterKeyAlias;
    private SharedPreferences sharedPreferences;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SettingsManager instance = null;

    public static SettingsManager getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsManager();
        }

        // This runs on every call, not only the first, so the preferences are reopened each time
        // with the caller's context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                instance.masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

                // Keys are encrypted with AES256-SIV, which is deterministic so the same key name
                // always maps to the same stored entry, and values with AES256-GCM, in the file
                // "secret_shared_prefs".
                instance.sharedPreferences = EncryptedSharedPreferences.create(
                        "secret_shared_prefs",
                        instance.masterKeyAlias,
                        context,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (GeneralSecurityException e) {
                // On either exception the trace is printed and sharedPreferences keeps whatever it
                // held before this call.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            instance.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    public void setPushKey(String pushKey) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PUSH_KEY, pushKey);
        // apply updates the in-memory map at once, so getters see the new value immediately, and
        // writes to disk in the background.
        editor.apply();
    }

    public String getPushKey() {
        // Empty string when no push key has been stored.
        return sharedPreferences.getString(KEY_PUSH_KEY, "");
    }

    public void setUserID(String userID) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_USER_ID, userID);
        editor.apply();
    }

    public String getUserID() {
        return sharedPreferences.getString(KEY_USER_ID, "");
    }

    public void setKeyRegistration(boolean registration) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_REGISTRATION, registration);
        editor.apply();
    }

    public boolean getKeyRegistration() {
        return sharedPreferences.getBoolean(KEY_REGISTRATION, false);
    }

    public void setUsePush(boolean push) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_USE_PUSH, push);
        editor.apply();
    }

    public boolean getUsePush() {
        // Push use defaults to true, while every other flag here defaults to false.
        return sharedPreferences.getBoolean(KEY_USE_PUSH, true);
    }

    public void setAgreePermission(boolean agreePermission) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_AGREE_PERMISSION, agreePermission);
        editor.apply();
    }

    public boolean getAgreePermission() {
        return sharedPreferences.getBoolean(KEY_AGREE_PERMISSION, false);
    }

    public void setAgreePush(boolean agreePush) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_AGREE_PUSH, agreePush);
        editor.apply();
    }

    public boolean getAgreePush() {
        return sharedPreferences.getBoolean(KEY_AGREE_PUSH, false);
    }

    public void setTapTarget(boolean tapTarget) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(KEY_TAP_TARGET, tapTarget);
        editor.apply();
    }

    public boolean getTapTarget() {
        return sharedPreferences.getBoolean(KEY_TAP_TARGET, false);
    }
}
