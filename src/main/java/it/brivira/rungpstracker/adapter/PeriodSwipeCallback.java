/*
 * Drives drag-to-reorder and swipe-to-dismiss for the rows of a TrainingPlanAdapter through
 * ItemTouchHelper. getMovementFlags allows or blocks gestures per row. onMove and onSwiped hand
 * the adapter positions to onItemMoved and onItemDismissed. onChildDraw fades the row in
 * proportion to its horizontal swipe.
 */
package it.brivira.rungpstracker.adapter;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class PeriodSwipeCallback extends ItemTouchHelper.Callback {

    private final TrainingPlanAdapter listener;

    public PeriodSwipeCallback(TrainingPlanAdapter listener) {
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
     * Vertical drag and all horizontal swipe directions are the default. They are cleared for the
     * header and footer positions the adapter reports, and for every row while the adapter says it
     * is not editable.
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
        // Receives the dragged and target adapter positions at each step of a drag; returning true
        // lets ItemTouchHelper keep dragging from the new place.
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Receives the swiped row's adapter position once the swipe completes; the direction is
        // not used.
        listener.onItemDismissed(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Alpha is 1 minus the swiped fraction of the list width: on a 720 px wide list, a 360
            // px swipe gives 0.5.
            float alpha = 1 - (Math.abs(dX)/ recyclerView.getWidth());
            viewHolder.itemView.setAlpha(alpha);
        }
        // The super call still moves the row by dX and dY.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
