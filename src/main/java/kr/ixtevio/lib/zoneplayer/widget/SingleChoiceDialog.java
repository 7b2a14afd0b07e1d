/*
 * A single-choice list fragment whose dialog id and preselected index come from the arguments.
 * Tapping a row reports the id and the row index to the listener and closes the dialog at once,
 * with no confirm step. Cancel closes it without a report.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;

/**
 * A list to choose one setting from: dialog 0 the decoder, dialog 2 the screen rotation.
 */
public class SingleChoiceDialog extends DialogFragment {

    private static final String KEY_DIALOG_ID = "dialog-id";
    private static final String KEY_CHECKED = "checked";

    private SingleChoiceDialogListener listener;

    public static SingleChoiceDialog getInstance(int dialogId, int checkedItem, SingleChoiceDialogListener listener) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_DIALOG_ID, dialogId);
        bundle.putInt(KEY_CHECKED, checkedItem);
        dialog.setArguments(bundle);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int dialogId = requireArguments().getInt(KEY_DIALOG_ID);
        // Id 0 lists the decoder names from IMGApplication.decoderModeName; any other id lists the
        // rotation options.
        CharSequence[] items = dialogId == 0 ? IMGApplication.decoderModeName : getResources().getTextArray(R.array.rotation_option);
        return new AlertDialog.Builder(requireContext())
                .setTitle(dialogId == 0 ? R.string.settings_decoder : R.string.settings_rotation)
                .setSingleChoiceItems(items, requireArguments().getInt(KEY_CHECKED), (dialog, which) -> {
                    // which is the tapped row's index in items, the same index space as the
                    // checkedItem passed to getInstance.
                    if (listener != null) {
                        listener.onDialog(dialogId, which);
                    }
                    // dismiss is called explicitly because tapping a single-choice row does not by
                    // itself close an AlertDialog.
                    dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
