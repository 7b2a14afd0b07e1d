/*
 * Checks that MediaTimeTrack parses a subtitle file with an SRT cue and a VTT-style cue and
 * reports each change of the shown cue once. A provider stub initializes the listener at once, so
 * parsing is done before setTimeProvider returns. The stub also records the language titles and
 * every cue text it is given.
 */
package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

public class MediaTimeTrackTest {

    @Test
    public void srtAndVttCuesShowOnlyInTheirWindow() throws Exception {
        File file = File.createTempFile("sub", ".srt");
        // CRLF lines; the second cue uses a dot before the milliseconds and an align setting after
        // the times.
        Files.write(file.toPath(), ("1\r\n00:00:01,000 --> 00:00:02,500\r\n첫째\r\n줄\r\n\r\n"
                + "2\r\n00:01:00.000 --> 00:01:01.000 align:start\r\n둘째\r\n").getBytes(StandardCharsets.UTF_8));
        SubtitlesData data = new SubtitlesData();
        data.subtitlesPath = file.getPath();
        data.subtitlesTitle = "한국어";
        ArrayList<SubtitlesData> list = new ArrayList<>();
        list.add(data);

        final List<String> shown = new ArrayList<>();
        final List<String> languages = new ArrayList<>();
        MediaTimeTrack track = new MediaTimeTrack();
        track.setTimeProvider(new MediaTimeProvider() {
            @Override
            public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> parsedData) {
                listener.initialize((Context) null, parsedData);
            }

            @Override
            public void onPrepared(int state, ArrayList<String> langList) {
                languages.addAll(langList);
            }

            @Override
            public void onData(SubtitlesCue cue) {
                shown.add(cue.getText());
            }

            @Override
            public void cancelNotifications(OnMediaTimeListener listener) {
            }
        }, list);

        assertEquals("[한국어]", languages.toString());
        // Traced: 500 reports an empty cue and 1000 the first cue, its two lines joined by <br>.
        // 2000 brings nothing new, and 2500 reports empty because the end is exclusive. 59999
        // brings nothing new, 60000 the second cue, and 60500 nothing new, making four reports.
        for (long time : new long[]{500, 1000, 2000, 2500, 59999, 60000, 60500}) {
            track.onTimedEvent(0, time);
        }
        assertEquals("[, 첫째<br>줄, , 둘째]", shown.toString());
    }
}
