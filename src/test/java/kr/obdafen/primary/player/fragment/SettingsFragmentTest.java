/*
 * Robolectric tests of the settings screen, which setUp reaches by moving MainActivity to
 * PAGE_SETTINGS. Tests work the screen through its views: view finds them in whichever fragment
 * fills layout_container, dialog idles briefly and takes the newest dialog, enter types into that
 * dialog's first EditText and presses OK, and choose clicks a list item. Results are read back
 * from ConfigurationManager, SettingsManager, toasts, started intents and requests on the mock
 * server. setUp also sets the device id, so tests can compare against Lib.getAndroidID.
 */
package kr.obdafen.primary.player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.obdafen.primary.player.AppTestCase;
import kr.obdafen.primary.player.MainActivity;
import kr.obdafen.primary.player.R;
import kr.obdafen.primary.player.SettingsManager;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class SettingsFragmentTest extends AppTestCase {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The device's id.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        activity = controller.get();
        // The 100 ms idle lets the fragment switch and its view setup finish before any test looks
        // up a view.
        activity.danchooPageMove(MainActivity.PAGE_SETTINGS, "");
        idle(100);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T view(int id) {
        // Asks the fragment manager on each call, so the lookup follows the fragment currently
        // shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_container).getView().findViewById(id);
    }

    private AlertDialog dialog() {
        // Idles 10 ms so that a dialog opened by the last click is shown before it is fetched.
        idle(10);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search of the view tree for the first EditText, returning null when there is
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void enter(String text) {
        AlertDialog dialog = dialog();
        // The decor view holds the whole dialog, including any custom input layout.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    private void choose(int index) {
        AlertDialog dialog = dialog();
        // performItemClick needs a row view, which is built from the adapter at the index; the
        // index serves as both position and id.
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(index, null, dialog.getListView()), index, index);
        idle(10);
    }

    @Test
    public void switchesAreStoredAndPushIsRegisteredAgain() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        CheckBox push = view(R.id.cb_push);
        // Push starts on, so the click turns it off.
        assertTrue(push.isChecked());
        push.performClick();
        assertFalse(SettingsManager.getInstance(app).getUsePush());
        // Turning push off sends a new registration to the server, with the use parameter set to
        // 0.
        RecordedRequest registration = server.takeRequest();
        assertEquals("/push/registration", registration.getRequestUrl().encodedPath());
        assertEquals("0", registration.getRequestUrl().queryParameter("use"));

        ((CheckBox) view(R.id.cb_use_data)).performClick();
        // Mobile data starts off here, so one click allows it.
        assertTrue(ConfigurationManager.getAllowDataNetwork(app));
        CheckBox endAlert = view(R.id.cb_play_end_alert);
        // The end-of-play alert starts on.
        assertTrue(endAlert.isChecked());
        endAlert.performClick();
        assertFalse(ConfigurationManager.getPlayEndAlert(app));
        ((CheckBox) view(R.id.cb_download_notification)).performClick();
        // One click turns download notifications off.
        assertFalse(ConfigurationManager.getUseDownloadNotification(app));
    }

    @Test
    public void decoderRotationAndSeekTimeAreChosen() {
        view(R.id.layout_decoder).performClick();
        choose(0);
        // Item 0 is decoder mode 0, whose label is MediaPlayer.
        assertEquals(0, ConfigurationManager.getDecoderMode(app));
        assertEquals("MediaPlayer", ((TextView) view(R.id.tv_decoder_option)).getText().toString());

        view(R.id.layout_rotation).performClick();
        choose(1);
        assertEquals(1, ConfigurationManager.getRotation(app));
        // The label is read from the rotation_option array at the same index.
        assertEquals(app.getResources().getStringArray(R.array.rotation_option)[1], ((TextView) view(R.id.tv_rotation)).getText().toString());

        view(R.id.layout_skip_time).performClick();
        enter("30");
        assertEquals(30, ConfigurationManager.getFastSeekTime(app));
        // The value is shown with the seconds suffix appended.
        assertEquals("30" + app.getString(R.string.seconds), ((TextView) view(R.id.tv_skip_time)).getText().toString());
    }

    @Test
    public void seekTimeOutsideFiveToSixtyIsRefused() {
        // Each pair holds an input and the name of the string resource its refusal toast shows:
        // below 5, above 60, and not a number.
        String[][] refused = {{"4", "value_5sec_over"}, {"61", "value_60sec_under"}, {"열", "value_actually"}};
        for (String[] input : refused) {
            view(R.id.layout_skip_time).performClick();
            enter(input[0]);
            // The resource is looked up by name, so the pairs can list names instead of ids.
            assertEquals(app.getString(app.getResources().getIdentifier(input[1], "string", app.getPackageName())), ShadowToast.getTextOfLatestToast());
            // A refused value leaves the earlier 10 in place.
            assertEquals(10, ConfigurationManager.getFastSeekTime(app));
        }
        view(R.id.layout_skip_time).performClick();
        enter("5");
        // 5 itself is accepted, so the lower bound is inclusive.
        assertEquals(5, ConfigurationManager.getFastSeekTime(app));
    }

    @Test
    public void storageSwitchIsRefusedWhileDownloadingAndWithoutExternalStorage() throws Exception {
        CheckBox extSD = view(R.id.cb_use_extSD);
        String size = ((TextView) view(R.id.tv_avail_size)).getText().toString();
        // The text starts with the internal-storage label and contains the total label; the size
        // string is used as the failure message.
        assertTrue(size, size.startsWith(app.getString(R.string.settings_internal_storage)) && size.contains(app.getString(R.string.settings_total)));

        // No external storage exists in this environment, so the switch stays off and a toast
        // explains why.
        extSD.performClick();
        assertFalse(extSD.isChecked());
        assertFalse(ConfigurationManager.getUseExtSDCard(app));
        assertEquals(app.getString(R.string.message_no_ext_storage), ShadowToast.getTextOfLatestToast());

        // A running download: the storage can't change.
        DownloadService4 service = Robolectric.buildService(DownloadService4.class).create().get();
        // Wraps the service's own binder as IDownloadService, as a bound client would.
        IDownloadService binder = IDownloadService.Stub.asInterface(service.onBind(null));
        // Marking any download as active is enough here; its data are empty and the second
        // argument is null.
        binder.setActiveDownload(new ActiveDownload(new ZoneDownloadReqData(), null));
        extSD.performClick();
        assertFalse(extSD.isChecked());
        // This time the refusal comes as a dialog, not a toast.
        assertEquals(app.getString(R.string.message_unable_change_storage),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void versionDeviceIdAndSendingTheId() {
        String deviceId = Lib.getAndroidID(app);
        // The version text is the app name followed by 1.0.
        assertEquals(app.getString(R.string.app_name) + " 1.0", ((TextView) view(R.id.tv_version)).getText().toString());
        assertTrue(((TextView) view(R.id.tv_device_id)).getText().toString().endsWith(deviceId));
        view(R.id.iv_send).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS body is the bare device id.
        assertEquals(deviceId, sms.getStringExtra("sms_body"));
    }

    private void tapVersion(int times) {
        // Each tap is followed by 100 ms of idle time, so seven taps span about 700 ms of
        // main-looper time.
        for (int i = 0; i < times; i++) {
            view(R.id.layout_version).performClick();
            idle(100);
        }
    }

    @Test
    public void tapsWithinTheWindowAskForTheAdminCode() {
        tapVersion(7);
        // Seven taps bring a toast whose text contains 1.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1"));
        idle(4000);
        // The window has passed: counting starts again.
        tapVersion(7);
        // Seven taps in a fresh window show no dialog yet; the eighth tap below opens the code
        // prompt.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        tapVersion(1);
        enter("00000000");
        // A wrong code leaves admin mode off and the admin section hidden.
        assertFalse(ConfigurationManager.getIsAdmin(app));
        assertEquals(View.GONE, view(R.id.layout_admin).getVisibility());

        idle(4000);
        tapVersion(8);
        // The accepted code is derived from this device's id and ADMIN_CODE by Lib.getAdminCode.
        enter(Lib.getAdminCode(Lib.getAndroidID(app), SettingsFragment.ADMIN_CODE));
        assertTrue(ConfigurationManager.getIsAdmin(app));
        assertEquals(View.VISIBLE, view(R.id.layout_admin).getVisibility());

        // The bare code is not this device's code.
        idle(4000);
        tapVersion(8);
        enter(SettingsFragment.ADMIN_CODE);
        // Admin mode is unchanged after the bare code.
        assertTrue(ConfigurationManager.getIsAdmin(app));

        idle(4000);
        tapVersion(8);
        enter(Lib.getAdminCode(Lib.getAndroidID(app), SettingsFragment.ADMIN_CODE));
        // Entering the device code while already in admin mode turns admin mode off and shows
        // message_un_administrator.
        assertFalse(ConfigurationManager.getIsAdmin(app));
        assertEquals(app.getString(R.string.message_un_administrator), ShadowToast.getTextOfLatestToast());
    }
}
