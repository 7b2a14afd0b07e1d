/*
 * Generic callback carrying a dialog item with two integer group values.
 */
package kr.obdafen.primary.player.miscellaneous;

public interface OnItemDialogListener<T> {
    void onItemDialogTab(int group, int groupId, T item);
}
