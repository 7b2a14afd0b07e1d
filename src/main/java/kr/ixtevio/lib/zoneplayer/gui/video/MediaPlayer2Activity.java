package kr.ixtevio.lib.zoneplayer.gui.video;

import android.media.PlaybackParams;

/**
 * The full-screen MediaPlayer player with the playback rate control (API 23 and above).
 */
public class MediaPlayer2Activity extends MediaPlayerActivity {

    @Override
    protected boolean hasRateControl() {
        return true;
    }

    @Override
    protected void setPlayerRate(float rate) {
        // setPlaybackParams needs API 23 and above, hence the class's limit.
        player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
    }
}
