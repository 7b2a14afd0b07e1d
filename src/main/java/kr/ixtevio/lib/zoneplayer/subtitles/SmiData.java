package kr.ixtevio.lib.zoneplayer.subtitles;

/**
 * One SMI cue: its start time and HTML text.
 */
public class SmiData {

    private final long startTime;
    private final String text;

    public SmiData(long startTime, String text) {
        this.startTime = startTime;
        this.text = text;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getText() {
        return text;
    }
}
