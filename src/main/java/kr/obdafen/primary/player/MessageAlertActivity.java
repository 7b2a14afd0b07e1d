/*
 * Shows a dialog built from a pushed message's title, message and url extras, then closes itself
 * once the dialog reports a button press. Each intent, whether from creation or delivered later to
 * the running activity, replaces the stored url and shows a fresh dialog. It then asks the server
 * for this device's badge count and broadcasts a launcher badge update when the count is positive.
 * Pressing button 1 opens MainActivity with the stored url.
 */
package kr.obdafen.primary.player;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import kr.obdafen.primary.player.data.APIInterface;
import kr.obdafen.primary.player.data.dto.BadgeCount;
import kr.obdafen.primary.player.view.CustomDialog;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageAlertActivity extends AppCompatActivity implements AppInterface, BaseDialogListener {
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_URL = "url";

    /**
     * Holds the url of the most recent intent only, so a later intent overwrites the address an
     * earlier dialog would open; may be null when the extra is absent.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_alert);
        Intent intent = getIntent();
        if (intent != null) {
            dialogMessageAlert(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            dialogMessageAlert(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDialog(int dialogId, int tabId, int btnId) {
        // Only button id 1 opens MainActivity with the url under "web_url"; any other id just
        // closes.
        if (btnId == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("web_url", url);
            startActivity(intent);
        }
        // Runs for every button, so the activity ends once any choice is made.
        finish();
    }

    private void dialogMessageAlert(Intent intent) {
        if (intent == null) {
            return;
        }
        String title = intent.getStringExtra(KEY_TITLE);
        String message = intent.getStringExtra(KEY_MESSAGE);
        url = intent.getStringExtra(KEY_URL);

        // Dialog id 1002 and tab 0, with this activity passed as the listener whose onDialog
        // receives the button id.
        CustomDialog customDialog = CustomDialog.getInstance(1002, 0, title, message, this);
        customDialog.show(getSupportFragmentManager(), "download-dialog");

        // The badge is refreshed each time a dialog is shown.
        getBadgeCount();
    }

    /**
     * Fetches the badge count for this device's push key and updates the launcher badge.
     */
    private void getBadgeCount() {
        HashMap<String, String> dataPart = new HashMap<>();
        // SettingsManager returns an empty string when no push key has been stored, and that value
        // is sent as is.
        String pushKey = SettingsManager.getInstance(getApplicationContext()).getPushKey();
        dataPart.put("pushId", pushKey);

        CustomHTTPClient.getRetrofit(getString(R.string.url_api))
                .create(APIInterface.class)
                .getBadgeCount(dataPart)
                .enqueue(new Callback<BadgeCount>() {
                    @Override
                    public void onResponse(Call<BadgeCount> call, Response<BadgeCount> response) {
                        // Unsuccessful responses, empty bodies, counts of zero or less and network
                        // failures all leave the badge untouched.
                        if (response.isSuccessful()) {
                            BadgeCount badgeCount = response.body();
                            if (badgeCount == null)
                                return;
                            if (badgeCount.badgeCount > 0)
                                startBadge(badgeCount.badgeCount);
                        }
                    }

                    @Override
                    public void onFailure(Call<BadgeCount> call, Throwable t) {
                    }
                });
    }

    /**
     * Text that does not parse as an int falls back to 0, so "abc" broadcasts a count of 0.
     */
    private void startBadge(String badgeCount) {
        int count = 0;
        try {
            count = Integer.parseInt(badgeCount);
        } catch (NumberFormatException e) {
        }
        // The broadcast names this package and its IntroActivity class as the badge target, with
        // the count as an int extra.
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", count);
        badgeIntent.putExtra("badge_count_package_name", getPackageName());
        badgeIntent.putExtra("badge_count_class_name", getPackageName() + ".IntroActivity");
        sendBroadcast(badgeIntent);
    }

    private void startBadge(int badgeCount) {
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", badgeCount);
        badgeIntent.putExtra("badge_count_package_name", getPackageName());
        badgeIntent.putExtra("badge_count_class_name", getPackageName() + ".IntroActivity");
        sendBroadcast(badgeIntent);
    }
}
