package kr.ixtevio.lib.zoneplayer.subtitles2.model;

/**
 * One cue: the time it shows from and until (ms) and its HTML text.
 */
public class SubtitlesCue {

    final long startTime;
    final long endTime;
    private final String text;

    public SubtitlesCue(long startTime, long endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
