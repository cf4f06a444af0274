package com.ixlara.ecat.commonui.dragndroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import unnamed.SortableListAdapter;

/**
 * A list whose rows the user reorders by dragging. A drag starts when a row is touched on its drag
 * handle (the view whose id the SortableListAdapter gives by getCapacity()); an image of the row
 * follows the finger and, on release, the adapter is told to move the row from where it was to the
 * row under the finger.
 */
public class DragNDropListView extends ListView {

    /** An adapter whose entries can be moved. */
    public interface DragNDropAdapter {
        void moveItem(int oldPosition, int newPosition);
    }

    private int dragPosition = INVALID_POSITION;
    private Bitmap dragImage;
    private int dragY;
    private int touchOffsetY;
    private final Rect handleRect = new Rect();

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getHandleId() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof SortableListAdapter ? ((SortableListAdapter) adapter).getCapacity() : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragY = (int) ev.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                drop((int) ev.getY());
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                return true;
            default:
                return true;
        }
    }

    /** Starts dragging the row at (x, y) when the point lies on that row's drag handle. */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || !(getAdapter() instanceof DragNDropAdapter)) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row != null ? row.findViewById(getHandleId()) : null;
        if (handle == null) {
            return false;
        }
        handle.getHitRect(handleRect);
        // The handle's rectangle is relative to its parent; bring it into the row's coordinates.
        for (View parent = (View) handle.getParent(); parent != null && parent != row;
             parent = (View) parent.getParent()) {
            handleRect.offset(parent.getLeft(), parent.getTop());
        }
        if (!handleRect.contains(x - row.getLeft(), y - row.getTop())) {
            return false;
        }
        dragPosition = position;
        dragY = y;
        touchOffsetY = y - row.getTop();
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragImage));
        }
        row.setVisibility(INVISIBLE);
        invalidate();
        return true;
    }

    private void drop(int y) {
        int target = pointToPosition(getWidth() / 2, y);
        if (target == INVALID_POSITION) {
            target = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        int from = dragPosition;
        stopDrag();
        if (target != INVALID_POSITION && target != from) {
            ((DragNDropAdapter) getAdapter()).moveItem(from, target);
        }
        // Redraws the rows from the adapter's new order without resetting it.
        invalidateViews();
    }

    private void stopDrag() {
        View row = getChildAt(dragPosition - getFirstVisiblePosition());
        if (row != null) {
            row.setVisibility(VISIBLE);
        }
        dragPosition = INVALID_POSITION;
        if (dragImage != null) {
            dragImage.recycle();
            dragImage = null;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragPosition != INVALID_POSITION && dragImage != null) {
            canvas.drawBitmap(dragImage, 0, dragY - touchOffsetY, null);
        }
    }
}
