/*
 * Turns touches on a RecyclerView into item click and long-click callbacks. Each intercepted event
 * goes to a GestureDetector whose listener is this object. The press, tap and long-press handlers
 * find the row under the touch point, turn it into an adapter position and call
 * MenuActionListener. onInterceptTouchEvent always returns false, so scrolling and the rows' own
 * touch handling go on as usual.
 */
package it.fenbetra.mycars.Layout.recycler;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerClickHelper extends GestureDetector.SimpleOnGestureListener implements RecyclerView.OnItemTouchListener  {

    private GestureDetector gestureDetector;
    private MenuActionListener listener;
    private RecyclerView recyclerView;

    public RecyclerClickHelper(RecyclerView recyclerView, MenuActionListener listener) {
        // Only recyclerView is checked; the listener is stored as given.
        if (recyclerView != null) {
            this.recyclerView = recyclerView;
            this.listener = listener;
            gestureDetector = new GestureDetector(recyclerView.getContext(), this);
        } else {
            throw new IllegalArgumentException("RecyclerView and Listener arguments can not be null");
        }
    }

    @Override
    public final void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every event passed to onInterceptTouchEvent is fed to gestureDetector, and the result is always false.
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    @Override
    public final void onShowPress(MotionEvent e) {
        View childView = findChildView(e);

        if (childView != null) {
            // The pressed highlight appears once the detector treats the touch as a press; tap and
            // long press clear it again.
            childView.setPressed(true);
        }
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        View childView = findChildView(e);

        if (childView == null) return false;

        childView.setPressed(false);

        // This can be RecyclerView.NO_POSITION (-1) when the row has no adapter position, for
        // example while it is being removed. The listener receives the value unchanged.
        int position = recyclerView.getChildAdapterPosition(childView);
        listener.onItemClick(childView, position);

        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        View childView = findChildView(e);
        if (childView == null) return;

        int position = recyclerView.getChildAdapterPosition(childView);
        listener.onItemLongClick(position);

        childView.setPressed(false);
    }

    private View findChildView(MotionEvent event) {
        return recyclerView.findChildViewUnder(event.getX(), event.getY());
    }

    /**
     * onItemClick receives the row view and its position, while onItemLongClick receives only the
     * position.
     */
    public interface MenuActionListener {
        void onItemClick(View v, int position);
        void onItemLongClick(int position);
    }

}
