package kr.ixtevio.lib.zoneplayer.data;

/**
 * Marks the library's screens, dialogs and players.
 */
public interface BaseInterface {
}
