/*
 * Drives animated vertical scrolling by pairing an Android Scroller with a Handler message loop
 * and reports the movement to a ScrollListener as integer deltas. A fling seen by the
 * GestureDetector, or a call to startScroll, starts the Scroller and posts message 0. Each handled
 * message advances the Scroller, reports the change since lastY and reposts itself until the
 * Scroller finishes. When message 0 finishes, finishScroll calls onFlingEnd and switches to
 * message 1, whose finish calls onScrollEnd, but only if beginScroll set scrollStarted.
 * startScroll calls beginScroll, but a fling alone does not.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

public final class ScrollerController {
    Handler handler;
    int lastY;
    public float scrollDelta;
    private final int scrollMessage = 0;
    private final int stopMessage = 1;
    boolean scrollStarted;

    public Scroller scroller;
    public GestureDetector gestureDetector;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public final boolean onScroll(MotionEvent motionEvent, MotionEvent e2, float distanceX, float distanceY) {
          return true;
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The fling always starts at y 0 with the velocity negated. Example: velocityY 1000
            // becomes a fling velocity of -1000, so curY moves negative and the reported deltas
            // are positive. The minY and maxY limits of minus and plus Integer.MAX_VALUE leave the
            // fling effectively unbounded.
            lastY = 0;
            scroller.fling(0, lastY, 0, (int)-velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
            scheduleMessage(0);
            return true;
        } };
    public ScrollerController.ScrollListener listener;
    public Context context;

    public ScrollerController(Context context, ScrollerController.ScrollListener listener) {
        // The no-argument Handler binds to the Looper of the thread that constructs this
        // controller, so every message, and each listener callback made from handleMessage, runs
        // on that thread.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                scroller.computeScrollOffset();
                int curY = scroller.getCurrY();
                // The delta is the previous position minus the current one. Example: lastY 0 and
                // curY -30 give a delta of 30 to onScrolled; the next pass then measures from -30.
                int delta = lastY - curY;
                lastY = curY;
                if (delta != 0) {
                    ScrollerController.this.listener.onScrolled(delta);
                }

                // Once the current position equals the final one, the Scroller is forced finished,
                // so the loop stops without waiting out the rest of the animation's duration.
                if (Math.abs(curY - scroller.getFinalY()) <= 0) {
                    scroller.getFinalY();
                    scroller.forceFinished(true);
                }

                if (scroller.isFinished()) {
                    if (msg.what == 0) {
                        finishScroll();
                    } else if (scrollStarted) {
                        listener.onScrollEnd();
                        scrollStarted = false;
                    }
                } else {
                    // Reposting the same what value keeps the same phase running; each pass is
                    // queued right away rather than on a fixed frame interval.
                    handler.sendEmptyMessage(msg.what);
                }
            }
        };

        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
        this.listener = listener;
        this.context = context;
    }

    public final void startScroll(int distance) {
        // Any running animation is stopped and lastY reset to 0 because the new scroll also starts
        // at y 0; a stale lastY would add a jump to the first delta.
        scroller.forceFinished(true);
        lastY = 0;
        scroller.startScroll(0, 0, 0, distance, 400);
        scheduleMessage(0);
        beginScroll();
    }

    /**
     * This only halts the Scroller. The next pending message finds it finished and still goes
     * through finishScroll or onScrollEnd as usual.
     */
    public final void stopScroll() {
        scroller.forceFinished(true);
    }

    final void scheduleMessage(int what) {
        // Removing both message kinds before sending leaves exactly one loop message queued, so a
        // fling during a running scroll does not start a second loop.
        cancelMessages();
        handler.sendEmptyMessage(what);
    }

    public final void cancelMessages() {
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    public final void finishScroll() {
        listener.onFlingEnd();
        scheduleMessage(1);
    }

    public final void beginScroll() {
        if (!scrollStarted) {
            scrollStarted = true;
            listener.onScrollStart();
        }
    }

    public interface ScrollListener {
        void onFlingEnd();
        void onScrollStart();
        void onScrolled(int delta);
        void onScrollEnd();
    }


}
