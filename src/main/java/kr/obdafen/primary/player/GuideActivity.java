/*
 * Shows a two-slide intro: the first asks for permission to write external storage, the second
 * lets the user opt in to push alerts. The same storage permission is also requested in onCreate
 * through TedPermission, whose listener ignores the outcome. When the intro library requests its
 * result through onSendActivityResult, startIntroActivity registers the push token with the
 * server, marks the guide as seen and opens IntroActivity. A fully granted result for
 * MY_PERMISSIONS_REQUEST leads on to the system screen for drawing over other apps if that is not
 * yet allowed.
 */
package kr.obdafen.primary.player;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class GuideActivity extends com.heinrichreimersoftware.materialintro.app.IntroActivity implements AppInterface {

    /**
     * onRequestPermissionsResult handles only results carrying this request code.
     */
    static final int MY_PERMISSIONS_REQUEST = 1;
    /**
     * Request code for the overlay settings screen; onActivityResult passes every result to the
     * superclass without checking this code.
     */
    static final int REQ_CODE_OVERLAY_PERMISSION = 9999;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    public Intent onSendActivityResult(int requestCode) {

        // Runs for every requestCode, before the superclass builds the result intent.
        startIntroActivity();

        return super.onSendActivityResult(requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both listener callbacks are empty, so granting or denying here changes nothing in this
        // activity.
        TedPermission.with(getApplicationContext())
                .setDeniedMessage(R.string.message_permission_denied)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {

                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {

                    }
                }).check();

        setButtonBackFunction(BUTTON_BACK_FUNCTION_BACK);

        addSlide(new SimpleSlide.Builder()
                .title(R.string.request_permission_title)
                .description(R.string.request_permission_contents)
                .buttonCtaLabel("권한 허용")
                .image(R.drawable.img_switch_s)
                .background(R.color.light_green_300)
                .backgroundDark(R.color.light_green_400)
                .scrollable(true)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(R.string.request_push_alarm_title)
                .description(R.string.request_push_alarm_contents)
                .image(R.drawable.img_compass_s)
                .background(R.color.white)
                .backgroundDark(R.color.white)
                .buttonCtaLabel(R.string.agree)
                .buttonCtaClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Agreeing only turns the push setting on locally; the server learns of it
                        // when registrationKey sends use as "1".
                        Lib.toaster(getApplicationContext(), getString(R.string.request_push_alarm_agree));
                        SettingsManager.getInstance(getApplicationContext()).setUsePush(true);
                    }
                })
                .scrollable(true)
                .build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Starts as true, so an empty result array, as after a cancelled request, would pass the
        // loop; the length check below rules that case out.
        boolean checkResult = true;

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        checkResult = false;
                        break;
                    }
                }

                // Only a non-empty, fully granted result moves on to the overlay check.
                if (grantResults.length > 0 && checkResult) {
                    // 외부 어플 위에 그리기 권한.
                    if (!checkOverlayPermission()) {
                        showOverlayPermissionWindow();
                    }
                }
            }
        }
    }

    /**
     * Below API 23 (M), drawing over other apps needs no runtime grant, so true is returned; from
     * M, Settings.canDrawOverlays reports the current state.
     */
    public boolean checkOverlayPermission() {
        // api 23 미만은 별도 권한 없이 허용
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(getApplicationContext());
    }

    public void showOverlayPermissionWindow() {
        // The "package:" URI opens this app's entry in the overlay settings rather than the full
        // list.
        Intent drawIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(drawIntent, REQ_CODE_OVERLAY_PERMISSION);
    }

    private void startIntroActivity() {

        // Registration finishes asynchronously; the flag and the IntroActivity launch below do not
        // wait for it.
        registrationKey();

        // 안내를 보았으니 다음 시작부터는 바로 메인으로 간다.
        SettingsManager.getInstance(getApplicationContext()).setAgreePermission(true);

        Intent introIntent = new Intent(this, IntroActivity.class);
        startActivity(introIntent);
    }

    private void registrationKey() {

        // Passing the activity ties the listener to its lifecycle, so it is removed if the
        // activity stops before the token arrives.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        // A blank token ends registration with nothing sent and nothing saved.
                        if (StringUtil.isBlank(newToken)) return;

                        String appVer = "";
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            appVer = pInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                        }

                        HashMap<String, String> mapArgs = new HashMap<>();

                        mapArgs.put(KEY_USER_ID, SettingsManager.getInstance(getApplicationContext()).getUserID());
                        mapArgs.put(KEY_PUSH_ID, newToken);
                        mapArgs.put(KEY_DEVICE_ID, Lib.getAndroidID(getApplicationContext()));
                        mapArgs.put(KEY_DEVICE_MODEL, Build.MODEL);
                        mapArgs.put(KEY_DEVICE_APP_VER, appVer);
                        mapArgs.put(KEY_DEVICE_OS, "android");
                        // The push setting is read when the token arrives, so an agree tap made
                        // earlier is reported as "1".
                        mapArgs.put(KEY_USE, SettingsManager.getInstance(getApplicationContext()).getUsePush() ? "1" : "0");

                        CustomHTTPClient customHTTPClient = new CustomHTTPClient();
                        customHTTPClient.getAsync(getResources().getString(R.string.url_key_registration), null, mapArgs, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()) {
                                    // body().string() consumes the body, so it is read only once
                                    // and only on success.
                                    Lib.log(response.body().string());
                                } else {
                                    Lib.log(response.message());
                                }

                                // 키 등록 여부 저장 (서버가 받아들인 경우에만 등록됨).
                                SettingsManager.getInstance(getApplicationContext()).setKeyRegistration(response.isSuccessful());
                                // Closing releases the response on both the success and failure
                                // paths; the token saved next is the one sent in this request.
                                response.close();

                                // 키값 저장.
                                SettingsManager.getInstance(getApplicationContext()).setPushKey(newToken);
                            }
                        });

                    }
                });

    }
}
