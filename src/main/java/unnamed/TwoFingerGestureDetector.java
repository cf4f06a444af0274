package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Gesture detector for two simultaneous touches.
 *
 *
 */
public class TwoFingerGestureDetector {

    private static final String logTag = TwoFingerGestureDetector.class.getSimpleName();

    private final float edgeSlop;
    private float maxX;
    private float maxY;
    private MotionEvent startEvent;
    private MotionEvent lastEvent;
    private float startPressure;
    private float currentPressure;
    private boolean inProgress;
    private boolean pointersInBounds;
    private final Context context;
    private final GestureListener listener;

    /**
     * The x coordinate of the gesture focus.
     */
    public float focusX;

    /**
     * The y coordinate of the gesture focus.
     */
    public float focusY;

    /**
     * The x-span between the touch points.
     */
    public float spanX;
    /**
     * The y-span between the touch points.
     */
    public float spanY;

    public double rotationAngle;
    public double scaleFactor;
    public double skewFactor;
    public float deltaX;
    public float deltaY;
    private long timeDelta;

    /**
     * List of methods to be implemented when using a {@link TwoFingerGestureDetector}.
     *
     */
    public interface GestureListener {

        /**
         * Called while the gesture is in progress.
         *
         * @param detector The detector.
         * @return true if the current event should become the new start event, false otherwise.
         */
        boolean shouldScale(TwoFingerGestureDetector detector);

        /**
         * Called when a two-finger gesture may begin.
         *
         * @return true if the gesture is in progress from now on, false otherwise.
         */
        boolean shouldCancel();
    }

    public static class DefaultGestureListener implements GestureListener {

        @Override
        public boolean shouldScale(TwoFingerGestureDetector detector) {
            return false;
        }

        @Override
        public boolean shouldCancel() {
            return true;
        }
    }

    /**
     * Creates a gesture detector with the supplied listener.
     *
     * @param context  the application's context
     * @param listener the listener invoked for all the callbacks.
     */
    public TwoFingerGestureDetector(Context context, GestureListener listener) {
        final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        this.context = context;
        this.listener = listener;
        this.edgeSlop = viewConfiguration.getScaledEdgeSlop();
    }

    /**
     * @param event the motion event
     * @return true to indicate that the event is consumed, false otherwise.
     */
    @SuppressWarnings("deprecation")
    public final boolean onTouchEvent(MotionEvent event) {

        try {
            final int action = event.getAction();

            if (!inProgress) {
                // not in progress
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN: {

                        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                        maxX = metrics.widthPixels - edgeSlop;
                        maxY = metrics.heightPixels - edgeSlop;

                        reset(); // Start fresh

                        startEvent = MotionEvent.obtain(event);
                        timeDelta = 0;

                        updateFromEvent(event);

                        final boolean pointerOut = isOutOfBounds(edgeSlop, maxX, maxY, event);

                        if (pointerOut) {
                            pointersInBounds = true;
                        } else {
                            inProgress = listener.shouldCancel();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {

                        if (!pointersInBounds) {
                            break;
                        }

                        final boolean pointerOut = isOutOfBounds(edgeSlop, maxX, maxY, event);

                        if (!pointerOut) {
                            pointersInBounds = false;
                            inProgress = listener.shouldCancel();
                        }
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {
                        if (!pointersInBounds) {
                            break;
                        }

                        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                        if (pointerIndex == 0) {
                            pointerIndex = 1;
                        } else {
                            pointerIndex = 0;
                        }
                        focusX = event.getX(pointerIndex);
                        focusY = event.getY(pointerIndex);
                        break;
                    }

                    default:
                        break;
                }
            } else {
                // in progress
                switch (action & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_MOVE: {

                        updateFromEvent(event);
                        // Only accept the event if our relative pressure is within
                        // a certain limit - this can help filter shaky data as a
                        // finger is lifted.
                        if (currentPressure / startPressure > 0.67f) {
                            if (listener.shouldScale(this)) {
                                startEvent.recycle();
                                startEvent = MotionEvent.obtain(event);
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_POINTER_UP: {

                        updateFromEvent(event);
                        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                        if (pointerIndex == 0) {
                            pointerIndex = 1;
                        } else {
                            pointerIndex = 0;
                        }
                        focusX = event.getX(pointerIndex);
                        focusY = event.getY(pointerIndex);

                        reset();
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL:
                        reset();
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Logger.logError(logTag, e);
            return false;
        }
        return true;
    }

    /**
     * Checks both pointers against the screen edges and moves the focus to a pointer within bounds.
     *
     * @return true if at least one pointer is out of bounds, false otherwise.
     */
    private boolean isOutOfBounds(final float minBound, final float maxX, final float maxY, MotionEvent event) {

        final float oneX = event.getRawX();
        final float oneY = event.getRawY();
        final float twoX = getAdjustedX(event);
        final float twoY = getAdjustedY(event);
        final boolean oneOutOfBounds = oneX < minBound || oneY < minBound || oneX > maxX || oneY > maxY;
        final boolean twoOutOfBounds = twoX < minBound || twoY < minBound || twoX > maxX || twoY > maxY;
        final boolean pointerOut;

        if (oneOutOfBounds && twoOutOfBounds) {
            pointerOut = true;
            // Both pointers are out of bounds, so set focus = (-1, -1) so that the calling code knows that we're
            // dealing with the unfortunate situation of having no good points
            focusX = -1.0f;
            focusY = -1.0f;
        } else if (oneOutOfBounds) {
            pointerOut = true;
            // Point 1 is out of bounds, so just use point 2
            focusX = event.getX(1);
            focusY = event.getY(1);

        } else if (twoOutOfBounds) {
            pointerOut = true;
            // Point 2 is out of bounds, so just use point 1
            focusX = event.getX(0);
            focusY = event.getY(0);

        } else {
            // None of the points are out of bounds, so act as usual
            pointerOut = false;
        }

        return pointerOut;
    }

    private static float getAdjustedX(MotionEvent event) {
        return event.getX() - event.getRawX() + event.getX(1);
    }

    private static float getAdjustedY(MotionEvent event) {
        return event.getY() - event.getRawY() + event.getY(1);
    }

    private void updateFromEvent(MotionEvent event) {

        if (lastEvent != null) {
            lastEvent.recycle();
        }
        lastEvent = MotionEvent.obtain(event);

        rotationAngle = -1.0;
        scaleFactor = -1.0;
        skewFactor = -1.0;

        final MotionEvent startEvent = this.startEvent;

        final float startOne_x = startEvent.getX(0);
        final float startOne_y = startEvent.getY(0);
        final float startTwo_x = startEvent.getX(1);
        final float startTwo_y = startEvent.getY(1);

        final float one_x = event.getX(0);
        final float one_y = event.getY(0);
        final float two_x = event.getX(1);
        final float two_y = event.getY(1);

        final float newDeltaX = (two_x - one_x);
        final float newDeltaY = (two_y - one_y);

        spanX = startTwo_x - startOne_x;
        spanY = startTwo_y - startOne_y;
        deltaX = newDeltaX;
        deltaY = newDeltaY;

        focusX = one_x + 0.5f * newDeltaX;
        focusY = one_y + 0.5f * newDeltaY;

        timeDelta = event.getEventTime() - startEvent.getEventTime();

        currentPressure = event.getPressure(0) + event.getPressure(1);
        final float startOnePressure = startEvent.getPressure(0);
        startPressure = startOnePressure + startEvent.getPressure(1);
    }

    private void reset() {

        if (startEvent != null) {
            startEvent.recycle();
            startEvent = null;
        }
        if (lastEvent != null) {
            lastEvent.recycle();
            lastEvent = null;
        }
        pointersInBounds = false;
        inProgress = false;
    }
}
