/*
 * Callback contract for back presses, FAB status and FAM visibility.
 */
package kr.obdafen.primary.player.miscellaneous;

public interface IActivityListener {
    void onBackPressed();
    void onFABListener(int status);
    void onFAMListener(boolean visible);
}
