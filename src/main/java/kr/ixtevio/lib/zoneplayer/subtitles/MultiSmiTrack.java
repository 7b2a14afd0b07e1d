package kr.ixtevio.lib.zoneplayer.subtitles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * The SMI subtitle engine: each subtitle file is a track of SYNC cues; the player feeds it the
 * playback time and it hands out the cue that stands at that time when it changes.
 */
public class MultiSmiTrack implements MediaTimeProvider.OnMediaTimeListener {

    private static final Pattern SYNC = Pattern.compile("<sync[^>]*start\\s*=\\s*\"?(\\d+)\"?[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG_P = Pattern.compile("</?p[^>]*>|</body>|</sami>", Pattern.CASE_INSENSITIVE);

    private MediaTimeProvider provider;
    private final List<List<SmiData>> tracks = new ArrayList<>();
    private SmiData current;

    public void setTimeProvider(MediaTimeProvider provider, ArrayList<SubtitlesData> list) {
        this.provider = provider;
        provider.scheduleUpdate(this, list);
    }

    /**
     * The track (subtitle file) to show changed: the next timed event shows its cue.
     */
    public void refreshSubtitles(int index) {
        current = null;
    }

    /**
     * Hands the provider the cue at timeMs of the track, when it differs from the last one.
     */
    public void onTimedEvent(int subtitlesIndex, long timeMs) {
        if (provider == null || subtitlesIndex < 0 || subtitlesIndex >= tracks.size()) {
            return;
        }
        List<SmiData> cues = tracks.get(subtitlesIndex);
        SmiData cue = null;
        for (SmiData candidate : cues) {
            if (candidate.getStartTime() > timeMs) {
                break;
            }
            cue = candidate;
        }
        if (cue != null && cue != current) {
            current = cue;
            provider.onData(cue);
        }
    }

    @Override
    public void initialize(String path, String indexPath, String fontName) {
        initialize(path, fontName);
    }

    @Override
    public void initialize(String path, String fontName) {
        SubtitlesData data = new SubtitlesData();
        data.subtitlesPath = path;
        ArrayList<SubtitlesData> list = new ArrayList<>();
        list.add(data);
        initialize(list);
    }

    @Override
    public void initialize(ArrayList<SubtitlesData> parsedData) {
        tracks.clear();
        ArrayList<SubtitlesData> parsed = new ArrayList<>();
        for (SubtitlesData data : parsedData) {
            try {
                tracks.add(parse(read(data)));
                parsed.add(data);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        provider.onPrepared(tracks.isEmpty() ? -1 : 0, parsed);
    }

    private static String read(SubtitlesData data) throws IOException {
        Charset charset = StringUtil.isNotBlank(data.subtitlesCharSet) ? Charset.forName(data.subtitlesCharSet) : Charset.forName("UTF-8");
        return new String(Files.readAllBytes(new File(data.subtitlesPath).toPath()), charset);
    }

    /**
     * The SYNC cues of an SMI text in time order; a cue of only &amp;nbsp; clears the text.
     */
    public static List<SmiData> parse(String smi) {
        List<SmiData> cues = new ArrayList<>();
        Matcher matcher = SYNC.matcher(smi);
        long start = -1;
        int textStart = 0;
        while (matcher.find()) {
            if (start >= 0) {
                cues.add(cue(start, smi.substring(textStart, matcher.start())));
            }
            start = Long.parseLong(matcher.group(1));
            textStart = matcher.end();
        }
        if (start >= 0) {
            cues.add(cue(start, smi.substring(textStart)));
        }
        Collections.sort(cues, (a, b) -> Long.compare(a.getStartTime(), b.getStartTime()));
        return cues;
    }

    private static SmiData cue(long start, String body) {
        String text = TAG_P.matcher(body).replaceAll("").trim();
        if (text.equalsIgnoreCase("&nbsp;")) {
            text = "";
        }
        return new SmiData(start, text);
    }
}
