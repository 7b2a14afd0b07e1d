/*
 * Handles a login-result deep link: reads the user ID from its query string, forwards it to the
 * main screen through a custom-scheme intent limited to this package, and closes itself. An intent
 * without data, or with a host other than host_fb_login_result, just finishes the activity.
 */
package kr.obdafen.primary.player;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class FBLoginResultActivity extends AppCompatActivity {

    /**
     * The ID is looked up under both spellings; KEY_FB_ID is also the extra name used when
     * forwarding.
     */
    public static final String KEY_FB_ID = "fb_id";
    public static final String KEY_FB_ID_2 = "fb_Id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null || intent.getData() == null) {
            finish();
            return;
        }

        if (StringUtil.equals(intent.getData().getHost(), getString(R.string.host_fb_login_result))) {
            // getQueryParameter returns the decoded value, or null when the key is absent; for
            // example, "?fb_Id=42" gives null here and "42" from the second lookup.
            String id = intent.getData().getQueryParameter(KEY_FB_ID);
            // KEY_FB_ID 값이 없으면 KEY_FB_ID_2 로 다시 찾는다.
            if (StringUtil.isBlank(id)) {
                id = intent.getData().getQueryParameter(KEY_FB_ID_2);
            }
            // id may still be null or blank; it is forwarded unchanged.
            startMainActivity(id);
        }
        finish();
    }

    private void startMainActivity(String fb_id) {
        String intentUriString = getString(R.string.scheme_ebs_primary) + "://" + getString(R.string.host_receive_fb_id);

        Intent intent;
        try {
            intent = Intent.parseUri(intentUriString, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // CLEAR_TOP finishes activities above an existing target instance in the task, so the
            // receiver is not stacked on top of them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(KEY_FB_ID, fb_id);
            // setPackage keeps the custom-scheme intent from resolving to another app.
            intent.setPackage(getPackageName());
            startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
