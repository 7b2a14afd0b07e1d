package kr.obdafen.primary.player.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import kr.obdafen.primary.player.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;

/**
 * Retained dialog that shows a non-cancelable spinner with the waiting message. Show it under
 * DIALOG_TAG so the same tag can find and dismiss it later.
 */
public class ProgressDialog extends DialogFragment implements BaseInterface {

	public static final String DIALOG_TAG = "progress-dialog";
	private static final String KEY_STATE = "state";

	/**
	 * Build instances here and not with a constructor, so the state survives re-creation through
	 * the arguments bundle. The stored state is never read back in this class.
	 */
	public static ProgressDialog getInstance(int state){

		ProgressDialog progressDialog = new ProgressDialog();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_STATE, state);
		progressDialog.setArguments(bundle);

		return progressDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.message_waiting));
		progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
		// A back press or an outside touch cannot dismiss the dialog, so the caller must dismiss
		// it explicitly when the work ends. The fragment's own flag is set too, because the
		// fragment applies it to the dialog once the dialog is created.
		progressDialog.setCancelable(false);
		setCancelable(false);

		return progressDialog;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}
}
