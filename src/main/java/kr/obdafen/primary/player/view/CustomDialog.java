/*
 * The player's message dialog with the app's own texts and asking ids. Every getInstance overload
 * builds through init, leaving the title and message null and the option 0 when they are not
 * given.
 */
package kr.obdafen.primary.player.view;

import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.obdafen.primary.player.R;

/**
 * The app's message dialog: the player's dialog with the app's texts by dialog id.
 */
public class CustomDialog extends PlayerDialog {

    public static CustomDialog getInstance(int dialogId, BaseDialogListener listener) {
        return init(new CustomDialog(), dialogId, 0, null, null, listener);
    }

    public static CustomDialog getInstance(int dialogId, int option, BaseDialogListener listener) {
        return init(new CustomDialog(), dialogId, option, null, null, listener);
    }

    /**
     * A non-null message replaces the id's text; ids that have no text of their own need one.
     */
    public static CustomDialog getInstance(int dialogId, int option, String message, BaseDialogListener listener) {
        return init(new CustomDialog(), dialogId, option, null, message, listener);
    }

    public static CustomDialog getInstance(int dialogId, int option, String title, String message, BaseDialogListener listener) {
        return init(new CustomDialog(), dialogId, option, title, message, listener);
    }

    @Override
    protected int getMessageResId(int dialogId) {
        // This mapping replaces the parent's entirely, so ids 8 and 9 get no text here unless a
        // message is passed.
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

    @Override
    protected boolean isConfirm(int dialogId) {
        switch (dialogId) {
            // Id 1002 asks but gets no text from getMessageResId, so it shows only a title unless
            // a message is passed. Id 8 does not ask here.
            case 1: case 16: case 27: case 28: case 29: case 33: case 1002:
                return true;
            default:
                return false;
        }
    }
}
