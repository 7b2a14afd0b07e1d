package kr.ixtevio.lib.zoneplayer.interfaces;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * One queued download request; downloadResult is 1 failed, 2 stopped, 3 finished, 4 downloading,
 * downloadLocation 1 internal, 2 external storage.
 */
public class ZoneDownloadReqData {
    public int downloadID;
    public int downloadLocation;
    public int downloadResult;
    public int downloadStatus;
    public String downloadMsg;
    public long downloadSize;
    public long downloadTime;
    public long fileSize;
    public long createTime;
    public String filePath;
    public String siteID;
    public String siteName;
    public String userID;
    public String userKey;
    public String reqVersion;
    public String fileName;
    public String videoQuality;
    public String videoQualityName;
    public String durationTime;
    public int isCert;
    public long certStartTime;
    public long certEndTime;
    public String etcInfo;
    public String extInfo;
    public String pID;
    public String courseID;
    public String courseName;
    public String courseImageURL;
    public String courseURL;
    public int courseSeq;
    public String teacherName;
    public String lectureID;
    public String lectureName;
    public String lectureImageURL;
    public int lectureSeq;
    public String jsonStringSubtitles;
    public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<>();
    public String jsonStringBookmark;
    public int isDrmAuth;
    public String drmURL;
    public String drmTime;
    public String drmID;
    public String lmsURL;
    public String lmsTime;
    public String playCurTime;
    public String studyTime;
    public String progressTime;
    public String downURL;
    public int limitUseTime;
    public String useLimitMessage;
}
