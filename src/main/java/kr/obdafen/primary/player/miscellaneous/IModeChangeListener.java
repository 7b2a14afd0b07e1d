/*
 * Single callback that passes a listener the ACTION_MODE to adopt.
 */
package kr.obdafen.primary.player.miscellaneous;

public interface IModeChangeListener {
    void changeMode(ACTION_MODE action_mode);
}
