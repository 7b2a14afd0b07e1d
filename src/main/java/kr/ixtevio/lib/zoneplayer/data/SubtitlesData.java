package kr.ixtevio.lib.zoneplayer.data;

/**
 * One subtitle file of a lecture.
 */
public class SubtitlesData {
    public int subtitlesID;
    public String subtitlesURL;
    public String subtitlesPath;
    /**
     * The character encoding the subtitle file is read with.
     */
    public String subtitlesCharSet;
    public String subtitlesTitle;
}
