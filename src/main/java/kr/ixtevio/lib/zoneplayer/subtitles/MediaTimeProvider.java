package kr.ixtevio.lib.zoneplayer.subtitles;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player side of the SMI subtitle engine: it hands the engine its files and shows the cues the
 * engine gives it.
 */
public interface MediaTimeProvider {
    void scheduleUpdate(OnMediaTimeListener listener, String path, String indexPath, String fontName);

    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> parsedData);

    void onPrepared(int state);

    void onPrepared(int state, ArrayList<SubtitlesData> parsedData);

    void onData(SmiData data);

    void notifyAt(long deltaMs, OnMediaTimeListener listener);

    void cancelNotifications(OnMediaTimeListener listener);

    long getCurrentTimeUs(boolean refreshTime, boolean lookInQueue) throws IllegalStateException;

    /**
     * The engine side: it reads the subtitle files it is given.
     */
    interface OnMediaTimeListener {
        void initialize(String path, String indexPath, String fontName);

        void initialize(String path, String fontName);

        void initialize(ArrayList<SubtitlesData> parsedData);
    }
}
