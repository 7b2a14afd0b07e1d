package kr.obdafen.primary.player.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.obdafen.primary.player.R;

/**
 * The app's message dialog. Its id picks the text unless a message is given; the confirm button
 * reports which = 1 to the listener, the cancel button which = 0.
 */
public class CustomDialog extends DialogFragment {

    private static final String KEY_DIALOG_ID = "dialog-id";
    private static final String KEY_OPTION = "option";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    private BaseDialogListener listener;

    public static CustomDialog getInstance(int dialogId, BaseDialogListener listener) {
        return getInstance(dialogId, 0, null, null, listener);
    }

    public static CustomDialog getInstance(int dialogId, int option, BaseDialogListener listener) {
        return getInstance(dialogId, option, null, null, listener);
    }

    public static CustomDialog getInstance(int dialogId, int option, String message, BaseDialogListener listener) {
        return getInstance(dialogId, option, null, message, listener);
    }

    public static CustomDialog getInstance(int dialogId, int option, String title, String message, BaseDialogListener listener) {
        CustomDialog dialog = new CustomDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_DIALOG_ID, dialogId);
        bundle.putInt(KEY_OPTION, option);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        dialog.setArguments(bundle);
        dialog.listener = listener;
        return dialog;
    }

    private static int getMessageResId(int dialogId) {
        switch (dialogId) {
            case 1: return R.string.dialog_message_use_data;
            case 16: return R.string.dialog_message_delete;
            case 20: return R.string.dialog_message_invalid_cert;
            case 23: return R.string.dialog_message_no_download;
            case 25: return R.string.dialog_message_no_ext_storage;
            case 27: return R.string.dialog_message_delete_downloading;
            case 28: return R.string.dialog_message_delete_all;
            case 29: return R.string.dialog_message_delete_download;
            case 31: return R.string.dialog_message_no_space;
            case 32: return R.string.dialog_message_other_download;
            case 33: return R.string.dialog_message_no_network;
            case 34: return R.string.dialog_message_ext_storage_removed;
            default: return 0;
        }
    }

    private static boolean isConfirm(int dialogId) {
        switch (dialogId) {
            case 1: case 16: case 27: case 28: case 29: case 33: case 1002:
                return true;
            default:
                return false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int dialogId = requireArguments().getInt(KEY_DIALOG_ID);
        final int option = requireArguments().getInt(KEY_OPTION);
        String title = requireArguments().getString(KEY_TITLE);
        String message = requireArguments().getString(KEY_MESSAGE);
        if (message == null && getMessageResId(dialogId) != 0) {
            message = getString(getMessageResId(dialogId));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(title != null ? title : getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(dialogId, option, 1);
                    }
                });
        if (isConfirm(dialogId)) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    report(dialogId, option, 0);
                }
            });
        }
        setCancelable(false);
        return builder.create();
    }

    private void report(int dialogId, int option, int which) {
        if (listener != null) {
            listener.onDialog(dialogId, option, which);
        }
    }
}
