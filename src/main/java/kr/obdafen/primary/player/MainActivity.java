/*
 * A single activity that shows one screen fragment at a time in layout_container. Intents, at
 * launch and through onNewIntent, go to handleIntent, which picks the screen from the host of the
 * data Uri. The web page calls danchooPageMove to reach the native screens, and the back key is
 * offered to the current fragment first. switchFragment builds the fragment for an id and replaces
 * the container's content, adding a back-stack entry only when asked.
 */
package kr.obdafen.primary.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.obdafen.primary.player.fragment.CourseFragment;
import kr.obdafen.primary.player.fragment.DownloadManager6;
import kr.obdafen.primary.player.fragment.LectureFragment;
import kr.obdafen.primary.player.fragment.MainWebFragment;
import kr.obdafen.primary.player.fragment.SettingsFragment;
import kr.obdafen.primary.player.miscellaneous.IActivityListener;

/**
 * Hosts the app's screens as fragments, switched by their ids.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Argument keys: the page address for the web fragment, and a forwarded Intent for the
     * download and lecture fragments.
     */
    public static final String KEY_WEB_URL = "web_url";
    public static final String KEY_INTENT = "intent";

    // 화면 id
    public static final int FRAGMENT_WEB = 101;
    public static final int FRAGMENT_COURSE = 102;
    public static final int FRAGMENT_LECTURE = 103;
    public static final int FRAGMENT_DOWNLOAD = 104;
    public static final int FRAGMENT_SETTINGS = 105;

    // 웹이 danchooPageMove 로 요청하는 화면 이름
    public static final String PAGE_DOWNLOAD = "download";
    public static final String PAGE_COURSE = "course";
    public static final String PAGE_SETTINGS = "settings";

    /**
     * A Bundle kept here so it outlives fragment swaps; this class only stores and returns it.
     */
    private Bundle webViewState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After re-creation the fragment manager restores the shown fragment itself, so handling
        // the intent again would replace it.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String webUrl = intent.getStringExtra(KEY_WEB_URL);
        // A missing data Uri gives a null host, which matches none of the hosts below and leads to
        // the web screen.
        String host = intent.getData() == null ? null : intent.getData().getHost();

        // 로그인 결과 아이디를 웹 페이지에 넘긴다.
        if (StringUtil.equals(host, getString(R.string.host_receive_fb_id))) {
            // The id is placed inside single quotes in a javascript: URL, and a missing id ends up
            // as the text null. Control then falls through to the web screen, which loads that
            // URL.
            webUrl = "javascript:onFacebookLogin('" + intent.getStringExtra(FBLoginResultActivity.KEY_FB_ID) + "')";
        } else if (StringUtil.equals(host, getString(R.string.host_receive_google_id))) {
            webUrl = "javascript:onGoogleLogin('" + intent.getStringExtra(GoogleLoginResultActivity.KEY_GOOGLE_ID) + "')";
        }

        // 다운로드 요청 링크: DownloadRequestActivity 가 저장한 요청을 다운로드 화면에 넘긴다.
        if (StringUtil.equals(host, getString(R.string.host_download_working))) {
            Bundle args = null;
            String request = DownloadRequestActivity.getDownloadReq(this);
            if (StringUtil.isNotBlank(request)) {
                // The stored request is cleared before use so that it is handed on only once. A
                // blank request opens the download screen with no arguments.
                DownloadRequestActivity.setDownloadReq(this, "");
                args = new Bundle();
                args.putParcelable(KEY_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(request)));
            }
            switchFragment(FRAGMENT_DOWNLOAD, args, false);
            return;
        }

        // 강의 목록 링크
        if (StringUtil.equals(host, getString(R.string.host_lecture_list))) {
            Bundle args = new Bundle();
            // The whole incoming intent is forwarded, so the lecture screen gets its Uri and
            // extras.
            args.putParcelable(KEY_INTENT, intent);
            switchFragment(FRAGMENT_LECTURE, args, false);
            return;
        }

        Bundle args = new Bundle();
        // webUrl may still be null here when the intent carried none.
        args.putString(KEY_WEB_URL, webUrl);
        switchFragment(FRAGMENT_WEB, args, false);
    }

    public void switchFragment(int fragmentId, Bundle bundle, boolean addToBackStack) {
        Fragment fragment;
        switch (fragmentId) {
            case FRAGMENT_COURSE:
                fragment = CourseFragment.getInstance(bundle);
                break;
            case FRAGMENT_LECTURE:
                fragment = LectureFragment.getInstance(bundle);
                break;
            case FRAGMENT_SETTINGS:
                fragment = new SettingsFragment();
                break;
            case FRAGMENT_DOWNLOAD:
                fragment = DownloadManager6.getInstance(bundle);
                break;
            case FRAGMENT_WEB:
            default:
                // Unknown ids land here as well, so they show the web screen. Its URL comes from
                // the bundle, or is null.
                fragment = MainWebFragment.getInstance(bundle == null ? null : bundle.getString(KEY_WEB_URL));
                break;
        }

        // Skips the transaction when the chosen object is the very fragment already in the
        // container.
        if (fragment == getCurrentFragment()) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_container, fragment);
        // Intent-driven switches pass false and replace in place. danchooPageMove passes true for
        // the native screens, so back returns to the web page.
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.layout_container);
    }

    public void setWebViewState(Bundle bundle) {
        webViewState = bundle;
    }

    public Bundle getWebViewState() {
        return webViewState;
    }

    /**
     * Opens the app screen that the web page asks for; anything unknown goes home.
     */
    public void danchooPageMove(final String page, final String param) {
        // 웹의 JavaScript 스레드에서 불리므로 UI 스레드에서 화면을 바꾼다.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (StringUtil.equals(page, PAGE_DOWNLOAD)) {
                    switchFragment(FRAGMENT_DOWNLOAD, null, true);
                    return;
                }
                if (StringUtil.equals(page, PAGE_COURSE)) {
                    switchFragment(FRAGMENT_COURSE, null, true);
                    return;
                }
                if (StringUtil.equals(page, PAGE_SETTINGS)) {
                    switchFragment(FRAGMENT_SETTINGS, null, true);
                    return;
                }
                // Any other page name, null included, loads the home URL without a back-stack
                // entry.
                Bundle args = new Bundle();
                args.putString(KEY_WEB_URL, getString(R.string.url_home));
                switchFragment(FRAGMENT_WEB, args, false);
            }
        });
    }

    public void finishApplicationProcess() {
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity.
        finishAffinity();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getCurrentFragment();
        // A fragment that implements IActivityListener takes the back press entirely, and the
        // default back handling then never runs.
        if (fragment instanceof IActivityListener) {
            ((IActivityListener) fragment).onBackPressed();
            return;
        }
        if (fragment instanceof MainWebFragment) {
            WebView webView = ((MainWebFragment) fragment).getWebViewMain();
            // The web screen steps back through its history first. Only when it has no history
            // does the activity's default back handling run.
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }
}
