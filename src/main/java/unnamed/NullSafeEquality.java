/*
 * Equality test in which two nulls are equal and null never equals a non-null value.
 */
package unnamed;

public final class NullSafeEquality {
    public static boolean equalsNullSafe(Object object1, Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }
}
