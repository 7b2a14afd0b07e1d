package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import android.content.Context;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player side of the SRT/WebVTT subtitle engine.
 */
public interface MediaTimeProvider {
    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> parsedData);

    void onPrepared(int state, ArrayList<String> langList);

    void onData(SubtitlesCue cue);

    void cancelNotifications(OnMediaTimeListener listener);

    /**
     * The engine side: it reads the subtitle files it is given.
     */
    interface OnMediaTimeListener {
        void initialize(Context context, ArrayList<SubtitlesData> parsedData);
    }
}
