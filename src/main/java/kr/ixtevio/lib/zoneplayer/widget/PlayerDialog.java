/*
 * A non-cancelable alert fragment whose dialog id, option, title and message travel in the
 * arguments bundle. onCreateDialog reads them back and picks the text from the id through
 * getMessageResId, unless a message was passed. It adds a cancel button only when isConfirm says
 * the id asks. Both buttons go through report, which hands the id, the untouched option and 1 or 0
 * to the listener. Subclasses change the texts and the asking ids by overriding those two methods,
 * and they build instances through init.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;

/**
 * The player's message dialog. Its id picks the text unless a message is given; the confirm button
 * reports which = 1 to the listener, the cancel button (on dialogs that ask) which = 0.
 */
public class PlayerDialog extends DialogFragment {

    private static final String KEY_DIALOG_ID = "dialog-id";
    private static final String KEY_OPTION = "option";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    private BaseDialogListener listener;

    /**
     * A plain message dialog with option 0 and no title or message of its own.
     */
    public static PlayerDialog getInstance(int dialogId, BaseDialogListener listener) {
        return init(new PlayerDialog(), dialogId, 0, null, null, listener);
    }

    /**
     * The type parameter lets subclass factories get their own type back. The cast to PlayerDialog
     * is needed because a private field can't be reached through a type variable.
     */
    protected static <T extends PlayerDialog> T init(T dialog, int dialogId, int option, String title, String message,
                                                     BaseDialogListener listener) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_DIALOG_ID, dialogId);
        bundle.putInt(KEY_OPTION, option);
        bundle.putString(KEY_TITLE, title);
        bundle.putString(KEY_MESSAGE, message);
        dialog.setArguments(bundle);
        ((PlayerDialog) dialog).listener = listener;
        return dialog;
    }

    /** The text of a dialog id, 0 for none. */
    protected int getMessageResId(int dialogId) {
        switch (dialogId) {
            case 8: return R.string.dialog_message_update;
            case 9: return R.string.dialog_message_end_reached;
            default: return 0;
        }
    }

    /** Whether the dialog asks, with a cancel button beside the confirm button. */
    protected boolean isConfirm(int dialogId) {
        return dialogId == 8;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int dialogId = requireArguments().getInt(KEY_DIALOG_ID);
        final int option = requireArguments().getInt(KEY_OPTION);
        String title = requireArguments().getString(KEY_TITLE);
        String message = requireArguments().getString(KEY_MESSAGE);
        // A passed message wins over the id's text. With neither, the dialog shows a title only.
        if (message == null && getMessageResId(dialogId) != 0) {
            message = getString(getMessageResId(dialogId));
        }

        // The title falls back to the app name when none was passed.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(title != null ? title : getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(dialogId, option, 1);
                    }
                });
        // Without a cancel button the user can only confirm, so for such ids only 1 is ever
        // reported.
        if (isConfirm(dialogId)) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    report(dialogId, option, 0);
                }
            });
        }
        // Back presses and outside touches can't close the dialog, so it ends only through a
        // button.
        setCancelable(false);
        return builder.create();
    }

    private void report(int dialogId, int option, int which) {
        // Like the other dialogs, a re-created instance has no listener, and then button presses
        // are ignored.
        if (listener != null) {
            listener.onDialog(dialogId, option, which);
        }
    }
}
