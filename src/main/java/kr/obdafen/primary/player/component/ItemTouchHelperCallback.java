/*
 * Sets the row gestures for the course and lecture lists: a vertical drag reorders rows through
 * the adapter's move, and a swipe toward the start only slides the row's inner layout. Long-press
 * drag is off, so a drag can start only from a handle view, such as the one LectureAdapter
 * attaches to its info button.
 */
package kr.obdafen.primary.player.component;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;

public class ItemTouchHelperCallback extends ItemTouchHelperExtension.Callback {

    /**
     * drag, swipe 제한...
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed up and down, and swipe only toward the start edge.
        return makeMovementFlags(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START
        );
    }

    /**
     * 교시 또는 강좌의 위치를 서로 바꿈.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The holder type tells which adapter owns the list, so the matching cast is safe. It
        // always returns true, so every move is accepted.
        if (viewHolder instanceof CourseAdapter.ItemBaseViewHolder) {
            ((CourseAdapter) recyclerView.getAdapter()).move(viewHolder.getLayoutPosition(), target.getLayoutPosition());
        } else if(viewHolder instanceof LectureAdapter.ItemBaseViewHolder) {
            ((LectureAdapter) recyclerView.getAdapter()).move(viewHolder.getLayoutPosition(), target.getLayoutPosition());
        }
        return true;
    }

    /**
     * 교시 또는 강좌의 drag를 방지 함.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

    }

    /**
     * 교시와 강좌의 악센스의 항목을 조절하기 위한 코드.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (viewHolder != null) {
            // The default drawing runs only for a purely vertical offset, which is a drag, so a
            // horizontal swipe never moves the whole item view.
            if(dY != 0 && dX == 0) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            // For a swipe, only the inner row layout is shifted by dX. A dX of 0 moves it back
            // into place.
            if (viewHolder instanceof CourseAdapter.ItemBaseViewHolder) {
                ((CourseAdapter.ItemBaseViewHolder) viewHolder).viewLayoutCourse.setTranslationX(dX);
            } else if(viewHolder instanceof LectureAdapter.ItemBaseViewHolder){
                ((LectureAdapter.ItemBaseViewHolder) viewHolder).layoutLecture.setTranslationX(dX);
            }
        }
    }

}
