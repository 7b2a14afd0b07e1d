/*
 * Handles a login-result deep link for Google sign-in. The ID taken from the query string is
 * passed to the main screen through an intent limited to this package, and the activity finishes
 * whatever the outcome. Intents with no data, or whose host differs from host_google_login_result,
 * are closed without forwarding anything.
 */
package kr.obdafen.primary.player;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class GoogleLoginResultActivity extends AppCompatActivity {

    /**
     * Both spellings are tried when reading the link; KEY_GOOGLE_ID also names the extra that
     * carries the ID onward.
     */
    public static final String KEY_GOOGLE_ID = "google_id";
    public static final String KEY_GOOGLE_ID_2 = "google_Id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null || intent.getData() == null) {
            finish();
            return;
        }

        if (StringUtil.equals(intent.getData().getHost(), getString(R.string.host_google_login_result))) {
            // For a link ending "?google_Id=7", this lookup returns null and the fallback below
            // returns "7"; with neither key present, null is forwarded.
            String id = intent.getData().getQueryParameter(KEY_GOOGLE_ID);
            // KEY_GOOGLE_ID 값이 없으면 KEY_GOOGLE_ID_2 로 다시 찾는다.
            if (StringUtil.isBlank(id)) {
                id = intent.getData().getQueryParameter(KEY_GOOGLE_ID_2);
            }
            startMainActivity(id);
        }
        // Runs on every path that reaches here, so the activity never stays on screen.
        finish();
    }

    private void startMainActivity(String google_id) {
        String intentUriString = getString(R.string.scheme_ebs_primary) + "://" + getString(R.string.host_receive_google_id);

        Intent intent;
        try {
            intent = Intent.parseUri(intentUriString, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Finishes any activities above an existing instance of the target in the task instead
            // of piling a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(KEY_GOOGLE_ID, google_id);
            // Limiting the intent to this package stops the custom scheme from matching another
            // app's handler.
            intent.setPackage(getPackageName());
            startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
