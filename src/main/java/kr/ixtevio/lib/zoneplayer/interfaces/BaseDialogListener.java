package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Receives the button a dialog was closed with: which 1 is the confirm button.
 */
public interface BaseDialogListener {
    void onDialog(int dialogId, int option, int which);
}
