package kr.obdafen.primary.player;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: opens the first-run guide until it has been shown, then the main screen, handing
 * on what the app was started with.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guide is shown until the stored flag is set.
        if (!SettingsManager.getInstance(getApplicationContext()).getAgreePermission()) {
            startActivity(new Intent(this, GuideActivity.class));
            // Finished so Back does not return to this launcher screen.
            finish();
            return;
        }
        startMainActivity();
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // The link data and extras go on to MainActivity so deep links still reach it.
        intent.setData(getIntent().getData());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
