package kr.obdafen.primary.player.miscellaneous;

/**
 * The list screens' modes: normal, or choosing rows to delete.
 */
public enum ACTION_MODE {
    /**
     * DELETE is when rows are being picked for deletion.
     */
    NORMAL, DELETE
}
