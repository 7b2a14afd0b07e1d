package kr.ixtevio.lib.zoneplayer.gui.download;

/**
 * Marks the parts that take part in lecture downloads.
 */
public interface DownloadInterface {
}
