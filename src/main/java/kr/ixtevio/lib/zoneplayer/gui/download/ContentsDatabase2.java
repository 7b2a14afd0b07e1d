/*
 * Reads rebuild each object from its JSON column; request rows also take their id from the
 * download_id column. A field can therefore be searched or sorted on only if it is copied into a
 * column when written. Updates load the stored object, change one or two fields, then write JSON
 * and columns together through fileValues or courseValues so the two stay in step. Key text
 * columns never hold NULL, because nonNull stores an empty string instead. One process-wide
 * instance with synchronized methods serializes every read and write.
 */
package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * The local store: the download request queue, the downloaded lecture files and their courses.
 * Each row keeps its object as JSON beside the columns that are searched and ordered by.
 */
public class ContentsDatabase2 extends SQLiteOpenHelper {

    private static final String DB_NAME = "contents2.db";
    /**
     * onUpgrade does nothing, so a schema change made while this stays 1 reaches only freshly
     * created databases.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_DOWNLOAD_REQ = "download_req";
    private static final String TABLE_FILE_INFO = "file_info";
    private static final String TABLE_COURSE_INFO = "course_info";

    /**
     * Built once from the application context, so no screen's context is held for the life of the
     * process.
     */
    private static ContentsDatabase2 instance;

    /**
     * Serializes whole objects into each table's data column and reads them back; one Gson
     * instance serves every call.
     */
    private final Gson gson = new Gson();

    private ContentsDatabase2(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized ContentsDatabase2 getInstance(Context context) {
        if (instance == null) {
            instance = new ContentsDatabase2(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // download_id is the caller-chosen key; ord sets the queue order, and download_id breaks
        // ties.
        db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD_REQ + " (download_id INTEGER PRIMARY KEY, ord INTEGER,"
                + " download_time INTEGER, site_id TEXT, user_id TEXT, lecture_id TEXT, file_name TEXT, data TEXT)");
        // file_id is the key that record in DownloadService4 builds as siteID plus ":" plus
        // fileName; lecture_seq orders within a course, lecture_all_seq across all lectures.
        db.execSQL("CREATE TABLE " + TABLE_FILE_INFO + " (file_id TEXT PRIMARY KEY, site_id TEXT, user_id TEXT,"
                + " course_id TEXT, lecture_id TEXT, file_name TEXT, lecture_seq INTEGER, lecture_all_seq INTEGER,"
                + " create_time INTEGER, data TEXT)");
        // A composite key, so the same course ID may exist under different sites.
        db.execSQL("CREATE TABLE " + TABLE_COURSE_INFO + " (site_id TEXT, course_id TEXT, course_seq INTEGER,"
                + " data TEXT, PRIMARY KEY (site_id, course_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- download requests

    public synchronized ArrayList<ZoneDownloadReqData> getDownloadReqInfo() {
        ArrayList<ZoneDownloadReqData> list = new ArrayList<>();
        // Ordered by position, then by id for rows that share a position.
        try (Cursor cursor = getReadableDatabase().query(TABLE_DOWNLOAD_REQ, new String[]{"download_id", "data"},
                null, null, null, null, "ord, download_id")) {
            while (cursor.moveToNext()) {
                ZoneDownloadReqData data = gson.fromJson(cursor.getString(1), ZoneDownloadReqData.class);
                // The column is the row's key, so the id comes from there rather than from the
                // JSON.
                data.downloadID = cursor.getInt(0);
                list.add(data);
            }
        }
        return list;
    }

    public synchronized int getDownloadReqInfoCount() {
        // Counts every queued request, for all sites and users.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_DOWNLOAD_REQ);
    }

    /**
     * The highest download id in the queue, 0 when it is empty.
     */
    public synchronized int getLastIndexDownloadReq() {
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT IFNULL(MAX(download_id), 0) FROM " + TABLE_DOWNLOAD_REQ, null);
    }

    public synchronized boolean existDownloadReqInfo(ZoneDownloadReqData data) {
        // Null fields become empty strings here just as they did on insert, so a null and an empty
        // field match each other.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_DOWNLOAD_REQ,
                "site_id = ? AND user_id = ? AND lecture_id = ? AND file_name = ?",
                new String[]{nonNull(data.siteID), nonNull(data.userID), nonNull(data.lectureID), nonNull(data.fileName)}) > 0;
    }

    public synchronized boolean existFileByDownloadReq(ZoneDownloadReqData data) {
        // Leaves out the user, so a file already downloaded by any user of the site counts as
        // present.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_FILE_INFO,
                "site_id = ? AND lecture_id = ? AND file_name = ?",
                new String[]{nonNull(data.siteID), nonNull(data.lectureID), nonNull(data.fileName)}) > 0;
    }

    /**
     * Stores the request under downloadID (which it takes on) at position order.
     */
    public synchronized void addDownloadReqInfo(ZoneDownloadReqData data, int downloadID, int order, long downloadTime) {
        // Stamped onto the object before serialization, so the JSON and the columns carry the same
        // id and time.
        data.downloadID = downloadID;
        data.downloadTime = downloadTime;
        ContentValues values = new ContentValues();
        values.put("download_id", downloadID);
        values.put("ord", order);
        values.put("download_time", downloadTime);
        values.put("site_id", nonNull(data.siteID));
        values.put("user_id", nonNull(data.userID));
        values.put("lecture_id", nonNull(data.lectureID));
        values.put("file_name", nonNull(data.fileName));
        values.put("data", gson.toJson(data));
        // CONFLICT_REPLACE overwrites an existing row with the same downloadID instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE_DOWNLOAD_REQ, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteAllDownloadReq() {
        getWritableDatabase().delete(TABLE_DOWNLOAD_REQ, null, null);
    }

    public synchronized int deleteDownloadReq(int downloadID) {
        // Returns the number of rows deleted: 0 when the id was not queued, otherwise 1, since
        // download_id is the key.
        return getWritableDatabase().delete(TABLE_DOWNLOAD_REQ, "download_id = ?", new String[]{String.valueOf(downloadID)});
    }

    // ---- downloaded files

    /**
     * Records a downloaded file, placed after the files already recorded.
     */
    public synchronized void addFileInfo(ZoneDownloadData data) {
        // Places the file last in the all-lectures list: with the highest stored value at 4 it
        // gets 5, and on an empty table IFNULL yields 0, so it gets 1. The read and the insert run
        // under the same lock.
        data.lectureAllSeq = (int) DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT IFNULL(MAX(lecture_all_seq), 0) + 1 FROM " + TABLE_FILE_INFO, null);
        // A file with an existing fileID replaces the old row and, through the value set above,
        // also moves to the end.
        getWritableDatabase().insertWithOnConflict(TABLE_FILE_INFO, null, fileValues(data), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Builds the row from the object's current fields, so every writer of file_info goes through
     * here to keep columns and JSON matching.
     */
    private ContentValues fileValues(ZoneDownloadData data) {
        ContentValues values = new ContentValues();
        values.put("file_id", data.fileID);
        values.put("site_id", nonNull(data.siteID));
        values.put("user_id", nonNull(data.userID));
        values.put("course_id", nonNull(data.courseID));
        values.put("lecture_id", nonNull(data.lectureID));
        values.put("file_name", nonNull(data.fileName));
        values.put("lecture_seq", data.lectureSeq);
        values.put("lecture_all_seq", data.lectureAllSeq);
        values.put("create_time", data.createTime);
        values.put("data", gson.toJson(data));
        return values;
    }

    /**
     * Shared query for file_info; only the data column is read, so results reflect the JSON alone.
     */
    private ArrayList<ZoneDownloadData> queryFiles(String selection, String[] args, String orderBy) {
        ArrayList<ZoneDownloadData> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_FILE_INFO, new String[]{"data"},
                selection, args, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                list.add(gson.fromJson(cursor.getString(0), ZoneDownloadData.class));
            }
        }
        return list;
    }

    /**
     * Unsorted form: files in download order.
     */
    public synchronized ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID, String courseID) {
        return getAllFileInfoDetail(siteID, courseID, false);
    }

    /**
     * The files of the site, of one course unless courseID is blank; sorted, in the saved order of
     * the course or, without a course, of the list of all lectures, else in download order.
     */
    public synchronized ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID, String courseID, boolean sorted) {
        boolean allList = StringUtil.isBlank(courseID);
        // For example, a blank courseID with sorted set gives "lecture_all_seq, create_time"; a
        // course gives "lecture_seq, create_time"; unsorted always gives "create_time".
        String order = sorted ? (allList ? "lecture_all_seq" : "lecture_seq") + ", create_time" : "create_time";
        if (allList) {
            return queryFiles("site_id = ?", new String[]{nonNull(siteID)}, order);
        }
        return queryFiles("site_id = ? AND course_id = ?", new String[]{nonNull(siteID), courseID}, order);
    }

    public synchronized ZoneDownloadData getFileInfoDetail(String fileID) {
        ArrayList<ZoneDownloadData> list = queryFiles("file_id = ?", new String[]{nonNull(fileID)}, null);
        // file_id is the key, so at most one row matches.
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized ArrayList<ZoneDownloadData> getFileInfoByCourseID(String siteID, String userID, String courseID) {
        // A null userID drops the user from the filter and returns that course's files for every
        // user.
        if (userID == null) {
            return queryFiles("site_id = ? AND course_id = ?", new String[]{nonNull(siteID), nonNull(courseID)}, "lecture_seq, create_time");
        }
        return queryFiles("site_id = ? AND user_id = ? AND course_id = ?",
                new String[]{nonNull(siteID), userID, nonNull(courseID)}, "lecture_seq, create_time");
    }

    public synchronized void deleteFileInfoDetail(ZoneDownloadData data) {
        getWritableDatabase().delete(TABLE_FILE_INFO, "file_id = ?", new String[]{nonNull(data.fileID)});
    }

    /**
     * Saves the file's place: in the list of all lectures with isAllList, else in its course.
     */
    public synchronized void updateFileInfoSeq(ZoneDownloadData data, boolean isAllList) {
        // Works on the stored copy, so only the sequence field is taken from data; its other
        // fields are not written.
        ZoneDownloadData stored = getFileInfoDetail(data.fileID);
        // An unknown file is ignored rather than inserted.
        if (stored == null) {
            return;
        }
        if (isAllList) {
            stored.lectureAllSeq = data.lectureAllSeq;
        } else {
            stored.lectureSeq = data.lectureSeq;
        }
        // fileValues writes the new value both into its column, used for ordering, and into the
        // JSON.
        getWritableDatabase().update(TABLE_FILE_INFO, fileValues(stored), "file_id = ?", new String[]{data.fileID});
    }

    /**
     * Saves where playback stopped (seconds) and the progress in percent; a null progressTime keeps
     * the stored one.
     */
    public synchronized void saveStudyProgress(String fileID, String playCurTime, String studyTime, String progressTime, int percent) {
        // A file that is not recorded is skipped without error.
        ZoneDownloadData stored = getFileInfoDetail(fileID);
        if (stored == null) {
            return;
        }
        stored.playCurTime = playCurTime;
        if (progressTime != null) {
            stored.progressTime = progressTime;
        }
        // percent is stored as given; no range is enforced.
        stored.progressRate = percent;
        // Columns are rewritten from the stored object, so sequence and key columns keep their
        // values.
        getWritableDatabase().update(TABLE_FILE_INFO, fileValues(stored), "file_id = ?", new String[]{fileID});
    }

    // ---- courses

    /**
     * Records a course unless it is recorded already.
     */
    public synchronized void addCourseInfo(CourseInfoData data) {
        ContentValues values = courseValues(data);
        // CONFLICT_IGNORE keeps the first row for a site and course, so later downloads do not
        // change its name or courseSeq; updateCourseInfo does.
        getWritableDatabase().insertWithOnConflict(TABLE_COURSE_INFO, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * course_seq is copied into its own column because getCourseInfoDataBySiteID sorts by it.
     */
    private ContentValues courseValues(CourseInfoData data) {
        ContentValues values = new ContentValues();
        values.put("site_id", nonNull(data.siteID));
        values.put("course_id", nonNull(data.courseID));
        values.put("course_seq", data.courseSeq);
        values.put("data", gson.toJson(data));
        return values;
    }

    public synchronized ArrayList<CourseInfoData> getCourseInfoDataBySiteID(String siteID) {
        ArrayList<CourseInfoData> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_COURSE_INFO, new String[]{"data"},
                "site_id = ?", new String[]{nonNull(siteID)}, null, null, "course_seq")) {
            while (cursor.moveToNext()) {
                list.add(gson.fromJson(cursor.getString(0), CourseInfoData.class));
            }
        }
        return list;
    }

    public synchronized void updateCourseInfo(CourseInfoData data) {
        // Matches on both key columns; a course not yet recorded is left unrecorded, since update
        // inserts nothing.
        getWritableDatabase().update(TABLE_COURSE_INFO, courseValues(data), "site_id = ? AND course_id = ?",
                new String[]{nonNull(data.siteID), nonNull(data.courseID)});
    }

    public synchronized void deleteCourseInfo(String siteID, String courseID) {
        getWritableDatabase().delete(TABLE_COURSE_INFO, "site_id = ? AND course_id = ?", new String[]{nonNull(siteID), nonNull(courseID)});
    }

    /**
     * Key and filter columns store "" for null, because in SQL a NULL never equals a bound
     * argument and such rows could not be found again.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
