/*
 * Holds one course as it is saved as JSON in the course_info table, keyed by siteID and courseID,
 * and ordered by courseSeq.
 */
package kr.ixtevio.lib.zoneplayer.data;

/**
 * One downloaded course.
 */
public class CourseInfoData {
    public String siteID;
    public String courseID;
    public String courseName;
    public String teacherName;
    public boolean isCert;
    public int intRemainTime;
    public int courseImageResID;
    public String courseImagePath;
    public String endTime;
    public String remainTime;
    public int courseSeq;
    public String courseURL;
}
