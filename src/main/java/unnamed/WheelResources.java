/*
 * Holds two drawable resource ids for the wheel widget as compile-time constants.
 */
package unnamed;

public final class WheelResources {
    public static final class WheelDrawableIds {
        public static final int wheel_bg = 2131231240;
        public static final int wheel_val = 2131231241;
    }
}
