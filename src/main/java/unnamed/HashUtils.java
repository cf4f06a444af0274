/*
 * Folds a value into a running hash seed: each step multiplies the seed by 37 and adds the value's
 * hash, with null adding 0 and arrays recursing element by element.
 */
package unnamed;

import java.lang.reflect.Array;

public final class HashUtils {
    public static int combineHash(int seed, Object value) {
        if (value == null)
            return seed * 37 + 0;
        else if (!value.getClass().isArray())
            return value.hashCode() + seed * 37;
        else {
            // Seed 1 with {1, 2} gives 1*37+1=38, then 38*37+2=1408; an empty array returns the
            // seed unchanged.
            int length = Array.getLength(value);
            int val = seed;
            for (int i = 0; i < length; ++i) {
                val = combineHash(val, Array.get(value, i));
            }
            return val;
        }
    }
}
