/*
 * Shared keys for the player's incoming data and JSON fields, a fixed info address, error codes,
 * mode values and one array that groups play keys. A class reaches the constants by implementing
 * the interface or by naming it. Every field of an interface is implicitly public, static and
 * final, so the fields written without those modifiers behave the same as the rest.
 */
package kr.ixtevio.lib.zoneplayer.data;

/**
 * The String and int fields are compile-time constants, so classes that read them copy the values
 * in when they are compiled. After changing a value, recompile every class that uses it, or old
 * copies stay in use.
 */
public interface IntentDataDefine {

    /**
     * Fixed base-info address, separate from INFO_URL, which is only the name of a field in the
     * data.
     */
    public static final String URL_INFO = "https://m.ixtevio.co.kr/mobile/mimac/base_info_url.php";

    /**
     * Each value is the literal name looked up in the received data, so its spelling, hyphens and
     * case must match the sender exactly. Renaming a constant keeps the data format, but changing
     * its value breaks it.
     */
    public static final String REQ_VERSION = "reqversion";
    public static final String DATA = "data";
    public static final String STATUS = "status";
    public static final String CODE = "code";
    public static final String MESSAGE = "message";
    public static final String SITE_ID = "siteid";
    public static final String SITE_NAME = "sitename";
    public static final String USER_ID = "userid";
    public static final String USER_KEY = "userkey";
    public static final String PID = "pid";			//콘텐츠 고유번호
    public static final String IMAGE_URL = "image-url";
    public static final String FILE_NAME = "filename";
    public static final String VIDEO_QUALITY = "video-quality";
    public static final String VIDEO_QUALITY_NAME = "video-quality-name";
    public static final String IS_CERT = "iscert";
    public static final String CERT_START_TIME = "cert-start-time";
    public static final String CERT_END_TIME = "cert-end-time";
    public static final String ETC_INFO = "etcinfo";
    public static final String EXT_INFO = "extinfo";
    public static final String COURSE_ID = "courseid";
    public static final String COURSE_NAME = "coursename";
    public static final String COURSE_IMAGE_URL = "courseimageurl";
    public static final String TEACHER_NAME = "teachername";
    public static final String LECTURE_ID = "lectureid";
    public static final String LECTURE_NAME = "lecturename";
    public static final String LECTURE_IMAGE_URL = "lectureimageurl";
    public static final String COURSE_SEQ = "course-seq";
    public static final String LECTURE_SEQ = "lecture-seq";
    public static final String INFO_URL = "infourl";
    public static final String LMS_URL = "lmsurl";
    public static final String LMS_TIME = "lmsreqtime";
    public static final String AUTH_URL = "authurl";
    public static final String AUTH_TIME = "authreqtime";
    public static final String LIMIT_USE_TIME = "limit-use-time";
    public static final String DURATION_TIME = "duration-time";
    public static final String USE_LIMIT_MESSAGE = "use-limit-message";
    public static final String TOTAL_LENGTH = "totallength";
    public static final String START_TIME = "start-time";
    public static final String END_TIME = "end-time";
    public static final String MRL = "mrl";
    public static final String VOD_URL = "vodurl";
    public static final String PLAY_TITLE = "playtitle";
    public static final String VOD_TITLE = "vodtitle";
    public static final String SUBTITLES_LIST = "subtitles-list";
    public static final String SUBTITLES_URL = "subtitlesurl";
    public static final String SUBTITLES_PATH = "subtitlespath";
    public static final String SUBTITLES_CHARSET = "subtitlescharset";
    public static final String TIME = "time";
    public static final String TITLE = "title";
    public static final String FLAG = "flag";
    public static final String PREV = "prev";
    public static final String NEXT = "next";
    /**
     * Flags travel as the strings "0" and "1", not as ints or booleans, so compare them with
     * equals.
     */
    public static final String CODE_FALSE = "0";
    public static final String CODE_TRUE = "1";
    public static final String CODE_BLANK = "blank";
    public static final String BOOKMARKOFF = "bookmarkoff";
    /**
     * Unlike most keys this one is camel-case, and the lookup is case-sensitive, so it must be
     * sent exactly as written.
     */
    public static final String IS_SHOW_PLAY_CUR_TIME_MSG = "isShowPlayCurTimeMsg";
    public static final String BOOKMARK_LIST = "bookmarklist";
    public static final String PLAY_CUR_TIME = "playcurtime";
    public static final String STUDY_TIME = "studytime";
    public static final String NORMAL_TIME = "normal-time";
    public static final String RATE_TIME = "rate-time";
    public static final String PROGRESS_TIME = "progresstime";
    public static final String IS_LOCAL_PLAY = "islocalplay";
    public static final String FILE_ID = "file-id";
    public static final String LMS_ID = "lmsid";
    public static final String IS_DRM_AUTH = "isdrmauth";
    public static final String DRM_URL = "drmauthurl";
    public static final String DRM_TIME = "drmauthtime";
    public static final String DRM_ID = "drmauthid";
    /**
     * These two are upper-case values, not keys, unlike the DRM keys just above them.
     */
    public static final String MODE_DRM = "DRM";
    public static final String MODE_STREAMING = "STREAMING";
    public static final String CONTENTS = "contents";
    /**
     * This field has no modifiers but is still public static final, like every interface field.
     */
    String DEVICE_INFO = "deviceinfo";
    public static final String FILE_TITLE = "filetitle";
    public static final String SORT_SEQ = "sortseq";
    public static final String DOWN_URL = "downurl";
    public static final String COURSE_URL = "courseurl";
    public static final String DEVICE_OS = "os";
    public static final String DEVICE_MODEL = "devicemodel";
    public static final String GAME_URL = "game_url";
    public static final String REQUEST_URL = "request_url";
    public static final String CALLBACK_URL = "callbackurl";

    /**
     * Error codes are negative and run from -1001 to -1013 without gaps, which keeps them apart
     * from the positive result code at the end.
     */
    public static final int ERROR_NO_INTENT = -1001;
    public static final int ERROR_INVALID_INTENT = -1002;
    public static final int ERROR_NO_INFO_URL_RESPONSE = -1003;
    public static final int ERROR_INVALID_INFO_URL_RESPONSE = -1004;
    public static final int ERROR_NO_SITE_ID = -1005;
    public static final int ERROR_NO_USER_ID = -1006;
    public static final int ERROR_NO_SITE_NAME = -1007;
    public static final int ERROR_NO_DATA = -1008;
    public static final int ERROR_NO_MRL = -1009;
    public static final int ERROR_NO_TITLE = -1010;
    public static final int ERROR_NO_FILE_NAME = -1011;
    public static final int ERROR_JSON_PARSE = -1012;
    public static final int ERROR_DATA_URL_ENCODE = -1013;
	
	/**
	 * MODE is a key name. The four strings below are lower-case mode values and form a separate
	 * set from MODE_DRM and MODE_STREAMING.
	 */
	String MODE = "mode";
	
	String MODE_CLOSE = "close";
	String MODE_END = "end";
	String MODE_PLAY = "play";
	String MODE_START = "start";

	String IDS = "ids";

	/**
	 * Every entry is a constant of this interface, in the order written, but adding a key above
	 * does not add it here. STATUS, DATA, MODE, START_TIME and CALLBACK_URL, for example, are not
	 * in the array. The array reference is final, but any code that can reach the array can still
	 * reassign its elements.
	 */
	String[] arrKeyPlaySet = {
			CODE,
			MESSAGE, 
			SITE_ID, 
			SITE_NAME, 
			USER_ID, 
			PID, 
			REQ_VERSION, 
			IMAGE_URL, 
			FILE_NAME, 
			VIDEO_QUALITY, 
			VIDEO_QUALITY_NAME, 
			IS_CERT, 
			CERT_START_TIME, 
			CERT_END_TIME, 
			DURATION_TIME, 
			TOTAL_LENGTH,
			USER_KEY,
			ETC_INFO, 
			EXT_INFO,
			PID,
			COURSE_ID, 
			COURSE_NAME, 
			COURSE_IMAGE_URL, 
			TEACHER_NAME, 
			LECTURE_ID, 
			LECTURE_NAME, 
			LECTURE_IMAGE_URL, 
			COURSE_SEQ, 
			LECTURE_SEQ, 
			INFO_URL, 
			LMS_URL, 
			LMS_TIME, 
			AUTH_URL, 
			AUTH_TIME, 
			LIMIT_USE_TIME,
			USE_LIMIT_MESSAGE, 
			MRL,
			VOD_URL, 
			PLAY_TITLE, 
			VOD_TITLE, 
			SUBTITLES_LIST, 
			SUBTITLES_URL, 
			SUBTITLES_PATH, 
			SUBTITLES_CHARSET, 
			DURATION_TIME, 
			IS_SHOW_PLAY_CUR_TIME_MSG, 
			PLAY_CUR_TIME, 
			STUDY_TIME, 
			PROGRESS_TIME, 
			BOOKMARK_LIST, 
			BOOKMARKOFF, 
			EXT_INFO,
			IS_LOCAL_PLAY, 	// Local Play 여부
			FILE_ID,		// File Id
			LMS_ID,			// LMS Id
			IS_DRM_AUTH, 
			DRM_URL, 
			DRM_TIME, 
			DRM_ID, 
			DEVICE_INFO, 
			DOWN_URL, 
			IDS, 
			CONTENTS,
			FILE_TITLE,
			COURSE_URL,
			SORT_SEQ,
			GAME_URL,	// 게임 URL
			REQUEST_URL
	};

	/**
	 * This is a positive result code with the same digits as ERROR_NO_INTENT but the opposite
	 * sign, so tests on results must compare signed values.
	 */
	int RES_BLANK_DOWNLOAD_INTENT = 1001;
}
