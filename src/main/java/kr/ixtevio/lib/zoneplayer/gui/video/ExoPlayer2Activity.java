/*
 * Drives playback with ExoPlayer behind the base player screen's hooks: it opens the stream,
 * starts, pauses, seeks, reports position and duration, changes rate and releases. State changes
 * are turned into single prepared and completed calls, and errors are passed on by their type.
 * Every HTTP request for the stream carries a fixed "player" header.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.net.Uri;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.Collections;

/**
 * The full-screen player on ExoPlayer, with the playback rate control.
 */
public class ExoPlayer2Activity extends MediaPlayerActivity {

    private SimpleExoPlayer exoPlayer;
    /**
     * STATE_READY returns after every buffering or seek, so this flag lets onPlayerPrepared run
     * only on the first one.
     */
    private boolean ready;

    @Override
    protected void openPlayer(String mrl) {
        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        exoPlayer.setVideoSurfaceHolder(surfaceView.getHolder());
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && !ready) {
                    ready = true;
                    onPlayerPrepared();
                } else if (state == Player.STATE_ENDED) {
                    onPlayerCompleted();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Passes only ExoPlayer's error type code to the base handler.
                ExoPlayer2Activity.this.onPlayerError(error.type);
            }
        });
        // Sends the header "player: zoneplayer" with every HTTP request for the stream.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(Collections.singletonMap("player", "zoneplayer"));
        exoPlayer.setMediaSource(new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this, http))
                .createMediaSource(MediaItem.fromUri(Uri.parse(mrl))));
        // Loading starts here, but playback waits for startPlayer to set playWhenReady.
        exoPlayer.prepare();
    }

    @Override
    protected void startPlayer() {
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    protected void pausePlayer() {
        exoPlayer.setPlayWhenReady(false);
    }

    @Override
    protected boolean isPlayerPlaying() {
        // False while buffering or paused, even when playback has been requested.
        return exoPlayer != null && exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == Player.STATE_READY;
    }

    @Override
    protected long getPlayerPosition() {
        return exoPlayer == null ? 0 : exoPlayer.getCurrentPosition();
    }

    @Override
    protected long getPlayerDuration() {
        // ExoPlayer reports a negative duration while it is unknown, which shows as 0 here.
        return exoPlayer == null ? 0 : Math.max(0, exoPlayer.getDuration());
    }

    @Override
    protected void seekPlayer(long millis) {
        exoPlayer.seekTo(millis);
    }

    @Override
    protected void releasePlayer() {
        if (exoPlayer != null) {
            exoPlayer.release();
            // Cleared so the getters return 0 after release; later start, pause, seek or rate
            // calls need a new openPlayer first.
            exoPlayer = null;
        }
    }

    @Override
    protected boolean hasRateControl() {
        return true;
    }

    @Override
    protected void setPlayerRate(float rate) {
        // Changes the playback speed, for example 1.5f plays half again as fast.
        exoPlayer.setPlaybackParameters(new PlaybackParameters(rate));
    }
}
