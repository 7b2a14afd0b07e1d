package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * The SRT/WebVTT subtitle engine: each file is a track of timed cues; the player feeds it the
 * playback time and it hands out the cue showing at that time (an empty cue between cues) when it
 * changes.
 */
public class MediaTimeTrack implements MediaTimeProvider.OnMediaTimeListener {

    private static final Pattern TIMING = Pattern.compile(
            "(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})[^\\n]*\\n");
    private static final SubtitlesCue NONE = new SubtitlesCue(0, 0, "");

    private MediaTimeProvider provider;
    private final List<List<SubtitlesCue>> tracks = new ArrayList<>();
    private SubtitlesCue current;

    public void setTimeProvider(MediaTimeProvider provider, ArrayList<SubtitlesData> list) {
        this.provider = provider;
        provider.scheduleUpdate(this, list);
    }

    public void refreshSubtitles(int index) {
        current = null;
    }

    public void onTimedEvent(int subtitlesIndex, long timeMs) {
        if (provider == null || subtitlesIndex < 0 || subtitlesIndex >= tracks.size()) {
            return;
        }
        SubtitlesCue cue = NONE;
        for (SubtitlesCue candidate : tracks.get(subtitlesIndex)) {
            if (candidate.startTime <= timeMs && timeMs < candidate.endTime) {
                cue = candidate;
                break;
            }
        }
        if (cue != current) {
            current = cue;
            provider.onData(cue);
        }
    }

    @Override
    public void initialize(Context context, ArrayList<SubtitlesData> parsedData) {
        tracks.clear();
        ArrayList<String> languages = new ArrayList<>();
        for (SubtitlesData data : parsedData) {
            try {
                Charset charset = Charset.forName(StringUtil.isNotBlank(data.subtitlesCharSet) ? data.subtitlesCharSet : "UTF-8");
                tracks.add(parse(new String(Files.readAllBytes(new File(data.subtitlesPath).toPath()), charset)));
                languages.add(data.subtitlesTitle);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        provider.onPrepared(tracks.isEmpty() ? -1 : 0, languages);
    }

    /**
     * The cues of an SRT or WebVTT text; lines are joined with &lt;br&gt;.
     */
    public static List<SubtitlesCue> parse(String text) {
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        List<SubtitlesCue> cues = new ArrayList<>();
        Matcher matcher = TIMING.matcher(normalized);
        while (matcher.find()) {
            int end = normalized.indexOf("\n\n", matcher.end());
            String body = normalized.substring(matcher.end(), end < 0 ? normalized.length() : end).trim();
            cues.add(new SubtitlesCue(millis(matcher, 1), millis(matcher, 5), body.replace("\n", "<br>")));
        }
        return cues;
    }

    private static long millis(Matcher matcher, int group) {
        return ((Long.parseLong(matcher.group(group)) * 60 + Long.parseLong(matcher.group(group + 1))) * 60
                + Long.parseLong(matcher.group(group + 2))) * 1000 + Long.parseLong(matcher.group(group + 3));
    }
}
