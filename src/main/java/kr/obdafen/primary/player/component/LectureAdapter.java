/*
 * Shows downloaded lectures in a RecyclerView, each row with its name, its duration plus either a
 * certificate end date or a no-expiry text, and its progress. A parallel selectedList keeps one
 * Boolean flag per lecture at the same index, and every add, move and remove updates or rebuilds
 * it to keep the two lists aligned. A select mode, flipped through changeMode or toggleSelectMode,
 * swaps the info button for a selection marker and makes row taps flip flags. Outside select mode,
 * taps and long presses go to LectureAdapterListener. The info button opens a dialog whose delete
 * button reports to OnItemDialogListener, and it doubles as a drag handle once
 * setItemTouchHelperExtension has been called.
 */
package kr.obdafen.primary.player.component;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import kr.obdafen.primary.player.R;
import kr.obdafen.primary.player.miscellaneous.ACTION_MODE;
import kr.obdafen.primary.player.miscellaneous.IModeChangeListener;
import kr.obdafen.primary.player.miscellaneous.OnItemDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.util.Lib;

public class LectureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IModeChangeListener {

    /**
     * Used for inflating rows, reading strings and theming the dialog.
     */
    private Context context;
    private List<ZoneDownloadData> lectureList;
    /**
     * Read by bind at the holder's adapter position, so it must be at least as long as
     * lectureList.
     */
    private ArrayList<Boolean> selectedList;
    /**
     * setSelectMode changes this without notifying, so rows show the new mode only when they are
     * next bound.
     */
    private boolean selectMode;
    private LayoutInflater layoutInflater;
    private LectureAdapterListener listener;

    /**
     * Stays null until setItemTouchHelperExtension is called. Rows bound before that get no drag
     * handle.
     */
    private ItemTouchHelperExtension itemTouchHelperExtension;
    /**
     * Set only by the second constructor. When it is null, the dialog's delete button does
     * nothing.
     */
    OnItemDialogListener<ZoneDownloadData> onItemDialogListener;

    public LectureAdapter(Context context) {
        this.context = context;
        lectureList = new ArrayList();
        selectedList = new ArrayList();
        this.layoutInflater = LayoutInflater.from(this.context);
    }

    public LectureAdapter(Context context, OnItemDialogListener<ZoneDownloadData> onItemDialogListener) {
        this.context = context;
        lectureList = new ArrayList();
        selectedList = new ArrayList();
        this.onItemDialogListener = onItemDialogListener;
        this.layoutInflater = LayoutInflater.from(this.context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses one layout, and viewType is ignored.
        View view = this.layoutInflater.inflate(R.layout.row_lecture, parent, false);
        return new ItemBaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemBaseViewHolder) holder).bind(lectureList.get(position));
    }

    @Override
    public int getItemCount() {
        return lectureList.size();
    }

    @Override
    public void changeMode(ACTION_MODE actionMode) {
        toggleSelectMode();
    }

    /**
     * The adapter passes layout positions to both callbacks.
     */
    public interface LectureAdapterListener {

        public void onItemSelectedListener(int position);

        public void onDeleteSelectedListener(int position);
    }

    public void setOnSelectedListener(LectureAdapterListener listener) {
        this.listener = listener;
    }

    class ItemBaseViewHolder extends RecyclerView.ViewHolder {

        TextView tvLectureName;
        TextView tvDurationEndTime;
        ProgressBar pbProgress;
        View viewInfo;
        View layoutLecture;
        View viewSelectMode;
        View viewSelectMask;

        boolean isDrag;

        /**
         * Views are looked up once per holder. ItemTouchHelperCallback later shifts layoutLecture
         * during a swipe.
         */
        ItemBaseViewHolder(View itemView) {
            super(itemView);

            tvLectureName = itemView.findViewById(R.id.tv_lecture_name);
            tvDurationEndTime = itemView.findViewById(R.id.tv_duration_end_time);
            pbProgress = itemView.findViewById(R.id.pb_progress);
            layoutLecture = itemView.findViewById(R.id.row_lecture);
            viewInfo = itemView.findViewById(R.id.iv_reorder);
            viewSelectMode = itemView.findViewById(R.id.select_mode);
            viewSelectMask = itemView.findViewById(R.id.select_mask);
        }

        /**
         * Listeners and visibilities are set again on every bind because holders are recycled
         * between lectures.
         */
        void bind(final ZoneDownloadData lecture) {
            tvLectureName.setText(lecture.lectureName);

            // A positive isCert picks the certificate end date, and otherwise the no-expiry text
            // is shown.
            if(lecture.isCert > 0) {
                try {

                    // durationTime holds seconds as text, so "90" becomes 90000 ms. If it is not a
                    // number, only the second part is shown.
                    long durationTime = Long.parseLong(lecture.durationTime) * 1000;
                    tvDurationEndTime.setText(Lib.millisToString(durationTime) + " / " + getFormatDate(lecture.certEndTime));
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                    tvDurationEndTime.setText(getFormatDate(lecture.certEndTime));
                }
            } else {
                try {

                    long durationTime = Long.parseLong(lecture.durationTime) * 1000;
                    tvDurationEndTime.setText(Lib.millisToString(durationTime) + " / " + context.getString(R.string.no_expired));
                } catch (NumberFormatException ne) {
                    ne.printStackTrace();
                    tvDurationEndTime.setText(context.getString(R.string.no_expired));
                }
            }

            pbProgress.setProgress(lecture.progressRate);

            viewInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not bind time, so it stays correct after
                    // moves; a row being removed has none.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    dialogLectureInformation(getAdapterPosition(), lectureList.get(getAdapterPosition()));
                }
            });

            // The info button is also the row's handle: moving a finger on it drags the row.
            if (itemTouchHelperExtension != null) {
                viewInfo.setOnTouchListener(itemTouchHelperExtension.dragHandle(this));
            }

            /**
             * 선택 모드일때...
             */
            if(selectMode) {
                viewSelectMode.setVisibility(View.VISIBLE);
                viewInfo.setVisibility(View.GONE);

                // Depends on selectedList having an entry at this position; a shorter list throws
                // here. During layout changes the position can be NO_POSITION (-1): no mask then.
                if(getAdapterPosition() != RecyclerView.NO_POSITION && selectedList.get(getAdapterPosition())) {
                    viewSelectMask.setVisibility(View.VISIBLE);
                } else {
                    viewSelectMask.setVisibility(View.GONE);
                }
            } else {
                viewSelectMode.setVisibility(View.GONE);
                viewSelectMask.setVisibility(View.GONE);
                viewInfo.setVisibility(View.VISIBLE);
            }

            // Captured so the anonymous listeners refer to this holder.
            final ItemBaseViewHolder holder = this;
            layoutLecture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // In select mode, a tap flips this row's flag. Otherwise it reports the layout
                    // position to the listener.
                    if(selectMode) {
                        setSelectItem(getAdapterPosition(), holder);
                    } else {
                        if (listener != null) {
                            listener.onItemSelectedListener(getLayoutPosition());
                        }
                    }
                }
            });

            // Returning true consumes the long press, so no click follows it.
            layoutLecture.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(listener != null) {
                        listener.onDeleteSelectedListener(holder.getLayoutPosition());
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Copies the entries into the adapter's own list and rebuilds the flags as all false, so 3
     * lectures give [false, false, false].
     */
    public void updateList(List<ZoneDownloadData> list) {
        lectureList.clear();
        lectureList.addAll(list);

        selectedList.clear();
        for(int i=0; i<lectureList.size(); i++) {
            selectedList.add(false);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy. Changes made through it do not touch
     * selectedList or notify the view.
     */
    public ArrayList<ZoneDownloadData> getCourseList() {
        return (ArrayList)lectureList;
    }

    public ZoneDownloadData getItem(int position) {
        return lectureList.get(position);
    }

    public void setItemTouchHelperExtension(ItemTouchHelperExtension helperExtension) {
        itemTouchHelperExtension = helperExtension;
    }

    /**
     * The flag is appended at the same last index as the lecture.
     */
    public void addItem(ZoneDownloadData lecture) {
        lectureList.add(lecture);
        notifyItemInserted(lectureList.size() - 1);

        selectedList.add(false);
    }

    /**
     * An index past the end is clamped to append; the clamped index is returned. The new flag goes
     * in at the same index, so every flag stays with its lecture.
     */
    public int addItem(int index, ZoneDownloadData lecture) {
        // A negative index is not clamped, and ArrayList.add throws for it.
        if(index > lectureList.size()) {
            index = lectureList.size();
        }

        lectureList.add(index, lecture);
        notifyItemInserted(index);

        selectedList.add(index, false);
        return index;
    }

    /**
     * indexOf matches by equals. If the lecture is absent it returns -1, and nothing happens. The
     * flags are then rebuilt to the new size rather than removed one by one, which also clears
     * every selection.
     */
    public void removeItem(ZoneDownloadData lecture) {
        int i = lectureList.indexOf(lecture);
        if(i > -1) {
            lectureList.remove(i);
            notifyItemRemoved(i);

            setSelectedAll(false);
        }
    }

    /**
     * An index out of range throws before anything changes. After a removal, all selection is
     * cleared.
     */
    public void removeItem(int index) {
        lectureList.remove(index);
        selectedList.remove(index);
        notifyItemRemoved(index);

        setSelectedAll(false);
    }

    /**
     * Rebuilds the flags to exactly lectureList's size, all set to b.
     */
    private void setSelectedAll(boolean b) {
        selectedList.clear();
        for(int i=0; i< lectureList.size(); i++) {
            selectedList.add(b);
        }
    }

    /**
     * Swaps the lecture entries together with their selection flags.
     */
    public void move(int from, int to) {
        // This swaps rather than shifts. For adjacent positions, such as 2 and 3 in one drag step,
        // a swap is the same as moving the row one place.
        Collections.swap(lectureList, from, to);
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
        // The flags are kept, so entering select mode again shows the earlier selection.
        selectMode = !selectMode;
        notifyDataSetChanged();
    }

    public ArrayList<Boolean> getSelected() {
        return selectedList;
    }

    /**
     * Works as a toggle: if any flag is set, all are cleared, so [true, false] becomes [false,
     * false]. If none is set, all are set, so [false, false] becomes [true, true].
     */
    public void setSelectAll() {
        selectMode = true;

        if(selectedList.contains(true)) {
            setSelectedAll(false);
        } else {
            setSelectedAll(true);
        }

        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public boolean getSeleteMode() {
        return selectMode;
    }

    /**
     * Takes seconds since the epoch and formats them in the default time zone. Calendar.MONTH
     * counts from zero, so January is printed as 01.
     */
    private String getFormatDate(long unix) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unix * 1000L);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DATE);

        return String.format("%04d.%02d.%02d", year, month+1, date);
    }

    /**
     * Updates the mask on the given holder directly, without a notify call, so no rebind happens.
     */
    private void setSelectItem(int position, ItemBaseViewHolder holder) {
        // A row that is being removed has no adapter position.
        if(position == RecyclerView.NO_POSITION) {
            return;
        }
        selectedList.set(position, !selectedList.get(position));
        if(selectedList.get(position)) {
            selectedList.set(position, true);
            holder.viewSelectMask.setVisibility(View.VISIBLE);
        } else {
            selectedList.set(position, false);
            holder.viewSelectMask.setVisibility(View.GONE);
        }
    }

    /**
     * The position and lecture are captured when the dialog opens. Delete only reports them to the
     * listener, and the adapter itself removes nothing.
     */
    private void dialogLectureInformation(final int position, final ZoneDownloadData data) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_Dialog_Information));
        alertDialog.setTitle(data.courseName);
        alertDialog.setMessage(data.lectureName);

        alertDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(onItemDialogListener != null) {
                    onItemDialogListener.onItemDialogTab(position, -1, data);
                }
            }
        });

        alertDialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Closing only dismisses the dialog, and no listener is called.
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }
}
