package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Receives the text entered in a text dialog.
 */
public interface EditTextDialogListener {
    void onDialog(int dialogId, String value);
}
