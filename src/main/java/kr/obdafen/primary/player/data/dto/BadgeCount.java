package kr.obdafen.primary.player.data.dto;

/**
 * The API server's badge count of unread messages.
 */
public class BadgeCount {
    /**
     * The count of unread messages. It stays 0 when not set.
     */
    public int badgeCount;
}
