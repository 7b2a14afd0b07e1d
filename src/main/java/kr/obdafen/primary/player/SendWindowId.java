/*
 * Callback contract that hands an int window id to its implementer.
 */
package kr.obdafen.primary.player;

public interface SendWindowId {
    void sendWindowId(int windowId);
}
