/*
 * A dialog fragment with one text field and confirm and cancel buttons. The dialog id, kept in the
 * arguments, picks the input type and the title, and confirm sends the id with the typed text to
 * the listener.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;

/**
 * A text to enter: dialog 1 the administrator code, dialog 2 the fast-seek seconds.
 */
public class EditTextDialog extends DialogFragment {

    private static final String KEY_DIALOG_ID = "dialog-id";

    private EditTextDialogListener listener;

    /**
     * The listener is kept only in a field, not in the arguments bundle. An instance that the
     * fragment manager re-creates therefore has none, and confirm then reports nothing.
     */
    public static EditTextDialog getInstance(int dialogId, EditTextDialogListener listener) {
        EditTextDialog dialog = new EditTextDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_DIALOG_ID, dialogId);
        dialog.setArguments(bundle);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int dialogId = requireArguments().getInt(KEY_DIALOG_ID);
        final EditText input = new EditText(requireContext());
        // Id 1 takes digits shown as a password; every other id takes plain text and gets the
        // skip-time title.
        input.setInputType(dialogId == 1 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        return new AlertDialog.Builder(requireContext())
                .setTitle(dialogId == 1 ? R.string.settings_admin_code : R.string.settings_skip_time)
                .setView(input)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    if (listener != null) {
                        listener.onDialog(dialogId, input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
