/*
 * Shows a settings screen whose checkboxes and option rows take their first state from
 * ConfigurationManager or SettingsManager and write each change back as soon as the user toggles
 * or picks a value. Row taps open single-choice or text-entry dialogs keyed by a numeric dialog
 * ID, and the chosen value returns through one of the two onDialog overloads, which stores it and
 * refreshes the matching label. A burst of taps on the version row, counted inside a timed window
 * that a Handler clears, opens a code-entry dialog that switches admin mode and its options panel
 * on or off. Toggling push sends the device's registration data to a server with an asynchronous
 * HTTP call.
 */
package kr.obdafen.primary.player.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.HashMap;

import kr.obdafen.primary.player.AppInterface;
import kr.obdafen.primary.player.MainActivity;
import kr.obdafen.primary.player.R;
import kr.obdafen.primary.player.SettingsManager;
import kr.obdafen.primary.player.view.CustomDialog;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.network.CustomHTTPClient;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		AppInterface
		,SingleChoiceDialogListener
		,EditTextDialogListener
{
	/**
	 * Not compared with the typed text directly: it goes into Lib.getAdminCode together with the
	 * device's Android ID, and the typed text must equal that result.
	 */
	final static String ADMIN_CODE = "92984070";				// 관리자 코드

	/**
	 * Delay in milliseconds, counted from the tap that opens a try window, after which
	 * resetAdminModeHandler clears the tap count and the try flag.
	 */
	final static int RESET_TIME = 4000;
	/**
	 * The tap that opens a window is not counted, so the code dialog opens on the 8th tap within
	 * the window: taps 2 to 7 raise the count to 1..6 and show 6..1 remaining, and tap 8 makes it
	 * 7.
	 */
	final static int OK_ADMIN_MODE = 7;
	/**
	 * Message code that doAdminMode posts and resetAdminModeHandler checks for.
	 */
	final static int RESET_ADMIN_MODE = 0;

	View ivSend, viewVersion;
	/**
	 * ivHome belongs to the action bar layout, not to the fragment's own view.
	 */
	private View ivHome, viewDecoder, viewSkipTime, viewRotation, viewAdmin;
	private TextView tvDecoder, tvRotation, tvSkipTime;

	private CheckBox cbPush, cbUseCell, cbPlayEndAlert, cbDownloadNotification, cbExtSD;
	/**
	 * Bound only when admin mode is on as the view is created; otherwise they stay null and never
	 * match in onCheckedChanged.
	 */
	private CheckBox cbMiracastAllow, cbCaptureAllow, cbPlayRate4x, cbDRMAuthOK;

	private TextView tvUsableSize;

	TextView tvVersion, tvDeviceID;
	Toast toastAdminMode;
	int countAdminModeTryTouch;					// 관리자모드 접근 시도 Touch count
	boolean isAdminModeTry;						// 관리자모드접근 모드


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The action bar is set up before the content view is inflated and bound.
		initActionBar();
		View view = initView(inflater, container);
		return view;
	}

	@Override
	public void onClick(View view)
	{
		MainActivity activity = (MainActivity) getActivity();

		if( view == ivHome)
		{
			if( activity == null)
				return;

			Bundle bundle = new Bundle();
			// The home URL resource goes to MainActivity under the "web_url" key for the web
			// fragment.
			String homeUrl = getActivity().getResources().getString(R.string.url_home);
			bundle.putString("web_url", homeUrl);

			activity.switchFragment(MainActivity.FRAGMENT_WEB, bundle, true);
		}
		else
		if( view == viewDecoder)
			dialogDecoderSetting();
		else
		if( view == viewRotation)
			dialogRotationSetting();
		else
		if( view == viewSkipTime)
			dialogSkipSetting();
		else
		if( view == viewVersion)
			doAdminMode();
		else
		if( view == ivSend)
			sendSMS();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Each box is matched by reference; initView attaches this listener only after setting
		// each box's stored value, so the first state is never written back here.
		if( buttonView == cbPush)
		{
			SettingsManager.getInstance(getContext()).setUsePush(isChecked);
			// Runs after the new push flag is stored, and registrationKey reads
			// cbPush.isChecked(), which already shows the new state.
			registrationKey();
		}
		else
		if ( buttonView == cbUseCell)
			ConfigurationManager.setAllowDataNetwork(getContext(), isChecked);
		else
		if ( buttonView == cbPlayEndAlert)
			ConfigurationManager.setPlayEndAlert(getContext(), isChecked);
		else
		if ( buttonView == cbDownloadNotification)
			ConfigurationManager.setUseDownloadNotification(getContext(), isChecked);
		else
		if (buttonView == cbExtSD)
		{
			// The storage location cannot change while DownloadService4 reports an active
			// download.
			if (DownloadService4.getActiveDownload() != null)
			{
				// 다운로드 중에는 저장소 변경 불가
				dialogDownloadStatus();
				// Puts the box back to its state before the tap, so the view keeps matching the
				// storage setting, which was not changed.
				cbExtSD.setChecked(!isChecked);
			}
			else
			{
				// setUseExtSDCard reports whether the switch worked; only then is the choice
				// stored, the file manager set up again and the size line updated.
				if (ContentFileManager.getInstance(getActivity()).setUseExtSDCard(isChecked))
				{
					ConfigurationManager.setUseExtSDCard(getContext(), isChecked);
					ContentFileManager.getInstance(getActivity()).initialize();
					setStorageSize();
				}
				else
				{
					// On failure false is stored whatever was asked for, so a request for external
					// storage falls back to internal.
					ConfigurationManager.setUseExtSDCard(getContext(), false);
					if (getActivity() != null) Lib.toaster(getActivity(), R.string.message_no_ext_storage);
					cbExtSD.setChecked(false);
				}
			}
		}
		else
		if ( buttonView == cbMiracastAllow)
			ConfigurationManager.setAllowMiracast(getContext(), isChecked);
		else
		if ( buttonView == cbCaptureAllow)
			ConfigurationManager.setAllowCapture(getContext(), isChecked);
		else
		if ( buttonView == cbPlayRate4x)
			ConfigurationManager.setAllowRate4x(getContext(), isChecked);
		else
		if ( buttonView == cbDRMAuthOK)
			ConfigurationManager.setAllowNonDRMAuth(getContext(), isChecked);
	}

	@Override
	public void onDialog(int dialogID, int value)
	{
		// Single-choice IDs are 0 for decoder and 2 for rotation; the text dialogs use 1 and 2 in
		// the String overload, so the same ID 2 means different things in each overload.
		switch (dialogID)
		{
			case 0:		// 디코더 설정
			{
				ConfigurationManager.setDecoderMode(getContext(), value);
				// The picked index is used directly as a position in decoderModeName.
				tvDecoder.setText(IMGApplication.decoderModeName[value]);
				break;
			}

			case 2:		// 화면 회전 설정
			{
				ConfigurationManager.setRotation(getContext(), value);
				tvRotation.setText(getResources().getStringArray(R.array.rotation_option)[value]);
				break;
			}
		}
	}

	@Override
	public void onDialog(int dialogID, String value)
	{
		switch (dialogID)
		{
			case 1:		// 관리자 코드 입력
			{
				// Only the code from Lib.getAdminCode, built from this device's Android ID, is
				// accepted. A matching code toggles admin mode; a wrong code does nothing.
				if (getActivity() != null && StringUtil.equals(Lib.getAdminCode(Lib.getAndroidID(getActivity()), ADMIN_CODE)
						, value))
				{
					// Each accepted code flips the stored admin flag, so entering it again turns
					// admin mode off.
					if( ConfigurationManager.getIsAdmin(getActivity()))
					{
						ConfigurationManager.setIsAdmin(getContext(), false);
						Lib.toaster(getActivity(), R.string.message_un_administrator);
						// Only visibility changes here; the admin checkboxes get their stored
						// state and listeners in initView, when the view is created.
						viewAdmin.setVisibility(View.GONE);
					}
					else
					{
						ConfigurationManager.setIsAdmin(getContext(), true);
						Lib.toaster(getActivity(), R.string.message_change_administrator);
						viewAdmin.setVisibility(View.VISIBLE);
					}
				}

				break;
			}

			case 2:		// 빨리감기 시간 입력
			{
				// Text that does not parse as an integer, including empty text or text with
				// spaces, shows a toast and stores nothing.
				int seekTime = 0;
				try
				{
					seekTime = Integer.parseInt(value);
				}
				catch (NumberFormatException e)
				{
					Lib.toaster(getContext(), R.string.value_actually);
					break;
				}

				// Accepted range is 5 to 60 seconds inclusive: "4" and "61" are rejected with a
				// toast, "60" is stored.
				if ( seekTime < 5)
					Lib.toaster(getContext(), R.string.value_5sec_over);
				else
				if ( seekTime > 60)
					Lib.toaster(getContext(), R.string.value_60sec_under);
				else
				{
					ConfigurationManager.setFastSeekTime(getContext(), seekTime);

					if ( tvSkipTime != null)
						tvSkipTime.setText(value + getResources().getString(R.string.seconds));
				}

				break;
			}
		}
	}

	private void initActionBar()
    {
		// Assumes the host is an AppCompatActivity with a support action bar.
		ActionBar actionbar = ((AppCompatActivity)getActivity()).getSupportActionBar();

		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_layout_homeonly, null);
		ivHome = layout.findViewById(R.id.iv_home);
		ivHome.setOnClickListener(this);

		actionbar.setCustomView(layout);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.show();
    }

	private View initView(LayoutInflater inflater, ViewGroup container)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		cbPush 				= (CheckBox) 	view.findViewById(R.id.cb_push);
		cbUseCell 			= (CheckBox) 	view.findViewById(R.id.cb_use_data);
		viewDecoder			= 				view.findViewById(R.id.layout_decoder);
		viewSkipTime 		= 				view.findViewById(R.id.layout_skip_time);
		viewRotation		= 				view.findViewById(R.id.layout_rotation);
		tvDecoder 			= (TextView) 	view.findViewById(R.id.tv_decoder_option);
		tvSkipTime 			= (TextView) 	view.findViewById(R.id.tv_skip_time);
		tvRotation			= (TextView) 	view.findViewById(R.id.tv_rotation);
		cbPlayEndAlert 		= (CheckBox) 	view.findViewById(R.id.cb_play_end_alert);
		cbDownloadNotification	= (CheckBox) 	view.findViewById(R.id.cb_download_notification);
		tvUsableSize 		= (TextView) 	view.findViewById(R.id.tv_avail_size);
		cbExtSD 			= (CheckBox)	view.findViewById(R.id.cb_use_extSD);

		// Each box gets its stored value before its listener, which keeps setup from firing
		// onCheckedChanged.
		cbPush.setChecked(SettingsManager.getInstance(getContext()).getUsePush());
		cbPush.setOnCheckedChangeListener(this);

		cbUseCell.setChecked(ConfigurationManager.getAllowDataNetwork(getContext()));
		cbUseCell.setOnCheckedChangeListener(this);

		viewDecoder.setOnClickListener(this);
		// The stored decoder mode is used as an index into decoderModeName, so it must stay within
		// that array.
		tvDecoder.setText(IMGApplication.decoderModeName[ConfigurationManager.getDecoderMode(getContext())]);

		viewSkipTime.setOnClickListener(this);
		tvSkipTime.setText(ConfigurationManager.getFastSeekTime(getContext()) + getResources().getString(R.string.seconds));

		viewRotation.setOnClickListener(this);
		// The stored rotation is likewise an index into the rotation_option array.
		tvRotation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getContext())]);

		cbPlayEndAlert.setChecked(ConfigurationManager.getPlayEndAlert(getContext()));
		cbPlayEndAlert.setOnCheckedChangeListener(this);
		cbDownloadNotification.setChecked(ConfigurationManager.getUseDownloadNotification(getContext()));
		cbDownloadNotification.setOnCheckedChangeListener(this);

		cbExtSD.setChecked(ConfigurationManager.getUseExtSDCard(getContext()));
		cbExtSD.setOnCheckedChangeListener(this);

		// 저장소 용량 설정
		setStorageSize();

		// The admin panel is shown and its boxes are bound only if the stored admin flag was
		// already set when the view was built.
		viewAdmin 			= view.findViewById(R.id.layout_admin);
		if (ConfigurationManager.getIsAdmin(getContext()))
		{
			// 관리자 모드
			viewAdmin.setVisibility(View.VISIBLE);

			cbMiracastAllow = view.findViewById(R.id.cb_miracast_allow);
			cbMiracastAllow.setChecked(ConfigurationManager.getAllowMiracast(getContext()));
			cbMiracastAllow.setOnCheckedChangeListener(this);

			cbCaptureAllow 	= view.findViewById(R.id.cb_capture_allow);
			cbCaptureAllow.setChecked(ConfigurationManager.getAllowCapture(getContext()));
			cbCaptureAllow.setOnCheckedChangeListener(this);

			cbPlayRate4x 	= view.findViewById(R.id.cb_play_rate_4x);
			cbPlayRate4x.setChecked(ConfigurationManager.getAllowRate4x(getContext()));
			cbPlayRate4x.setOnCheckedChangeListener(this);

			cbDRMAuthOK = view.findViewById(R.id.cb_drm_auth_ok);
			cbDRMAuthOK.setChecked(ConfigurationManager.getAllowNonDRMAuth(getContext()));
			cbDRMAuthOK.setOnCheckedChangeListener(this);
		}

		// Version and device ID labels are filled in only while the fragment has a context.
		if (getContext() != null)
		{
			tvVersion = view.findViewById(R.id.tv_version);
			tvVersion.setText(getString(R.string.app_name) + " " + Lib.getAppVersionName(getContext()));

			tvDeviceID = view.findViewById(R.id.tv_device_id);
			tvDeviceID.setText("device-id: " + Lib.getAndroidID(getContext()));
		}

		viewVersion  = view.findViewById(R.id.layout_version);
		viewVersion.setOnClickListener(this);

		ivSend = view.findViewById(R.id.iv_send);
		ivSend.setOnClickListener(this);

		return view;
	}

	private void doAdminMode()
	{
		// The first tap only arms a window; later taps inside it are counted.
		if (isAdminModeTry)
			counting();
		else
		{
			isAdminModeTry = true;
			// The reset is timed from the arming tap, not from the latest tap, so all counted taps
			// must fall within 4 seconds of it.
			resetAdminModeHandler.sendEmptyMessageDelayed(RESET_ADMIN_MODE, RESET_TIME);
		}
	}

	private void counting()
	{
		// The count keeps rising after reaching the limit, so each further tap in the same window
		// opens the code dialog again.
		countAdminModeTryTouch++;

		if (countAdminModeTryTouch < OK_ADMIN_MODE)
		{
			// Accumulation
			if (toastAdminMode != null)
			{
				// The previous toast is cancelled so the remaining count updates at once instead
				// of toasts queueing.
				toastAdminMode.cancel();
				toastAdminMode = null;
			}

			// Remaining taps are the limit minus the count, for example count 3 shows 4.
			toastAdminMode = Toast.makeText(getActivity(),
											getResources().getString(R.string.message_admin_count_0)
											+ (OK_ADMIN_MODE - countAdminModeTryTouch)
											+ getResources().getString(R.string.message_admin_count_1)
											, Toast.LENGTH_SHORT);
			toastAdminMode.show();
		}
		else
		{
			// 인증코드를 묻는다
			if (toastAdminMode != null)
			{
				toastAdminMode.cancel();
				toastAdminMode = null;
			}

			// Dialog ID 1 sends the typed code back to the String onDialog overload, case 1.
			EditTextDialog.getInstance(1, this)
					.show(getFragmentManager(), "EDIT_TEXT_DIALOG");
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment.
	 */
	private Handler resetAdminModeHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == RESET_ADMIN_MODE)
			{
				// Clearing both fields makes the next version-row tap open a new window.
				isAdminModeTry = false;
				countAdminModeTryTouch = 0;
			}
		}
	};

	/**
	 * Opens an SMS composer with no recipient, its body filled with this device's Android ID.
	 */
	void sendSMS()
	{
		if (getContext() == null)
			return;

		try
		{
			String requestDeviceID = Lib.getAndroidID(getContext());
			Uri uri = Uri.parse("sms:");
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", requestDeviceID);
			startActivity(intent);
		}
		catch (Exception e)
		{
			// Any failure, such as no app handling the sms: intent, is only printed and leaves the
			// screen unchanged.
			e.printStackTrace();
		}
	}

	private void setStorageSize()
	{
		// The storage name follows the stored flag, which is read again here on each call, so
		// callers refresh it after changing that flag.
		String strStorage = ConfigurationManager.getUseExtSDCard(getContext()) ?
							getString(R.string.settings_external_storage) : getString(R.string.settings_internal_storage);

		if (tvUsableSize != null)
		{
			// Byte counts are divided by 1024^3 to give GB: for example 34359738368 usable bytes
			// become 32 before Lib.formatFloat formats them.
			tvUsableSize.setText(
					String.format("%s %s GB " + getString(R.string.settings_usable) + " / " + getString(R.string.settings_total) + " %s GB",
							strStorage,
							Lib.formatFloat(
									ContentFileManager.getInstance(getActivity()).getCurrentUsableSpace() / (float) (1024 * 1024 * 1024)), // Usable
							Lib.formatFloat(
									ContentFileManager.getInstance(getActivity()).getCurrentTotalSpace() / (float) (1024 * 1024 * 1024)))   // Total
			);
		}
	}

	// Dialog
	private void dialogDecoderSetting()
	{
		// Both the activity and the fragment manager must exist for the dialog to be shown.
		if (getActivity() == null || getFragmentManager() == null)
			return;

		SingleChoiceDialog
				.getInstance(0, ConfigurationManager.getDecoderMode(getContext()), this)
				.show(getFragmentManager(), "SINGLE_CHOICE_DIALOG");
	}

	private void dialogRotationSetting()
	{
		if (getActivity() == null || getFragmentManager() == null)
			return;

		// The stored rotation is passed in as the preselected choice.
		SingleChoiceDialog
				.getInstance(2, ConfigurationManager.getRotation(getContext()), this)
				.show(getFragmentManager(), "SINGLE_CHOICE_DIALOG");

	}

	private void dialogSkipSetting()
	{
		if (getActivity() == null)
			return;

		// Dialog ID 2 brings the typed seconds back to the String onDialog overload, case 2.
		EditTextDialog
					.getInstance(2, this)
					.show(getFragmentManager(), "EDIT_TEXT_DIALOG");
	}

	private void dialogDownloadStatus()
	{
		if (getActivity() == null)
			return;

		// Only tells the user the storage cannot change now; the caller reverts the checkbox
		// itself.
		CustomDialog
				.getInstance(38, 0, getString(R.string.message_unable_change_storage), null)
				.show(getActivity().getSupportFragmentManager(), "download-dialog");
	}

	private void registrationKey()
	{
		if (getActivity() == null)
			return;
		
		String packageName = getActivity().getPackageName();
		String versionName = "";

		try
		{
			// If the package lookup fails, versionName stays empty and is still sent.
			versionName = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Nothing
		}

		// User ID and push key come from SettingsManager as they are and go straight into the
		// request.
		String userID = SettingsManager.getInstance(getContext()).getUserID();
		String pushID = SettingsManager.getInstance(getContext()).getPushKey();

		HashMap<String, String> postData = new HashMap<>();

		postData.put("userId", userID);
		postData.put("pushId", pushID);
		postData.put("deviceId", Lib.getAndroidID(getContext()));
		postData.put("deviceModel", android.os.Build.MODEL);
		postData.put("deviceAppver", versionName);
		postData.put("deviceOs", "android");

		// "use" is "1" or "0" from the checkbox, falling back to "0" if the checkbox is not bound.
		if (cbPush != null)
			postData.put("use", cbPush.isChecked() ? "1" : "0");
		else
			postData.put("use", "0");

		CustomHTTPClient client = new CustomHTTPClient();
		// The request runs asynchronously, and its result is only logged; nothing on screen or in
		// settings depends on it.
		client.getAsync(getResources().getString(R.string.url_key_registration)
				, null
				, postData
				, new Callback()
				{
					@Override
					public void onFailure(Call call, IOException e)
					{
						// The callback runs on a background thread, so a failure is only printed
						// here.
						e.printStackTrace();
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException
					{
						if (response.isSuccessful())
							Lib.log(response.body().string());
						else
							Lib.log(response.message());
						// Closing the response releases its connection; the body has already been
						// read to a string in the success case.
						response.close();
					}
				});
	}
}
