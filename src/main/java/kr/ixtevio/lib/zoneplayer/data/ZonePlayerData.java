/*
 * Mutable holder for one playback's settings and state, filled field by field and read directly,
 * with no accessors or checks. Strings start null and numbers start at zero. The four lists start
 * empty rather than null, and isShowPlayCurTimeMsg starts true.
 */
package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

public class ZonePlayerData {

    public String siteID;		// 공존의 SiteID
    public String userID;
    public String pID;			// 콘텐츠 고유번호
    public String reqVersion;
    public String imageURL;
    public String fileID;		// File ID
    public String courseID;		// 교육과정 고유번호
    public String courseName;	// 교육과정명
    public String lectureID;			// 강좌 고유번호
    public String lectureName;			// 강좌명
    public String extInfo;
    public String lmsID;
    public String lmsURL;
    public String lmsTime;
    public String authURL;
    public String authTime;
    public int limitUseTime;
    public String useLimitMessage;
    public String mrl;
    public String playTitle;
    public String durationTime;
    public String bookmarkOff;
    public String playCurTime;
    public String studyTime;
    public String progressTime;
    public String isLocalPlay;
    public int isDrmAuth;
    public String drmURL;
    public String drmTime;
    public String drmID;
    public String tcd;
    public int videoWidth;
    public int videoHeight;

    public int subtitlesIndex;
    public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<SubtitlesData>();
    /**
     * Starts true, so the current-time message stays on until something sets this false.
     */
    public boolean isShowPlayCurTimeMsg = true;
    public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<BookmarkData>();
    public ArrayList<IndexData> arrayListIndex = new ArrayList<IndexData>();
    public boolean offRatePlay;		// 배속차단 재생
    public String rateOff;			// 배속차단 재생에 대한 메시지 문구

    public float mNormalTime;		// 일반시간
    public float mRateTime;			// 배속시간

    /**
     * These lists hold boxed Float values, so each add or read boxes or unboxes the number, and
     * unboxing a null element throws.
     */
    public ArrayList<Float> mRateUseList = new ArrayList<>();
    public ArrayList<Float> mTimeUseList = new ArrayList<>();
    public String game_url;
    public String request_url;
}
