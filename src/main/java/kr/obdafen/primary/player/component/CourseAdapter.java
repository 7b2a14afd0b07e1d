/*
 * RecyclerView adapter that lists courses as rows and supports a select mode in which taps toggle
 * per-row flags. The flags live in a Boolean list kept parallel to the course list: setCourseList
 * and removeItem rebuild it as all false, addItem inserts false at the same index, and move swaps
 * both lists together. Rows show a thumbnail, teacher, name and an end and remaining time line,
 * greyed out when a certified course has no time left. The info button opens a dialog with the
 * download date and total size read from ContentsDatabase2 and also serves as the drag handle. Row
 * taps and long presses go to CourseAdapterListener, and dialog buttons go to
 * OnItemDialogListener.
 */
package kr.obdafen.primary.player.component;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.obdafen.primary.player.R;
import kr.obdafen.primary.player.miscellaneous.ACTION_MODE;
import kr.obdafen.primary.player.miscellaneous.IModeChangeListener;
import kr.obdafen.primary.player.miscellaneous.OnItemDialogListener;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IModeChangeListener {
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Replaced in place by setCourseList, never reassigned, so getCourseList always hands out this
     * same list.
     */
    private List<CourseInfoData> courseList;
    private ItemTouchHelperExtension itemTouchHelperExtension;
    /**
     * When true, rows show the selection view instead of the info button and a row tap toggles its
     * flag instead of notifying the listener.
     */
    private boolean selectMode;
    /**
     * One flag per course at the same index; getSelected returns this live list.
     */
    private ArrayList<Boolean> selectedList;
    /**
     * Stays null with the one-argument constructor, in which case the course-page and delete
     * buttons do nothing.
     */
    OnItemDialogListener<CourseInfoData> onItemDialogListener;
    private CourseAdapterListener listener;

    public CourseAdapter(Context context) {
        this.context = context;
        this.courseList = new ArrayList<>();
        selectedList = new ArrayList<>();
        this.layoutInflater = LayoutInflater.from(this.context);
    }

    public CourseAdapter(Context context, OnItemDialogListener<CourseInfoData> onItemDialogListener) {
        this.context = context;
        this.courseList = new ArrayList<>();
        selectedList = new ArrayList<>();
        this.layoutInflater = LayoutInflater.from(this.context);
        this.onItemDialogListener = onItemDialogListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = layoutInflater.inflate(R.layout.row_course, parent, false);
        ItemBaseViewHolder viewHolder = new ItemBaseViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemBaseViewHolder viewHolder = (ItemBaseViewHolder) holder;
        viewHolder.bind(courseList.get(position));
    }

    @Override
    public int getItemCount() {
        return courseList.size();
    }

    @Override
    public void changeMode(ACTION_MODE action) {
        // The action is ignored; every call just flips select mode and redraws all rows.
        toggleSelectMode();
    }

    public void setOnSelectedListener(CourseAdapterListener listener) {
        this.listener = listener;
    }
    /**
     * Copies the items, so later changes to the caller's list do not reach the adapter, and resets
     * every flag to false; it does not notify RecyclerView, which updateList adds.
     */
    public void setCourseList(List<CourseInfoData> courseList) {
        if (this.courseList != null) {
            this.courseList.clear();
            this.courseList.addAll(courseList);
        }
        selectedList.clear();
        for (int i = 0 ; i < this.courseList.size(); i++){
            selectedList.add(false);
        }
    }

    public void updateList(List<CourseInfoData> list) {
        setCourseList(list);
        notifyDataSetChanged();
    }

    public ArrayList<CourseInfoData> getCourseList(){
        // The cast holds because both constructors create an ArrayList and only its contents
        // change afterwards.
        return (ArrayList<CourseInfoData>) this.courseList;
    }

    public CourseInfoData getItem(int position) {
        return courseList.get(position);
    }

    public void setItemTouchHelperExtension(ItemTouchHelperExtension extension) {
        this.itemTouchHelperExtension = extension;
    }
    public void addItem(CourseInfoData courseInfo) {
        courseList.add(courseInfo);
        notifyItemInserted(courseList.size() - 1);
        selectedList.add(false);
    }

    public int addItem(int position, CourseInfoData courseInfo) {
        // Positions past the end are clamped: with 3 courses, position 7 inserts at 3 and returns
        // 3.
        if (position > courseList.size()) {
            position = courseList.size();
        }
        courseList.add(position, courseInfo);
        notifyItemInserted(position);
        // The new, unselected flag goes in at the same position, so every flag stays with its course.
        selectedList.add(position, false);
        return position;
    }


    public void removeItem(CourseInfoData courseInfo){
        // indexOf compares with equals and finds the first match; if nothing matches, nothing
        // changes.
        int pos = courseList.indexOf(courseInfo);

        if(pos > -1) {
            courseList.remove(pos);
            notifyItemRemoved(pos);
            // Rebuilding all flags as false keeps the flag list the same length as the shortened
            // course list, at the cost of dropping every selection.
            setSelectedAll(false);
        }
    }

    /**
     * Replaces the flags with exactly one value per current course.
     */
    private void setSelectedAll(boolean bool) {
        selectedList.clear();
        for (int i = 0 ; i < courseList.size(); i++) {
            selectedList.add(bool);
        }
    }

    /**
     * Swaps the two courses together with their selection flags.
     */
    public void move(int from, int to) {
        // For adjacent positions, as in one drag step, a swap gives the same order as the move
        // reported below: A, B, C with from 1 and to 2 becomes A, C, B.
        Collections.swap(courseList, from, to);
        Collections.swap(selectedList, from, to);
        notifyItemMoved(from, to);
    }

    /**
     * Clears every flag, leaves select mode and redraws all rows.
     */
    public void releaseSelectMode() {
        setSelectedAll(false);

        selectMode = false;
        notifyDataSetChanged();
    }

    public void toggleSelectMode() {
        selectMode = !selectMode;
        notifyDataSetChanged();
    }

    public ArrayList<Boolean> getSelected() {
        return selectedList;
    }

    /**
     * Works as a toggle and enters select mode: flags false, true, false become all false, while
     * all-false flags become all true.
     */
    public void setSelectAll() {
        selectMode = true;
        if (selectedList.contains(true)) {
            setSelectedAll(false);
        } else {
            setSelectedAll(true);
        }
        notifyDataSetChanged();
    }


    /**
     * Does not notify, so rows keep their current look until they are bound again.
     */
    public void setSelectMode(boolean select) {
        selectMode = select;
    }

    public boolean getSeleteMode() {
        return selectMode;
    }

    private void setSelectItem(int position, ItemBaseViewHolder holder) {
        // A row that is being removed has no adapter position.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Flips the flag, then shows or hides the mask by its new value; the writes inside the
        // branches store that same value again.
        selectedList.set(position, !selectedList.get(position));

        if (selectedList.get(position)) {
            selectedList.set(position, true);
            holder.viewSelectMask.setVisibility(View.VISIBLE);
        } else {
            selectedList.set(position, false);
            holder.viewSelectMask.setVisibility(View.GONE);
        }
    }


    /**
     * Builds the "date / size" text from the course's downloaded files: the date comes from the
     * first file's createTime and the sizes are summed, and with no files the no_contents string
     * is returned.
     */
    private String getSizeInformation(String siteID, String courseID) {
        String strDateSize ="";
        // Queried synchronously on the thread that opens the dialog.
        ArrayList<ZoneDownloadData> arrDownloadFiles = ContentsDatabase2.getInstance(context).getAllFileInfoDetail(siteID, courseID);
        long totalSize = 0;
        if (arrDownloadFiles != null && arrDownloadFiles.size() > 0) {
            strDateSize = Lib.getDateFormat(arrDownloadFiles.get(0).createTime);
            for (ZoneDownloadData data : arrDownloadFiles) {
                totalSize += data.fileSize;
            }

            // The int product 1073741824 fits in an int and is widened for the long comparison; a
            // total of 1610612736 bytes shows as 1.5 GB, while 524288000 bytes stays below it and
            // shows as 500 MB.
            if (totalSize > 1024 * 1024 * 1024) {
                String strSize = Lib.getFormatDouble(totalSize / (1024.0 * 1024.0 * 1024.0));
                strDateSize += " / " + strSize + " GB";
            } else {
                String strSize = Lib.getFormatDouble(totalSize / (1024.0 * 1024.0));
                strDateSize += " / " + strSize + " MB";
            }
        } else {
            strDateSize = context.getString(R.string.no_contents);
        }

        return strDateSize;
    }

    /**
     * The position is fixed when the dialog opens and is sent back with -1 for the course-page
     * button and -2 for delete; the close button only dismisses.
     */
    private void dialogCourseInformation(final int position, final CourseInfoData courseInfoData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_Dialog_Information));
        builder.setTitle(courseInfoData.courseName);

        String strSiteId = courseInfoData.siteID;
        String strCourseId = courseInfoData.courseID;
        builder.setMessage(courseInfoData.teacherName + "\n" + getSizeInformation(strSiteId, strCourseId));
        builder.setPositiveButton(R.string.go_course_page, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onItemDialogListener != null) {
                    onItemDialogListener.onItemDialogTab(position, -1, courseInfoData);
                }
            }
        });

        builder.setNegativeButton(R.string.delete_course, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onItemDialogListener != null) {
                    onItemDialogListener.onItemDialogTab(position, -2, courseInfoData);
                }
            }
        });
        builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    class ItemBaseViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivCourseThumb;
        TextView tvTeacher;
        TextView tvCourseName;
        TextView tvEndTime;
        View viewLayoutCourse;
        View viewInfo;
        View viewSelectMode;
        View viewSelectMask;
        boolean isDrag;

        ItemBaseViewHolder(View v) {
            super(v);
            ivCourseThumb = (CircleImageView) v.findViewById(R.id.iv_course_thumb);
            tvTeacher = v.findViewById(R.id.tv_teacher);
            tvCourseName = v.findViewById(R.id.tv_course_name);
            tvEndTime = v.findViewById(R.id.tv_end_time);
            viewLayoutCourse = v.findViewById(R.id.row_course);
            // This one view is both the info button and the drag handle.
            viewInfo = v.findViewById(R.id.iv_reorder);
            viewSelectMode = v.findViewById(R.id.select_mode);
            viewSelectMask = v.findViewById(R.id.select_mask);
        }

        void bind(CourseInfoData data) {
            // A recycled row may still have the expired look, so each bind starts from the plain one.
            ivCourseThumb.clearColorFilter();
            // Copies the teacher's text colors onto the name, undoing the light color an expired
            // row may have set.
            tvCourseName.setTextColor(tvTeacher.getTextColors());
            // Three looks: an uncertified course shows the no_expired text; a certified one with
            // remaining time above 0 shows normally; a certified one with 0 or less gets a grey
            // thumbnail and a light name.
            if (data.isCert) {
                if (data.intRemainTime > 0) {
                    // A positive resource id wins; otherwise Picasso loads the local image file,
                    // showing the placeholder until it arrives.
                    if (data.courseImageResID > 0) {
                        ivCourseThumb.setImageResource(data.courseImageResID);
                    } else {
                        Picasso.with(context).
                                load("file://" + data.courseImagePath)
                                .placeholder(R.drawable.ic_account_circle)
                                .into(ivCourseThumb);
                    }

                    tvTeacher.setText(data.teacherName);
                    tvCourseName.setText(data.courseName);
                    // The end and remaining time line appears only when both values are non-blank,
                    // otherwise a dash.
                    if (StringUtil.isNotBlank(data.endTime) && StringUtil.isNotBlank(data.remainTime)) {
                        tvEndTime.setText(context.getString(R.string.end_time) + ": " + data.endTime + " " + context.getString(R.string.remain_time) + ": " + data.remainTime + context.getString(R.string.day));
                    } else {
                        tvEndTime.setText("-");
                    }
                } else {

                    if (data.courseImageResID > 0) {
                        ivCourseThumb.setImageResource(data.courseImageResID);
                    } else {
                        Picasso.with(context).
                                load("file://" + data.courseImagePath)
                                .placeholder(R.drawable.ic_account_circle)
                                .into(ivCourseThumb);
                    }
                    setGrayScale(ivCourseThumb);
                    tvCourseName.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.font_light, context.getTheme()));
                    tvTeacher.setText(data.teacherName);
                    tvCourseName.setText(data.courseName);
                    if (StringUtil.isNotBlank(data.endTime) && StringUtil.isNotBlank(data.remainTime)) {
                        tvEndTime.setText(context.getString(R.string.end_time) + ": " + data.endTime + " " + context.getString(R.string.remain_time) + ": " + data.remainTime + context.getString(R.string.day));
                    } else {
                        tvEndTime.setText("-");
                    }
                }
            } else {
                if (data.courseImageResID > 0) {
                    ivCourseThumb.setImageResource(data.courseImageResID);
                } else {
                    Picasso.with(context).
                            load("file://" + data.courseImagePath)
                            .placeholder(R.drawable.ic_account_circle)
                            .into(ivCourseThumb);
                }
                tvTeacher.setText(data.teacherName);
                tvCourseName.setText(data.courseName);
                tvEndTime.setText(context.getString(R.string.no_expired));
            }



            // The position is read at click time rather than bind time, so it stays correct after
            // rows move.
            viewInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    dialogCourseInformation(position, courseList.get(getAdapterPosition()));
                }
            });
            // The info button is also the row's handle: moving a finger on it drags the row.
            if (itemTouchHelperExtension != null) {
                viewInfo.setOnTouchListener(itemTouchHelperExtension.dragHandle(this));
            }

            // In select mode the selection view replaces the info button, so the info dialog and
            // drag handle cannot be reached.
            if (selectMode) {
                viewSelectMode.setVisibility(View.VISIBLE);
                viewInfo.setVisibility(View.GONE);
                // The adapter position can be NO_POSITION (-1) during layout changes; such a row
                // shows no mask until it is bound again.
                if (getAdapterPosition() != RecyclerView.NO_POSITION && selectedList.get(getAdapterPosition())) {
                    viewSelectMask.setVisibility(View.VISIBLE);
                } else {
                    viewSelectMask.setVisibility(View.GONE);
                }
            } else {
                viewSelectMode.setVisibility(View.GONE);
                viewSelectMask.setVisibility(View.GONE);
                viewInfo.setVisibility(View.VISIBLE);
            }
            viewLayoutCourse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode) {
                        // setSelectItem ignores NO_POSITION, so a tap on a row being removed
                        // changes nothing.
                        setSelectItem(getAdapterPosition(), ItemBaseViewHolder.this);
                    } else {
                        if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                            final CourseInfoData myCourse = courseList.get(getAdapterPosition());
                            // isCert and intRemainTime go with the position so the listener can
                            // tell expired courses apart without reading the list.
                            listener.onItemSelectedListener(getLayoutPosition(), myCourse.isCert, myCourse.intRemainTime);
                        }
                    }
                }
            });
            viewLayoutCourse.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        // Long press reports in either mode; returning true consumes it so no
                        // click follows.
                        listener.onDeleteSelectedListener(getLayoutPosition());
                    }
                    return true;
                }
            });
        }

    }

    /**
     * A saturation of 0 removes all color, leaving the image in greyscale.
     */
    private void setGrayScale(ImageView iv) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        iv.setColorFilter(filter);
    }


    /**
     * Carries the site and course ids into CourseInfoDetailAsyncTask and brings the date and size
     * text back out, along with the builder that should display it.
     */
    private class CourseInfoDetail {
        AlertDialog.Builder builder;
        String strSiteId;
        String strCourseId;
        String strDateSize;

        CourseInfoDetail(String siteId, String courseId, AlertDialog.Builder builder) {
            this.strSiteId = siteId;
            this.strCourseId = courseId;
            this.builder = builder;
        }
    }


    /**
     * Does the same date and size work as getSizeInformation, but in the background, and then sets
     * the result as the builder's message on the UI thread.
     */
    private class CourseInfoDetailAsyncTask extends AsyncTask<CourseInfoDetail, Void, CourseInfoDetail> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected CourseInfoDetail doInBackground(CourseInfoDetail... detail) {
            // Only the first argument is used.
            ArrayList<ZoneDownloadData> arrDownloadFiles = ContentsDatabase2.getInstance(context).getAllFileInfoDetail(detail[0].strSiteId, detail[0].strCourseId);
            long totalSize = 0;
            if (arrDownloadFiles != null && arrDownloadFiles.size() > 0) {
                String strDateSize = Lib.getDateFormat(arrDownloadFiles.get(0).createTime);
                for (ZoneDownloadData data : arrDownloadFiles) {
                    totalSize += data.fileSize;
                }
                if (totalSize > 1024 * 1024 * 1024) {
                    String strSize = Lib.getFormatDouble(totalSize / (1024.0 * 1024.0 * 1024.0));
                    strDateSize += " / " + strSize + " GB";
                } else {
                    String strSize = Lib.getFormatDouble(totalSize / (1024.0 * 1024.0));
                    strDateSize += " / " + strSize + " MB";
                }

                detail[0].strDateSize = strDateSize;
            } else {
                detail[0].strDateSize = context.getString(R.string.no_contents);
            }
            return detail[0];
        }

        @Override
        protected void onPostExecute(CourseInfoDetail detail) {
            super.onPostExecute(detail);
            // setMessage on a builder affects only dialogs created from it afterwards.
            if(detail.builder != null) {
                detail.builder.setMessage(detail.strDateSize);
            }
        }
    }

    /**
     * Receives row taps, with the course's certification state and remaining time, and long
     * presses, both by position.
     */
    public interface CourseAdapterListener {
        void onItemSelectedListener(int position, boolean isCert, int intRemainTime);

        void onDeleteSelectedListener(int position);
    }
}
