/*
 * Drives drag-to-reorder and swipe-to-delete for the rows of a TrainingSessionAdapter through
 * ItemTouchHelper. getMovementFlags decides per row which gestures are allowed. onMove and
 * onSwiped forward the resulting adapter positions to the adapter's moveInterval and
 * removeIntervalAt. onChildDraw fades a row as it is swiped away.
 */
package it.brivira.rungpstracker.adapter;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ItemSwipeCallback extends ItemTouchHelper.Callback {

    private final TrainingSessionAdapter listener;

    public ItemSwipeCallback(TrainingSessionAdapter listener) {
        super();
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    /**
     * Rows start with vertical drag and swipe in every horizontal direction. The header and footer
     * positions reported by the adapter get no movement, and neither does any row while the
     * adapter is not editable.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.START | ItemTouchHelper.END;
        if (viewHolder != null && listener != null) {
            int position = viewHolder.getAdapterPosition();
            if (position == listener.getHeaderPosition() || position == listener.getFooterPosition()) {
                // non è consentito spostare le view header e footer
                dragFlags = 0;
                swipeFlags = 0;
            }
        }
        if (listener != null && !listener.isEditable()) {
            dragFlags = 0;
            swipeFlags = 0;
        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Called for each step of a drag with the source and target adapter positions; returning
        // true tells ItemTouchHelper the move was accepted, so the drag continues from the new
        // position.
        listener.moveInterval(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.removeIntervalAt(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Alpha falls linearly with horizontal travel: on a 1000 px wide list, a swipe of -250 px
        // gives 1 - 250/1000 = 0.75, reaching 0 at full width.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            float alpha = 1 - (Math.abs(dX)/ recyclerView.getWidth());
            viewHolder.itemView.setAlpha(alpha);
        }
        // The super call still applies the dX and dY translation to the row.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
