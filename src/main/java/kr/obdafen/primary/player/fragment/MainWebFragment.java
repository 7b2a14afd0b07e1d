/*
 * Hosts the app's main WebView as one shared fragment. The fragment loads the home page or a
 * requested URL, and it answers page JavaScript through a bridge that handles preferences, toasts,
 * Facebook and social login in custom tabs, and store links. The WebViewClient sends non-web links
 * to intents and records the current page host, and several bridge calls check that host before
 * they act. The WebChromeClient drives the progress bar, fullscreen video, popup windows and the
 * file chooser, whose results come back through onActivityResult into the stored callbacks.
 * WebView history is saved into MainActivity on pause and on save, and initView reads it back.
 * SAFER is obtained in onResume with the handler built at the end of initView, and its messages
 * become toasts.
 */
package kr.obdafen.primary.player.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.talsara.safer.SAFER;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import kr.obdafen.primary.player.AppInterface;
import kr.obdafen.primary.player.MainActivity;
import kr.obdafen.primary.player.R;
import kr.obdafen.primary.player.RealPathUtil;
import kr.obdafen.primary.player.SettingsManager;
import kr.obdafen.primary.player.util.PreferenceUtil;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Only one instance is meant to exist: the static getInstance methods create it on first use and
 * always return that same object, so fields such as url and wvMain outlive view recreation.
 */
public class MainWebFragment extends Fragment implements AppInterface {

    /**
     * Pending URL to open once the WebView exists. initView loads it after the home page or
     * restored history, then sets it to null.
     */
    String url;

    // 싱글톤 처리를 위한..
    private static MainWebFragment instance = null;

    /**
     * Returns the shared fragment with no pending URL, so the next initView shows only the home
     * page or the restored history.
     */
    public static MainWebFragment getInstance() {
        if (instance == null) {
            instance = new MainWebFragment();
        }
        instance.url = null;
        return instance;
    }

    /**
     * Stores the URL on the shared fragment. If the fragment is already attached, the URL loads at
     * once; otherwise initView loads it on top of the home page when the view is built.
     */
    public static MainWebFragment getInstance(String url) {

        if (instance == null) {
            instance = new MainWebFragment();
        }
        instance.url = url;

        if (instance.isAdded()) {
            instance.goWebViewURL(instance.url);
        }

        return instance;
    }

    /**
     * Null until initView runs; every method that touches it outside initView either checks for
     * null or runs only after the view exists.
     */
    WebView wvMain;
    ProgressBar pbLoad;
    /**
     * Cached host activity, cast in onCreateView; initView and the state-saving code rely on the
     * host being a MainActivity.
     */
    MainActivity activity;

    /**
     * Bound to the looper of the thread that constructs the fragment. Bridge methods run on the
     * WebView's JavaScript binding thread, so they post through this handler before touching the
     * WebView.
     */
    Handler handler = new Handler(Looper.myLooper());

    /**
     * Obtained in every onResume and set to null in onDestroyView.
     */
    SAFER mSafer = null;
    /**
     * Created at the end of initView, so it exists before the first onResume passes it to SAFER;
     * onDestroyView clears it again.
     */
    SaferHandler mHandler = null;

    // 저장소 권한 요청 코드
    private static final int MY_PERMISSION_STORAGE = 110;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment itself.
     */
    public MainWebFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must be set before initView, which reads the action bar and saved WebView state from it
        // without a null check.
        activity = (MainActivity) getActivity();

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        if (activity != null) {

            // Asks for storage write permission as soon as the view is created. Both listener
            // methods are empty, so the outcome only matters later, when a download or a camera
            // capture needs the storage.
            TedPermission.with(activity)
                    .setDeniedMessage(R.string.message_permission_denied)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() { }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) { }
                    })
                    .check();
        }

        // Builds the WebView, its clients and bridge, and picks between restored history and the
        // home page.
        initView(rootView, false);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        // The framework's own state is saved first. The WebView history goes into the activity,
        // not into outState, and initView later reads it back through getWebViewState.
        super.onSaveInstanceState(outState);

        Bundle bundle = new Bundle();

        if (wvMain != null) {
            wvMain.saveState(bundle);
        }

        if (activity != null) {
            activity.setWebViewState(bundle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers mHandler with SAFER, so security events arrive as messages in
        // SaferHandler.handleMessage.
        mSafer = SAFER.getInstance(activity, mHandler, true);

        EnumSet<SAFER.SECURE_FLAGS> secureSet = EnumSet.of(
                SAFER.SECURE_FLAGS.SAFER_WIFI,
                SAFER.SECURE_FLAGS.SAFER_BLUETOOTH,
                SAFER.SECURE_FLAGS.SAFER_USB,
                SAFER.SECURE_FLAGS.SAFER_MIRRORING);

        secureSet = EnumSet.noneOf(SAFER.SECURE_FLAGS.class);
        mSafer.setSecureFlag(secureSet);

        // Tells SAFER that the app has resumed; onPause and onDestroyView send the matching pause
        // event.
        if (mSafer != null) {
            /**
             * Safer Application Event Notification
             */
            mSafer.setEvent(SAFER.APPLICATION_EVENT.APP_RESUME);
        }
    }


    @Override
    public void onDestroyView() {
        // Sends SAFER a pause event with no flags set, then drops both references. A later
        // onResume on the same view-less fragment would pass a null handler, because only initView
        // creates a new one.
        super.onDestroyView();

        EnumSet<SAFER.SECURE_FLAGS> secureSet = EnumSet.noneOf(SAFER.SECURE_FLAGS.class);
        mSafer.setSecureFlag(secureSet);

        if (mSafer != null) {
            mSafer.setEvent(SAFER.APPLICATION_EVENT.APP_PAUSE);
        }

        this.mHandler = null;
        this.mSafer = null;
    }

    @Override
    public void onPause() {
        // Order matters: the page's goStop() runs first while the page is still live, then history
        // is saved into the activity, then SAFER is told the app paused.
        super.onPause();

        if( wvMain != null){
            wvMain.loadUrl("javascript:goStop()");
        }

        Bundle bundle = new Bundle();

        if (wvMain != null) {
            wvMain.saveState(bundle);
        }

        if (activity != null) {
            activity.setWebViewState(bundle);
        }

        if (mSafer != null) {
            mSafer.setEvent(SAFER.APPLICATION_EVENT.APP_PAUSE);
        }
    }

    /**
     * Static entry point that acts on the shared instance. It shows the progress bar and loads the
     * home URL resource, and does nothing while the view has not been built.
     */
    public static void goHome() {

        if (instance.wvMain != null) {
            instance.setProgressVisibility(true);
            instance.wvMain.loadUrl(instance.getString(R.string.url_home));
        }
    }

    /**
     * 파일 업로드를 위한
     **/
    static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Accepts any MIME type in the file picker intents.
     */
    static final String TYPE_FILE = "*/*";
    /**
     * Pending result for onShowFileChooser. It is filled when the page opens a file input and must
     * receive exactly one value, a result or null, before it is cleared; onActivityResult and the
     * permission listener both do this.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Pending single-URI callback used by the openFileChooser overloads; it is delivered and
     * cleared the same way as filePathCallback.
     */
    ValueCallback<Uri> uploadMessage;
    /**
     * "file:" path of the temp photo made for the camera option. getResultUri falls back to it
     * when the picker returns no data.
     */
    String cameraPhotoPath;


    /**
     * Routes picker results to whichever callback is pending. The multi-URI callback is used from
     * Lollipop on and the single-URI callback before it. Any other request code, or a cancel,
     * delivers null to both and clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful result for INPUT_FILE_REQUEST_CODE is delivered; everything else takes
        // the cancel branch below.
        if (requestCode == INPUT_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (filePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                // Always an array of one entry. The entry is null when the intent carries no data
                // and no camera path was recorded.
                Uri[] result = new Uri[]{getResultUri(intent)};
                filePathCallback.onReceiveValue(result);
                // Cleared so that the next file input can store a fresh callback; a callback that
                // is never answered would leave the page's input unresponsive.
                filePathCallback = null;
            } else {
                if (uploadMessage == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }

                Uri result = getResultUri(intent);
                Log.d(getClass().getName(), "openFileChooser : " + result);
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        } else {
            // Cancel path: passing null tells the page that nothing was chosen, which lets its
            // file input be used again.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }

            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
            }

            filePathCallback = null;
            uploadMessage = null;

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Picks the URI to hand back to the page. A result with data wins. From Lollipop on, its data
     * string is used as is; below Lollipop, RealPathUtil resolves a path and "file:" is prefixed,
     * so a resolved "/sdcard/a.png" becomes "file:/sdcard/a.png". Without data, the camera path is
     * used, or null if there is none.
     */
    private Uri getResultUri(Intent intent) {
        Uri result = null;
        if (intent == null || TextUtils.isEmpty(intent.getDataString())) {
            if (cameraPhotoPath != null) {
                result = Uri.parse(cameraPhotoPath);
            }
        } else {
            String filePath = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                filePath = intent.getDataString();
            } else {
                filePath = "file:" + RealPathUtil.getRealPath(getContext(), intent.getData());
            }
            result = Uri.parse(filePath);
        }
        return result;
    }

    public WebView getWebViewMain() {
        return wvMain;
    }

    /**
     * When the WebView exists, the URL loads immediately but also stays in the url field, so a
     * later initView on a new view loads it again after the home page or restored history.
     */
    public void goWebViewURL(String url) {

        this.url = url;

        if (wvMain != null) {
            wvMain.loadUrl(url);
        }
    }

    private void initView(View rootView, boolean isSaveState) {

        // The action bar is hidden because the web page provides its own header.
        ActionBar supportActionBar = activity.getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        pbLoad = rootView.findViewById(R.id.pb_load);

        wvMain = rootView.findViewById(R.id.wv_main);

        WebSettings webSettings = wvMain.getSettings();
        // Pages may open windows through script. Multiple windows are disabled here, and
        // onCreateWindow handles the popups that still come through.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        // Every load goes to the network, and DOM storage, web database and app cache are all off,
        // so pages keep no local storage between sessions.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setDomStorageEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setAppCacheEnabled(false);
        // Together with wide viewport, this lays out pages at their declared width and zooms out
        // to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("UTF-8");

        String userAgent = webSettings.getUserAgentString();

        // Appends app identity to the default agent, for example "<default>; app-name/<scheme>;
        // app-version/<versionName>; os/Android; os-version/<os>;", so the server can tell app
        // traffic from browser traffic.
        webSettings.setUserAgentString(userAgent
                                + "; app-name/" + getResources().getString(R.string.scheme_ebs_primary)
                                + "; app-version/" + Lib.getAppVersionName(IMGApplication.context)
                                + "; os/Android; os-version/" + Lib.getOSVersion() + ";");
        // Fixes the text zoom at 100%, so the system font-size setting does not rescale page text.
        webSettings.setTextZoom(100);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies and mixed-content mode only exist from Lollipop on, so
        // setCookieUsable is called only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setCookieUsable(webSettings, cookieManager, wvMain);
        }

        wvMain.setWebChromeClient(new WebViewCallback());
        wvMain.setWebViewClient(new WebViewUrlLoading());

        // Exposes JavaScriptInterface to page scripts under the name stored in the interface-name
        // resource.
        wvMain.addJavascriptInterface(new JavaScriptInterface(),
                getResources().getString(R.string.javascript_interface_name));     // 안드로이드 인터페이스명

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The progress bar stays visible until onProgressChanged reports a value over 99.
        setProgressVisibility(true);

        // With saved history, the back stack is restored and any pending URL is loaded on top of
        // it. Without history, home loads and a pending URL then loads straight after it, so the
        // second load replaces the first. Either way url is cleared so the URL is not opened
        // twice.
        Bundle bundle = activity.getWebViewState();
        if (bundle != null) {
            wvMain.restoreState(bundle);
            if (StringUtil.isNotBlank(url)) {
                wvMain.loadUrl(url);
                url = null;
            }
        } else {
            wvMain.loadUrl(getResources().getString(R.string.url_home));
            if (StringUtil.isNotBlank(url)) {
                wvMain.loadUrl(url);
                url = null;
            }
        }

        // Hands file downloads from the page to the system DownloadManager, which saves them under
        // the public Downloads folder.
        wvMain.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // The fragment may already be detached when the download starts; getContext is
                // then null and nothing is queued.
                if (getContext() == null) {
                    return;
                }

                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    // 리퀘스트 설정

                    request.setMimeType(mimetype);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("파일을 다운로드합니다.");


                    // 파일명이 없는 응답은 URL에서 파일명을 정한다
                    contentDisposition = contentDisposition != null && contentDisposition.contains("filename=")
                            ? contentDisposition.substring(contentDisposition.indexOf("filename="))
                            : URLUtil.guessFileName(url, contentDisposition, mimetype);
                    // Strips the header down to the bare name. For example, attachment;
                    // filename="a%20b.pdf" is first cut at filename=, then loses filename=,
                    // semicolons and quotes, and becomes a%20b.pdf.
                    contentDisposition = contentDisposition.replace("filename=", "");
                    contentDisposition = contentDisposition.replaceAll(";", "");
                    contentDisposition = contentDisposition.replaceAll("\"", "");

                    // 파일 확장자에 따른 안드로이드 다운로드 mimeType 처리
                    if (contentDisposition.endsWith("mp3")) {
                        // The suffix checks have no leading dot, so any name ending in these
                        // letters gets the matching MIME type. Other names keep the server's MIME
                        // type.
                        request.setMimeType("audio/mpeg");
                    } else if (contentDisposition.endsWith("pdf")) {
                        request.setMimeType("application/pdf");
                    } else if (contentDisposition.endsWith("png")) {
                        request.setMimeType("image/png");
                    } else if (contentDisposition.endsWith("jpg")) {
                        request.setMimeType("image/jpeg");
                    } else {
                        request.setMimeType(mimetype);
                    }

                    // Only the visible title is URL-decoded (a%20b.pdf becomes a b.pdf). The saved
                    // file keeps the undecoded name. An invalid escape throws and lands in the
                    // catch below.
                    String filename = URLDecoder.decode(contentDisposition, "UTF-8");
                    request.setTitle(filename);
                    request.allowScanningByMediaScanner();
                    request.setAllowedOverMetered(true);
                    request.setVisibleInDownloadsUi(true);
                    request.setAllowedOverRoaming(true);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saves under the public Downloads directory; without storage permission this
                    // or enqueue throws, and the catch below handles it.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, contentDisposition);

                    DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    // With no DownloadManager service, the download is dropped without any toast.
                    if (dm == null) {
                        return;
                    }
                    //다운로드 매니저에 리퀘스트 등록
                    dm.enqueue(request);

                    // 다운로드중 Toast 팝업 처리
                    Toast.makeText(getContext(), "파일을 다운로드합니다.", Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    // Permission Denied 상태 처리
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        // Both branches show the same toast and ask for the same permission with
                        // MY_PERMISSION_STORAGE. Failures while permission is already granted pass
                        // silently.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            //이전에 Permission Denied를 클릭하여 권한 획득에 실패한 상태에서 다시 한번 권한 획득 신청시 -> 팝업 없이 자동으로 Shouldshowrequest가 true가 된다. 이때 동의 구하는 동작 추가
                            Toast.makeText(getContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_STORAGE);
                        } else {
                            // 안드로이드 Accept Permission 처리
                            Toast.makeText(getContext(), "첨부파일 다운로드를 위해\n동의가 필요합니다.", Toast.LENGTH_LONG).show();
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_STORAGE);
                        }

                    }
                }
            }
        });

        // TalsaRa SAFER 핸들러 생성
        mHandler = new SaferHandler(this);
    }

    /**
     * Lets HTTPS pages load HTTP content and lets this WebView accept third-party cookies. Both
     * calls need Lollipop, which the caller checks.
     */
    private void setCookieUsable(WebSettings webSettings, CookieManager cookieManager, WebView view) {

        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        cookieManager.setAcceptThirdPartyCookies(view, true);
    }

    /**
     * Static hook that lets native code start the Facebook login on the shared fragment, using a
     * throwaway bridge object.
     */
    public static void requestFacebookLogin() {

        instance.new JavaScriptInterface().requestFacebookLogin();
    }

    /**
     * Static hook for native logout; the work itself is posted to the fragment's handler inside
     * the bridge method.
     */
    public static void requestFacebookLogout() {
        instance.new JavaScriptInterface().requestFacebookLogout();

    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * does not exist.
     */
    private int getStatusBarHeight() {
        int ret = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            ret = getResources().getDimensionPixelSize(resourceId);
        }

        return ret;
    }

    /**
     * Returns early when detached, so pbLoad and wvMain are never touched without a context.
     */
    private void setProgressVisibility(boolean isShow) {

        if (getContext() == null) {
            return;
        }
        if (isShow) {

            pbLoad.setVisibility(View.VISIBLE);
        } else {
            // Every time loading finishes, the push key is handed to the page's setApp function,
            // so a page loaded later also receives it.
            pbLoad.setVisibility(View.GONE);

            // 로딩 완료 후 앱 푸시키를 웹에 넘김
            wvMain.loadUrl("javascript:setApp('" + SettingsManager.getInstance(getContext()).getPushKey() + "')");
        }
    }

    /**
     * Receives the 0 to 99 values that onProgressChanged passes through while a page is loading.
     */
    private void setProgressValue(int percent) {
        pbLoad.setProgress(percent);
    }

    /**
     * Posts the call so that loadUrl runs on the handler's thread; bridge methods reach the
     * WebView through here. The null check covers a post that runs before the view exists.
     */
    private void callJavaScript(final String callString) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (wvMain != null) {
                    wvMain.loadUrl(callString);
                }
            }
        });
    }

    /**
     * Open파일 촬영을 위한..
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is JPEG_ plus a yyyyMMdd_HHmmss timestamp plus an underscore. createTempFile
        // adds unique digits and .jpg, so two shots in the same second still get distinct files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Uses the shared Pictures directory; if the file cannot be created there, createTempFile
        // throws IOException and imageChooser leaves out the camera option.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    /**
     * MainActivty의 WebView연동을 위한 Fragment Callback..
     */
    public void reqWebGetLogonUserSection(int section) {

        // Builds reqWebGetLogonUserSection('android', '<interface name>', '<section>'), passing
        // the section number as a quoted string.
        String s = "reqWebGetLogonUserSection('android', '"
                + getResources().getString(R.string.javascript_interface_name) + "', '" + section + "')";

        // Only pages whose URL contains this host fragment get the script. On any other page, the
        // activity's danchooPageMove is called with two empty strings.
        if ((wvMain.getUrl()).contains("primary.ebs.co.kr")) {

            stringByEvaluatingJavaScriptFromString(wvMain, s);
        } else {

            ((MainActivity) getActivity()).danchooPageMove("", "");
        }
    }

    // 브리지는 앱 홈과 같은 호스트의 페이지에만 응답한다 (onPageStarted에서 갱신)
    private volatile String pageHost;

    /**
     * Bridge gate. It is true only when the host recorded in onPageStarted equals the host of the
     * home URL resource, so a page on another domain gets no preference or identity answers.
     * pageHost is volatile because it is written on the UI thread and read on the bridge thread.
     */
    private boolean isAppPage() {
        return StringUtil.equals(pageHost, Uri.parse(IMGApplication.context.getString(R.string.url_home)).getHost());
    }

    /**
     * The trailing void(0) makes the javascript: URL evaluate to undefined; a javascript: URL
     * whose result is a string would replace the current document with that string.
     */
    public void stringByEvaluatingJavaScriptFromString(WebView wv, String s) {
        wv.loadUrl("javascript:" + s + ";void(0);");
    }


    /**
     * Methods callable from page script. They run on the WebView's binding thread, so any method
     * that touches the WebView posts to the handler first. Some methods check isAppPage, while the
     * toast, update, login and navigation calls do not.
     */
    public class JavaScriptInterface {

        /**
         * Logs every argument but forwards only sParam2 and sParam3 to the activity's
         * danchooPageMove. It always returns an empty string to the script.
         */
        @JavascriptInterface
        public String onWebCommand(String sCommand, String sParam1, String sParam2, String sParam3, int nParam1, int nParam2, int nParam3) {
            Log.d("Script", "sCommand : " + sCommand + ", sParam1 :" + sParam1 + ", sParam2 : " + sParam2 + ", sParam3 : " + sParam3 + ", nParam1 : , nParam1 : " + nParam1 + ", nParam2 : " + nParam2 + ", nParam3 : " + nParam3);

            ((MainActivity) getActivity()).danchooPageMove(sParam2, sParam3);

            return "";
        }

        @JavascriptInterface
        public void toastShort(String message) {

            // Uses the application context so the toast does not hold on to the activity.
            Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();

        }

        @JavascriptInterface
        public void toastLong(String message) {


            Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void requestFinish() {
            // Only a page on the home host may close the activity.
            if (!isAppPage()) {
                return;
            }

            getActivity().finish();
        }

        @JavascriptInterface
        public void requestUpdate() {

            if (getActivity() == null) {
                return;
            }
            // Opens the store page for this app: the store URL resource followed by the package
            // name.
            Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getActivity().getPackageName());
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }

        /**
         * 저장된 사용자 정의 키 삭제
         */
        @JavascriptInterface
        public void removeINI(String key) {

            // Returns silently when detached or when the current page is not on the home host.
            if (getContext() == null || !isAppPage()) {
                return;
            }

            PreferenceUtil.removeCustomKey(getContext(), key);
        }


        @JavascriptInterface
        public void setINI(String key, String value) {

            if (getContext() == null || !isAppPage()) {
                return;
            }

            // Stores a string under a custom key that the page chooses; getINI reads it back and
            // removeINI deletes it.
            PreferenceUtil.setCustomKeyString(getContext(), key, value);
        }


        @JavascriptInterface
        public void getINI(String key, String defaultValue, final String commandId) {

            if (getContext() == null || !isAppPage()) {
                return;
            }

            // If the key is missing, the page's own default comes back, so getINI("k", "d", "7")
            // with nothing stored results in onEBSAppValue('7', 'd').
            final String response = PreferenceUtil.getCustomKeyString(getContext(), key, defaultValue);

            // The reply is posted to the handler, and callJavaScript posts once more before
            // loadUrl runs. The page receives the value asynchronously, matched by commandId.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callJavaScript("javascript:onEBSAppValue('" + commandId + "', '" + response + "')");
                }
            });
        }


        @JavascriptInterface
        public void requestFacebookLogin() {

            // Opens the login URL resource in a custom tab with the app's colors. NO_HISTORY keeps
            // the tab off the back stack, and NEW_TASK with CLEAR_TOP starts it in its own task.
            Uri uri = Uri.parse(getString(R.string.url_facebook_login));
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            builder.setSecondaryToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.launchUrl(getContext(), uri);
        }


        /**
         * 웹에서 페이스북아이디를 요청하는 함수
         */
        @JavascriptInterface
        public void requestFacebookId() {
            // Only a page on the home host receives the Facebook user id.
            if (!isAppPage()) {
                return;
            }

            String userId;
            // Uses the user id from the SDK's current access token, or an empty string when nobody
            // is logged in; onFacebookLogin receives either.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                userId = accessToken.getUserId();
            } else {
                userId = "";
            }

            final String finalUserId = userId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callJavaScript("javascript:onFacebookLogin('" + finalUserId + "')");
                }
            });


        }

        /**
         * 웹에서 아이디와 자바스크립트 이름을 지정해서 페이스북아이디를 요청하는 함수
         */
        @JavascriptInterface
        public void requestFacebookId(final String funcName) {
            // Same reply as the overload without arguments, but sent to the page function named by
            // funcName. A blank name falls back to onFacebookLogin.
            if (!isAppPage()) {
                return;
            }

            String userId;
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                userId = accessToken.getUserId();
            } else {
                userId = "";
            }

            final String finalUserId = userId;
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (StringUtil.isNotBlank(funcName)) {
                        callJavaScript("javascript:" + funcName + "('" + finalUserId + "')");
                    } else {
                        callJavaScript("javascript:onFacebookLogin('" + finalUserId + "')");
                    }
                }
            });

        }


        /**
         * 웹에서 페이스북로그아웃 요청하는 함수
         */
        @JavascriptInterface
        public void requestFacebookLogout() {

            // Runs on the handler's thread: it logs out of the Facebook SDK and then shows a
            // toast.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    LoginManager manager = LoginManager.getInstance();
                    manager.logOut();

                    Lib.toaster(getContext(), "로그아웃되었습니다.");
                }
            });
        }

        /**
         * 자료실로 이동 js컨트롤
         * */
        @JavascriptInterface
        public void backLiteracy(final String sUrl) {

            // Bridge calls run off the UI thread, so the load is posted to the handler before it
            // touches the WebView.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    wvMain.loadUrl(sUrl);
                }
            });
        }

        /**
         * sns로그인 처리
         * */
        @JavascriptInterface
        public void snsLogon(final String sns, final String redirectUrl) {
            // 플랫폼별 소셜 로그인 설정
            if(sns.equals("facebook")) {
                // facebook 처리
                requestLogin(redirectUrl);

            } else if(sns.equals("google")) {
                // google 처리
                requestLogin(redirectUrl);
            }
        }

    }

    // 소셜 로그인 처리
    private void requestLogin(String redirectUrl){
        // Opens the redirect URL chosen by the page in a custom tab, with the same colors and
        // flags as requestFacebookLogin; the login then takes place outside this WebView.
        Uri uri = Uri.parse(redirectUrl);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        builder.setSecondaryToolbarColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        final CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        customTabsIntent.launchUrl(getContext(), uri);
    }

    //WebViewClient는 웹 페이지를 view에 보여주어야 하기 때문에 필요함
    public class WebViewUrlLoading extends WebViewClient {

        /**
         * Records the host as each page starts, before that page's scripts can call the bridge, so
         * isAppPage reflects the page that is now loading.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageHost = Uri.parse(url).getHost();
        }

        //url을 처리할 때마다 webView에서 호출된다.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Once detached, every navigation is blocked, because the branches below need the
            // activity to start intents.
            if (getActivity() == null) {
                return true;
            }

            // Any URL containing about:blank is swallowed without loading anything.
            if(StringUtil.contains(url, "about:blank")){
                return true;
            }

            if(StringUtil.contains(url, ".pdf")) {
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                pdfIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                pdfIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                startActivity(pdfIntent);
                return true;
            }

            if(StringUtil.contains(url, ".zip")) {

                Intent lectureIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                lectureIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                lectureIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                startActivity(lectureIntent);
                return true;
            }

            if (url != null) {

                // Messaging, dialer, mail, map and server download links are handed to other apps.
                // The WebView never loads them, and true is returned even when no app can handle
                // them.
                if (url.startsWith("sms:") || url.startsWith("tel:")
                        || url.startsWith("mailto:") || url.startsWith("geo:")
                        || url.contains("/common/download/")) {

                    // A bare "sms:" has no recipient, so the messaging app is opened by type
                    // instead of by URI.
                    if (url.trim().equals("sms:")) {

                        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                        smsIntent.setType("vnd.android-dir/mms-sms");
                        startActivity(smsIntent);

                        return true;
                    }

                    try {
                        Intent mainIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mainIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        mainIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                        startActivity(mainIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("http:") || url.startsWith("https:")) {

                    setProgressVisibility(true);

                    return false;
                }

                // Intent 스키마
                Intent intent = null;
                // Other schemes are parsed as intent URIs. Component and selector are cleared and
                // BROWSABLE is added, so the page cannot aim the intent at a specific internal
                // component.
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {

                    // 앱이 없으면 플레이스토어로 이동
                    if (intent.getPackage() != null) {
                        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + intent.getPackage());
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }


                // Every non-web scheme is consumed here, whether it launched, fell back to the
                // store page or failed to parse.
                return true;
            } else {
                return false;
            }
        }

        /**
         * Legacy error callback: the URL that failed to load is reopened in an external app. The
         * newer overload below only calls super.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);

            if (getActivity() == null || isDetached()) {
                return;
            }

            Intent lectureIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl));
            lectureIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            lectureIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
            startActivity(lectureIntent);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

        }
    }

    /**
     * Black full-screen backdrop for video. It consumes every touch, so touches never reach the
     * views beneath it.
     */
    private static class FullScreenHolder extends FrameLayout {
        public FullScreenHolder(Context context) {

            super(context);

            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

    //WebChromeClient는 js의 alert, confirm, prompt 등
    public class WebViewCallback extends WebChromeClient {

        /**
         * Holds the fullscreen custom view and its callback between onShowCustomView and
         * onHideCustomView; customView being non-null marks that fullscreen is active.
         */
        private FrameLayout fullscreenContainer;
        private View customView;
        private CustomViewCallback customViewCallback;
        private Activity activity = null;
        /**
         * Requested orientation saved when fullscreen starts and restored when it ends.
         */
        private int originalOrientation;
        private final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        /**
         * Popup requests get a detached WebView that is never shown. Its client sends the first
         * navigation to an intent through Intent.parseUri, which turns a plain http URL into an
         * ACTION_VIEW intent, so popups open in an external app. The Message is sent back so the
         * opener receives the new WebView.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            WebView newWebView = new WebView(getActivity());

            WebSettings webSettings = newWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {


                    Intent intent = null;

                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getActivity().getPackageName());
                        startActivity(intent);

                    } catch (ActivityNotFoundException e) {

                        // 앱이 없으면 플레이스토어로 이동
                        if (intent.getPackage() != null) {
                            Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + intent.getPackage());
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        }

                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    return true;


                }
            });

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;

        }

        /**
         * Over 99 means the load is done: the bar hides and the push key is sent. Under 20 the bar
         * is shown again for a new load. For example, 15 shows the bar at 15, 60 only moves it to
         * 60, and 100 hides it.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            if (newProgress > 99) {
                setProgressVisibility(false);
            } else {
                if (newProgress < 20) {
                    setProgressVisibility(true);
                }
                setProgressValue(newProgress);
            }
        }

        @Override
        public void onShowCustomView( View view, CustomViewCallback callback) {

            // A second video asking for fullscreen while one is already showing is refused at once
            // through its own callback.
            if (this.customView != null) {

                callback.onCustomViewHidden();
            } else {

                // The WebView is hidden while the video covers the window; onHideCustomView shows
                // it again.
                wvMain.setVisibility(View.GONE);

                activity = getActivity();
                // With no activity there is no window to cover, so the request is refused.
                if (activity == null) {
                    callback.onCustomViewHidden();
                    return;
                }

                originalOrientation = activity.getRequestedOrientation();
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();

                // The video is wrapped in the black holder, which is added to the window's decor
                // view so it covers everything, including the fragment's layout.
                this.fullscreenContainer = new FullScreenHolder(activity);

                this.fullscreenContainer.addView(view, this.COVER_SCREEN_PARAMS);
                decor.addView(this.fullscreenContainer, this.COVER_SCREEN_PARAMS);

                this.customView = view;
                // Sets the window's fullscreen flag, then applies the immersive system UI flags to
                // the video view.
                setFullscreen(true);
                this.customViewCallback = callback;

                activity.setRequestedOrientation(originalOrientation);

                setFullScreenMode(this.customView, true);

                super.onShowCustomView(view, callback);
            }
        }


        @Override
        public void onHideCustomView() {

            // Called even when no custom view is showing; returning here keeps the teardown from
            // running twice.
            if( customView == null){
                return;
            }

            activity = getActivity();
            if (activity == null) {
                return;
            }

            // Reverses onShowCustomView: the window flag is cleared, the WebView is shown again
            // and the holder is removed from the decor view.
            setFullscreen(false);
            wvMain.setVisibility(View.VISIBLE);
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            decor.removeView(this.fullscreenContainer);

            setFullScreenMode(customView, true);

            this.fullscreenContainer = null;
            this.customView = null;

            // Tells the WebView that the custom view is gone, after the references are cleared, so
            // a new fullscreen request is accepted.
            this.customViewCallback.onCustomViewHidden();

            activity.setRequestedOrientation(originalOrientation);
        }

        /**
         * Sets or clears only the FLAG_FULLSCREEN bit and keeps the other window flags. When
         * clearing, the custom view's system UI is also reset to visible.
         */
        private void setFullscreen(boolean enabled) {

            Window win = getActivity().getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (enabled) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
                if (this.customView != null) {
                    this.customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
            win.setAttributes(winParams);
        }

        /**
         * Builds the system UI flags. Fullscreen hides the navigation and status bars from Jelly
         * Bean on, and adds sticky immersive mode from KitKat on. Otherwise only the layout-stable
         * flags are set, and the bars stay visible.
         */
        @SuppressWarnings("SuspiciousNameCombination")
        private void setFullScreenMode(View decorView, boolean isFullScreen) {

            int uiOptions = 0;
            if (isFullScreen) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
            }else {
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }

            decorView.setSystemUiVisibility(uiOptions);

        }


        public void openFileChooser(ValueCallback<Uri> callback) {

            uploadMessage = callback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(TYPE_FILE);
            startActivityForResult(i, INPUT_FILE_REQUEST_CODE);
        }

        /**
         * Delegates with an empty capture value, so it ends in imageChooser.
         */
        public void openFileChooser(ValueCallback<Uri> callback, String acceptType) {
            openFileChooser(callback, acceptType, "");
        }

        /**
         * Stores the single-URI callback and opens the camera and file chooser without asking for
         * permissions.
         */
        public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
            Log.d(getClass().getName(), "openFileChooser : " + acceptType + "/" + capture);
            uploadMessage = callback;
            imageChooser();
        }

        /**
         * Answers any earlier pending callback with null before storing the new one, because the
         * WebView expects each callback to be answered once. The chooser opens only after storage
         * and camera permissions are granted. Returning true tells the WebView that the app has
         * taken over the request.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {

            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }

            filePathCallback = callback;
            // 안드로이드 이미지첨부 Accept Permission 처리
            if( getActivity() != null ) {
                TedPermission.with(getActivity())
                        .setPermissionListener(permissionlistener)
                        .setDeniedMessage(R.string.message_permission_denied)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                        .check();
            }

            return true;
        }

        /**
         * Permission result for onShowFileChooser: granting opens the chooser, and denial answers
         * the pending callback with null.
         */
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                imageChooser();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                // 페이지의 파일 입력이 다시 동작하도록 취소를 알린다
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        };

        /**
         * Offers a file picker with a camera option. The camera option is added only when an app
         * can capture images and the temp file was created; otherwise the chooser lists only file
         * sources. The result arrives in onActivityResult.
         */
        private void imageChooser() {

            if (getContext() == null) {
                return;
            }

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {

                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);

                } catch (IOException ex) {
                    Log.e(getClass().getName(), "Unable to create Image File", ex);
                }

                if (photoFile != null) {
                    // Saved so that getResultUri can return the photo, since the camera writes to
                    // EXTRA_OUTPUT and its result intent usually has no data.
                    cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileIntent.setType(TYPE_FILE);

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // The file picker is the chooser's main intent, and the camera intent is offered next
            // to it through EXTRA_INITIAL_INTENTS.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, fileIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "파일 선택");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        }
    }

    /**
     * TalsaRa SAFER handler
     */
    private static class SaferHandler extends Handler {
        /**
         * Weak reference, so a queued SAFER message does not keep the fragment alive.
         */
        WeakReference<MainWebFragment> mFragment;

        SaferHandler(MainWebFragment fragment) {
            mFragment = new WeakReference<MainWebFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            HashMap<String, Object> hm = null;

            MainWebFragment fragment = mFragment.get();

            Log.e("TAG", "msg.what : " + msg.what);
            if (msg.what == 1002) {
                Toast.makeText(fragment.getContext(), "Wi-Fi 보안 위험이 발생하였습니다. Wi-Fi 연결을 종료합니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1001) {
                Toast.makeText(fragment.getContext(), "허가되지 않은 Wi-Fi(SSID)에 연결되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1003) {
                Toast.makeText(fragment.getContext(), "Wi-Fi 보안 위험이 해제되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1011) {//1011
                Toast.makeText(fragment.getContext(), "USB 연결이 감지 되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1011) {
                Toast.makeText(fragment.getContext(), "USB 연결이 해제되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1021) {
                Toast.makeText(fragment.getContext(), "Mirroring 연결이 감지되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1031) {
                Toast.makeText(fragment.getContext(), "에뮬레이터에서는 사용이 불가능합니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1032) {
                Toast.makeText(fragment.getContext(), "루팅된 단말입니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1041) {//ScrCapture 방지 호출
                StringBuilder resultReason = new StringBuilder();

                // The code whose toast reports a capture app carries a map in msg.obj. Each entry
                // is appended to the toast as a "value : key" line.
                if (msg.obj instanceof HashMap) {
                    hm = (HashMap) msg.obj;
                }
                for (Object key : hm.keySet()) {
                    resultReason.append((String) hm.get(key) + " : " + key + "\r\n");

                }

                Toast.makeText(fragment.getContext(), "캡처App이 발견되었습니다." + resultReason.toString(), Toast.LENGTH_SHORT).show();

            } else if (msg.what == 1052) {//1052
                Toast.makeText(fragment.getContext(), "Bluetooth 보안 위험이 발생하였습니다. Bluetooth를 종료합니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1051) {//1051
                Toast.makeText(fragment.getContext(), "허가되지 않은 Bluetooth에 연결되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1052) {//1052
                Toast.makeText(fragment.getContext(), "Bluetooth 보안 위험이 해제되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1061) {
                Toast.makeText(fragment.getContext(), "화면 캡처 기능을 사용할 수 없습니다.",
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1062) {
                Toast.makeText(fragment.getContext(), "화면 캡처 방지 기능 실행이 실패하였습니다.",
                        Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1071) {
                Toast.makeText(fragment.getContext(), "CaptureSAFER가 실행 중입니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1073) {
                Toast.makeText(fragment.getContext(), "CaptureSAFER 미지원 단말입니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1074) {
                Toast.makeText(fragment.getContext(), "CaptureSAFER가 최신 버전이 아닙니다.",
                            Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1075) {
                Toast.makeText(fragment.getContext(), "화면 캡쳐 방지 모듈의 사용기간이 만료되었습니다."
                        , Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1077) {
                Toast.makeText(fragment.getContext(), "지원하지 않는 Application 입니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1043) {
                Toast.makeText(fragment.getContext(), "레코딩 App이 발견되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3001
                    || msg.what == 3002
                    || msg.what == 3003
                    || msg.what == 3004
                    || msg.what == 3005) {
                // Codes 3001 to 3005 share one message, and the code itself appears in brackets so
                // the cases can be told apart.
                Toast.makeText(fragment.getContext(), "환경 설정 파일을 확인해주시기 바랍니다 : [" + msg.what + "]",Toast.LENGTH_SHORT).show();
            } else {
                Log.d("Received Message", "message : " + msg.what);
            }
        }
    }
}
