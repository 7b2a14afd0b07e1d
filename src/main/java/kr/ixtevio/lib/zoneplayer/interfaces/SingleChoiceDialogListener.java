package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Receives the item chosen in a single-choice dialog.
 */
public interface SingleChoiceDialogListener {
    void onDialog(int dialogId, int selectedIndex);
}
