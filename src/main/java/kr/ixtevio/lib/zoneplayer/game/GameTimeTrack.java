/*
 * Matches image cues against playback time and tells a time provider which cues to show and which
 * to dismiss. setTimeProvider installs the provider, and initialize supplies the cue list that
 * every lookup reads. onTimedEvent, onSeek and onStop then drive the lookups. Timed events are
 * throttled through a handler to one pending lookup, which runs a second later, while seeks are
 * handled at once. Each lookup adds the correction to the event time, integer-divides by 1000, and
 * tests the result against each cue's start and duration window.
 */
package kr.ixtevio.lib.zoneplayer.game;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.dto.ImageSet;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;

public class GameTimeTrack implements GameTimeProvider.OnMediaTimeListener {

    /**
     * The Constant Key_Sync_Time.
     */
    private static final String KEY_SYNC_TIME = "time";


    /**
     * The Constant Sync_Correction.
     */
    private static final long SYNC_CORRECTION = 500L;

    /**
     * The last cueindex.
     */
    private int last_cue_index = -1;

    /**
     * The media time provider.
     */
    private GameTimeProvider media_time_provider;

    private TrackHandler handler = new TrackHandler(this);

    /**
     * Cue list read by every lookup. It starts empty, so lookups find nothing until initialize
     * replaces it; the list passed to setTimeProvider is never stored here.
     */
    private ArrayList<ImageSet> image_set_list = new ArrayList<>();

    /**
     * True while a MSG_TIME lookup is pending. Further timed events are ignored until the handler
     * or onStop clears it.
     */
    private boolean reserved_sync;

    /**
     * Each path has its own message code, so removeMessages drops only that path's pending
     * message.
     */
    private static final int MSG_TIME = 1001;
    private static final int MSG_SEEK = 1002;
    /**
     * Offset added to the event time before every lookup, on the timed path, the seek path and in
     * getSyncData2.
     */
    private int added_correction;

    /**
     * Sets the time provider.
     *
     * @param media_time_provider the media time provider
     * @param image_set_list the image sets to schedule
     */
    public void setTimeProvider(GameTimeProvider media_time_provider, ArrayList<ImageSet> image_set_list) {
        // A new provider starts with no remembered cue.
        last_cue_index = -1;
        if (this.media_time_provider != null) {
            // The old provider is told to cancel before its reference is replaced; after the swap
            // it could not be reached to do so.
            this.media_time_provider.cancelNotifications(this);
        }
        this.media_time_provider = media_time_provider;
        if (this.media_time_provider != null) {
            // The list goes only to the provider; lookups keep using whatever initialize stored.
            this.media_time_provider.scheduleUpdate(this, image_set_list);
        }
    }

    /**
     * Gets the sync to.
     *
     * @param time the time
     * @return the sync to
     */
    private ImageSet getSyncData2(long time) {
        // Moves the lookup later by the correction plus a fixed 500. For example, time 10000 with
        // correction 0 looks up 10500.
        int sync_index = getSyncIndex2(time + (added_correction + SYNC_CORRECTION));
        if (sync_index > -1) {
            return image_set_list.get(sync_index);
        }
        return null;
    }

    /**
     * Gets the index of sync to.
     *
     * @param time the time
     * @return the sync to
     */
    private int getSyncIndex2(long time) {

        // Binary search over cues assumed sorted by start_time. A match counts only if it is not
        // last_cue_index and its is_used is false. Matching last_cue_index again returns -1, so a
        // cue is reported once while the time stays in its window.
        int start_index = 0, end_index = this.image_set_list.size();

        while (start_index <= end_index) {

            int index = (start_index + end_index) / 2;

            // Every index except the last steers by the next cue's start_time. The last index ends
            // the search unless it matches.
            if (index < this.image_set_list.size() - 1) {

                if (this.image_set_list.get(index).start_time <= time && (this.image_set_list.get(index).start_time + this.image_set_list.get(index).duration_time) > time) {
                    if (last_cue_index != index) {
                        if (!image_set_list.get(index).is_used) {
                            last_cue_index = index;
                            return index;
                        }
                    } else {
                        return -1;
                    }
                }
                if (time > this.image_set_list.get(index + 1).start_time) {
                    start_index = index + 1;
                } else {
                    end_index = index - 1;
                }

            } else {
                if (this.image_set_list.get(index).start_time <= time && (this.image_set_list.get(index).start_time + this.image_set_list.get(index).duration_time) > time) {
                    if (last_cue_index != index) {
                        if (!image_set_list.get(index).is_used) {
                            last_cue_index = index;
                            return index;
                        }
                    } else {
                        return -1;
                    }
                } else {
                    break;
                }
            }
        }

        return -1;
    }

    /**
     * Linear scan that returns every cue whose window contains the time, both ends included, and
     * whose is_view is false. A cue starting at 10 with duration 5 matches times 10 to 15. Nothing
     * in this class sets is_view, so a cue is returned again on every lookup until is_view becomes
     * true.
     */
    private ArrayList<Integer> getSyncIndex3(long time) {
        ArrayList<Integer> index_list = new ArrayList<>();

        for (int i = 0; i < this.image_set_list.size(); i++) {
            if (this.image_set_list.get(i).start_time <= time &&
                    (this.image_set_list.get(i).start_time + this.image_set_list.get(i).duration_time) >= time)
            {
                if(!image_set_list.get(i).is_view) {
                    index_list.add(i);
                }
            }
        }


        return index_list;
    }

    /**
     * Returns ids, not indexes, of every cue whose window does not contain the time, the exact
     * opposite of the test above. At 16 the cue from 10 with duration 5 is listed, at 15 it is
     * not. Cues that were never shown are listed as well.
     */
    private ArrayList<String> getDismissIndex(long time) {
        ArrayList<String> index_list = new ArrayList<>();

        for (int i = 0; i < this.image_set_list.size(); i++) {
            if (this.image_set_list.get(i).start_time > time ||
                    (this.image_set_list.get(i).start_time + this.image_set_list.get(i).duration_time) < time)
            {
                index_list.add(this.image_set_list.get(i).id);
            }
        }

        return index_list;
    }

    @Override
    public void initialize(Context context, ArrayList<ImageSet> image_set_list) {
        this.image_set_list = image_set_list;

        // Without a provider the list is still stored, but nothing is reported back, so
        // setTimeProvider must come first for onPrepared to fire. With a provider set, a null list
        // fails at size(). onPrepared gets 0 for a non-empty list and -1 for an empty one.
        if (media_time_provider != null) {
            if (image_set_list.size() > 0) {
                media_time_provider.onPrepared(0);
            } else {
                media_time_provider.onPrepared(-1);
            }
        }

    }

    /**
     * Sets the correction.
     *
     * @param correction the new correction
     */
    public void setCorrection(int correction) {
        // Correction is in milliseconds and shifts every cue lookup, on the handler path too.
        added_correction = correction;
    }

    /**
     * Adds the correction.
     *
     * @param correction the correction
     */
    public void addCorrection(int correction) {
        // Corrections add up. addCorrection and subCorrection undo each other, and resetCorrection
        // returns the offset to zero.
        added_correction += correction;
    }

    /**
     * Sub correction.
     *
     * @param correction the correction
     */
    public void subCorrection(int correction) {
        added_correction -= correction;
    }

    /**
     * Reset correction.
     */
    public void resetCorrection() {
        added_correction = 0;
    }


    @Override
    public void onTimedEvent(long time) {
        // Only the first timed event after a lookup is kept, and later ones are dropped until the
        // handler runs. The message carries that first event's time and runs a second later. For
        // example, events at 5000, 5200 and 5400 produce one lookup, about a second after the
        // first, using 5000.
        if (reserved_sync == false) {
            handler.removeMessages(MSG_TIME);
            Message msg = handler.obtainMessage(MSG_TIME);
            Bundle bundle = new Bundle();
            bundle.putLong(KEY_SYNC_TIME, time);
            msg.setData(bundle);
            handler.sendMessageDelayed(msg, (long) 1000);
            reserved_sync = true;
        }

    }

    @Override
    public void onSeek(long time) {
        // A newer seek replaces one not yet handled. Seeks are queued at once and never touch
        // reserved_sync, so a pending timed lookup still runs.
        handler.removeMessages(MSG_SEEK);
        Message msg = handler.obtainMessage(MSG_SEEK);
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_SYNC_TIME, time);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * To stop update tracking.
     */
    @Override
    public void onStop() {
        // Clearing the provider makes any message already being handled skip its work. The
        // reservation goes with the removed MSG_TIME, so a later provider gets timed events.
        if (handler != null) {
            handler.removeMessages(MSG_TIME);
            handler.removeMessages(MSG_SEEK);
        }
        reserved_sync = false;
        if (media_time_provider != null) {
            media_time_provider = null;
        }
    }

    private static class TrackHandler extends WeakHandler<GameTimeTrack> {

        /**
         * Instantiates a new track handler.
         *
         * @param owner the owner
         */
        TrackHandler(GameTimeTrack owner) {
            super(owner);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {

            // The owner may already have been collected; its pending message is then dropped.
            GameTimeTrack track = getOwner();
            if (track == null) {
                return;
            }

            switch (msg.what) {

            case MSG_TIME:
                if (track.media_time_provider != null) {
                    // For example, 12345 plus a correction of 500, integer-divided by 1000, gives
                    // 12, which falls in the window of a cue starting at 10 with duration 5.
                    ArrayList<Integer> index_list = track.getSyncIndex3((msg.getData().getLong(KEY_SYNC_TIME) + track.added_correction) / 1000);

                    for(Integer index : index_list) {
                        if (index >= 0) {
                            track.media_time_provider.onData(index);
                        }
                    }

                    // Every timed lookup dismisses every cue outside its window, not only cues
                    // shown before, so onDismiss receives the same ids again and again.
                    ArrayList<String> dismiss_list = track.getDismissIndex((msg.getData().getLong(KEY_SYNC_TIME) + track.added_correction) / 1000);
                    for(String dismiss_id : dismiss_list) {
                        track.media_time_provider.onDismiss(dismiss_id);
                    }
                }
                // Cleared even when there is no provider, so the next timed event can schedule a
                // lookup again.
                track.reserved_sync = false;
                break;

            case MSG_SEEK:
                if (track.media_time_provider != null) {
                    // A seek only reports cues to show. Cues that fall outside their window are
                    // dismissed at the next timed lookup.
                    ArrayList<Integer> index_list = track.getSyncIndex3((msg.getData().getLong(KEY_SYNC_TIME) + track.added_correction) / 1000);

                    for(Integer index : index_list) {
                        if (index >= 0) {
                            track.media_time_provider.onData(index);
                        }
                    }
                }
                break;

            default:
                break;
            }
        }

    }

}
