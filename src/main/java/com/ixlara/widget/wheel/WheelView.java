/*
 * Shows a window of adapter items centred on currentItem and scrolls them by touch. Touch events
 * add finger movement to scrollingOffset, and settle turns each whole item height of it into a
 * change of currentItem. Each draw calls buildItems, which keeps the off-screen column filled with
 * rows for a range around currentItem. The column is then measured and drawn shifted so that
 * currentItem's row sits between the two lines, moved by the leftover offset. Three fields are
 * shared by all of these: currentItem, firstItem (the adapter index of the column's first row) and
 * scrollingOffset.
 */
package com.ixlara.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.WheelRange;
import unnamed.WheelViewRecycler;

/**
 * A vertical picker that shows a few items of its adapter around the current one, which sits in
 * the middle between two lines. Dragging moves the items; on release the nearest item becomes the
 * current one and the scrolling listeners are told. Item views live in an off-screen
 * LinearLayout that is drawn shifted by the drag; views that leave the shown range go to the
 * WheelViewRecycler and are reused.
 */
public class WheelView extends View {
    /** Index of the item in the middle. */
    public int currentItem;
    /** Cyclic wheels wrap around; this wheel never does, but the recycler reads the flag. */
    public boolean cyclic;
    public WheelAdapter adapter;

    /**
     * Number of rows the wheel's height is measured for; it also sets how wide the built range is.
     */
    private int visibleItems = 5;
    /**
     * Can be negative or past the last item, because the range reaches beyond both ends; those
     * rows get empty text from the adapter.
     */
    private int firstItem;
    /**
     * Pixels the rows are drawn below their resting place; it is positive while the finger moves
     * down.
     */
    private int scrollingOffset;
    private float lastTouchY;
    /**
     * Set on touch down so that listeners are told once per gesture, even when UP is followed by
     * CANCEL.
     */
    private boolean scrolling;
    /**
     * Null until the first build; dropping it forces a full rebuild.
     */
    private LinearLayout itemsLayout;
    private final WheelViewRecycler recycler = new WheelViewRecycler(this);
    private final List<WheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Paint linePaint = new Paint();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.GRAY);
        // The centre lines are 2 dp thick.
        linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setVisibleItems(int count) {
        // Kept at least 1 so the fallback in getItemHeight never divides by zero.
        visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setViewAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Rows made by the old adapter are dropped, and currentItem is clamped to the new item
        // count.
        itemsLayout = null;
        setCurrentItem(currentItem);
        requestLayout();
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** Moves to the item at index, kept within the adapter's items. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemCount();
        // With 10 items, index 12 becomes 9 and index -3 becomes 0; with no adapter or no items it
        // becomes 0.
        currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        scrollingOffset = 0;
        invalidate();
    }

    private void buildItems() {
        if (adapter == null) {
            return;
        }
        if (itemsLayout == null) {
            itemsLayout = new LinearLayout(getContext());
            itemsLayout.setOrientation(LinearLayout.VERTICAL);
            // A new column starts empty and is anchored at the current item until the range below
            // moves it.
            firstItem = currentItem;
        }
        // With visibleItems 5 and currentItem 10, half is 3 and the range starts at 7 with length
        // 7, so partly shown rows exist above and below while dragging.
        int half = visibleItems / 2 + 1;
        WheelRange range = new WheelRange(currentItem - half, 2 * half + 1);
        firstItem = recycler.recycleOutside(itemsLayout, firstItem, range);
        // When every row was recycled, for example after a far jump, the column restarts at the
        // range start.
        if (itemsLayout.getChildCount() == 0) {
            firstItem = range.start;
        }
        // Missing rows above are inserted at position 0 so the children stay in index order.
        while (firstItem > range.start) {
            firstItem--;
            itemsLayout.addView(itemView(firstItem), 0);
        }
        while (firstItem + itemsLayout.getChildCount() <= range.getEnd()) {
            itemsLayout.addView(itemView(firstItem + itemsLayout.getChildCount()));
        }
    }

    private View itemView(int index) {
        boolean valid = index >= 0 && index < adapter.getItemCount();
        // Rows for real items and rows outside the item list take reused views from different
        // recycler pools.
        View convertView = WheelViewRecycler.pollView(valid ? recycler.visibleViews : recycler.recycledViews);
        View view = adapter.getItem(index, convertView, itemsLayout);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void measureItems(int width) {
        buildItems();
        if (itemsLayout != null) {
            // The width is fixed and the height is left free, so the column takes the full height
            // of all its rows.
            itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());
        }
    }

    private int getItemHeight() {
        // The first row's measured height is the item height; the fallback splits the view height
        // and is at least 1, so settle never divides by zero.
        if (itemsLayout != null && itemsLayout.getChildCount() > 0 && itemsLayout.getChildAt(0).getMeasuredHeight() > 0) {
            return itemsLayout.getChildAt(0).getMeasuredHeight();
        }
        return Math.max(1, getHeight() / visibleItems);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (96 * getResources().getDisplayMetrics().density);
        }
        measureItems(width);
        // Asks for exactly visibleItems rows, limited by what the parent allows.
        int height = resolveSize(getItemHeight() * visibleItems, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        // Measured again on every draw, because a drag may have moved currentItem and so the
        // range.
        measureItems(getWidth());
        int itemHeight = getItemHeight();
        // Height 500, item height 100, currentItem 10, firstItem 7 and offset 30 give 200 - 300 +
        // 30 = -70, so row 3 (item 10) lands at 230, 30 px below the centre slot.
        int top = (getHeight() - itemHeight) / 2 - (currentItem - firstItem) * itemHeight + scrollingOffset;
        canvas.save();
        canvas.translate(0, top);
        itemsLayout.draw(canvas);
        canvas.restore();
        int centerTop = (getHeight() - itemHeight) / 2;
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                scrolling = true;
                // Keeps parent containers from taking the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollingOffset += (int) (event.getY() - lastTouchY);
                lastTouchY = event.getY();
                settle(false);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the rest is rounded: with item height 100, an offset of 60 moves one
                // item toward lower indices, while -40 stays on the current item.
                settle(true);
                if (scrolling) {
                    scrolling = false;
                    for (WheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Turns whole item heights of the drag into a new current item; on release the rest too. */
    private void settle(boolean released) {
        int itemHeight = getItemHeight();
        // Positive offsets give positive steps that lower currentItem; during a drag the integer
        // division truncates toward zero, so the remainder stays under one item height.
        int steps = released ? Math.round((float) scrollingOffset / itemHeight) : scrollingOffset / itemHeight;
        int count = adapter.getItemCount();
        int target = Math.max(0, Math.min(currentItem - steps, count - 1));
        // With offset 250, item height 100 and currentItem 5, target is 3 and the offset becomes
        // 250 - 200 = 50.
        scrollingOffset = released ? 0 : scrollingOffset - (currentItem - target) * itemHeight;
        currentItem = target;
        // Stops the drag beyond the first or last item: at currentItem 0 with offset 250, the
        // target clamps to 0 and the offset is cleared here.
        if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
        }
        invalidate();
    }
}
