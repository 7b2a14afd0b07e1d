package kr.ixtevio.lib.zoneplayer.game;

import android.content.Context;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.dto.ImageSet;

/**
 * The player side of the game cues: it hands GameTimeTrack the cues and shows or takes away the
 * ones the track gives it.
 */
public interface GameTimeProvider {
    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<ImageSet> imageSetList);

    void cancelNotifications(OnMediaTimeListener listener);

    void onPrepared(int state);

    /**
     * index is the cue's place in the list given to scheduleUpdate.
     */
    void onData(int index);

    /**
     * id is the ImageSet.id of the cue whose image goes away.
     */
    void onDismiss(String id);

    /**
     * The track side: it is fed the playback time.
     */
    interface OnMediaTimeListener {
        void initialize(Context context, ArrayList<ImageSet> imageSetList);

        void onTimedEvent(long time);

        void onSeek(long time);

        void onStop();
    }
}
