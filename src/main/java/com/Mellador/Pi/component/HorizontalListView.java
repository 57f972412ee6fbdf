/*
 * Shows every adapter item as one child in a single row, child i holding item i, and shifts the
 * row left by scrollOffset. Touches never reach the children: dispatchTouchEvent hands them to a
 * GestureDetector, whose scroll callback moves the offset and whose tap and long-press callbacks
 * find the child under the finger. A drag, setSelection, setAdapter and adapter notifications all
 * end in requestLayout. onLayout then rebuilds all children from the adapter and clamps the offset
 * to the row's width.
 */
package com.Mellador.Pi.component;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays the adapter's items out side by side and scrolls them with a horizontal drag. A tap on an
 * item calls the OnItemClickListener and a long press the OnItemLongClickListener. The items are
 * display-only: touches go to the list, not to the item views.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /** How far the row is scrolled left, in pixels. */
    private int scrollOffset = 0;
    /**
     * Index stored by setSelection without checking it against the adapter; setAdapter resets it.
     */
    private int selectedPosition = INVALID_POSITION;
    private GestureDetector gestureDetector;

    /**
     * Both callbacks only request a layout, and onLayout asks the adapter for every item again, so
     * added or removed items appear on the next pass.
     */
    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return isEnabled();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so a finger moving from x 300
                // to 280 gives 20 and the offset grows by 20, moving the items left. A scrolling
                // parent is told not to take the gesture over.
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollOffset += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = positionAt(e);
                // A tap in the padding or in the empty space after the last item hits no child and
                // is not consumed.
                if (position == INVALID_POSITION) {
                    return false;
                }
                return performItemClick(getChildAt(position), position, adapter.getItemId(position));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionAt(e);
                OnItemLongClickListener listener = getOnItemLongClickListener();
                if (position != INVALID_POSITION && listener != null) {
                    listener.onItemLongClick(HorizontalListView.this, getChildAt(position), position,
                            adapter.getItemId(position));
                }
            }
        });
    }

    /** Item under the touch point, or INVALID_POSITION. Child i shows item i. */
    private int positionAt(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        // Child bounds and the event's x and y are both in this view's coordinates; right and
        // bottom are exclusive, so a point on the border between two items belongs to the right
        // one.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        scrollOffset = 0;
        selectedPosition = INVALID_POSITION;
        // Dropping the children now keeps onLayout from handing the previous adapter's views to
        // the new adapter as convertViews.
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        boolean shown = selectedPosition >= 0 && selectedPosition < getChildCount();
        return shown ? getChildAt(selectedPosition) : null;
    }

    /** Selects an item and scrolls it to the left edge. */
    @Override
    public void setSelection(int position) {
        selectedPosition = position;
        if (position >= 0 && position < getChildCount()) {
            // Adding the child's distance from the left padding brings it exactly there: with
            // padding 10 and offset 40, a child at left 310 gives offset 340, and the next layout
            // places it at 10 - 340 + 340 = 10. Near the end of the row the clamp in onLayout can
            // stop it short.
            scrollOffset += getChildAt(position).getLeft() - getPaddingLeft();
            requestLayout();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The current children are kept aside so each can go back to the adapter as the
        // convertView for the same position.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        if (adapter == null) {
            return;
        }
        // Every item is built and measured, so the row's full width is known for clamping the scroll.
        boolean reuse = adapter.getViewTypeCount() == 1;
        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        // The height is fixed to the content area; the width is unspecified so each child takes
        // its own width.
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, reuse && i < old.length ? old[i] : null, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, lp, true);
            child.measure(getChildMeasureSpec(widthSpec, 0, lp.width),
                    getChildMeasureSpec(heightSpec, 0, lp.height));
            total += child.getMeasuredWidth();
        }
        int visible = right - left - getPaddingLeft() - getPaddingRight();
        // This keeps the offset in 0..total - visible. If the row is narrower than the view, that
        // upper bound is negative and the outer max pins the offset to 0. With total 900 and
        // visible 600, a stored 450 becomes 300.
        scrollOffset = Math.max(0, Math.min(scrollOffset, total - visible));
        int x = getPaddingLeft() - scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        invalidate();
    }
}
