package kr.ixtevio.lib.zoneplayer.subtitles;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kr.ixtevio.lib.zoneplayer.network.NetworkManager;

/**
 * Fetches subtitle files into the cache.
 */
public class SubtitlesFileManager {

    private final Context context;

    public SubtitlesFileManager(Context context) {
        this.context = context;
    }

    /**
     * The cache file for the subtitles at url.
     */
    public File createCacheFile(Context context, String url) {
        return new File(context.getCacheDir(), "subtitles-" + Integer.toHexString(url.hashCode()));
    }

    /**
     * Downloads url into file: 0 on success, -1 on failure.
     */
    public int getSubtitlesFile(String url, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new NetworkManager(context).httpGetBytes(url));
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return -1;
        }
    }
}
