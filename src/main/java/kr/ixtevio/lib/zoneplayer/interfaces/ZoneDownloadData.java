package kr.ixtevio.lib.zoneplayer.interfaces;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * One downloaded lecture file; cert times are epoch seconds, durationTime is seconds.
 */
public class ZoneDownloadData {
    public String fileID;
    public String filePath;
    public String fileName;
    public long fileSize;
    public long createTime;
    public String siteID;
    public String siteName;
    public String userID;
    public String courseID;
    public String courseName;
    public String lectureID;
    public String lectureName;
    public int lectureSeq;
    public int lectureAllSeq;
    public String durationTime;
    public int isCert;
    public long certStartTime;
    public long certEndTime;
    public int progressRate;
    public int isDrmAuth;
    public String drmURL;
    public String drmTime;
    public String drmID;
    public String extInfo;
    public String pID;
    public String lmsURL;
    public String lmsTime;
    public String playCurTime;
    public String progressTime;
    public ArrayList<SubtitlesData> arrayListSubtitles;
    public ArrayList<BookmarkData> arrayListBookmark;
}
