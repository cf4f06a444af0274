package unnamed;

import android.text.TextUtils;

/**
 * Repository of static methods related to the processing of string flags.
 * 
 * A string flag is a string containing a binary sequence of "1" and "0" characters.
 */
public final class StringFlags {
    
    /** Returns true if the flag represented by the specified index is set to 1 */
    public static boolean isFlagSet(String flagsAsString, int index) {
        // Empty or too short input reads as unset. The index must not be negative.
        return !TextUtils.isEmpty(flagsAsString) && flagsAsString.length() >= index + 1 
                && flagsAsString.substring(index, index + 1).equals("1");
    }
    
    /** Returns the sequence with the flag at the specified position set to 1 or 0 */
    public static String withFlagSet(String flagsAsString, int position, boolean checked) {
        // NOTE: 1111111111 = ALL
        // 0000000000 = NONE
        if (TextUtils.isEmpty(flagsAsString)) {
            // Empty input counts as ten set flags. For example, position 2 unchecked gives
            // "1101111111".
            flagsAsString = "1111111111";
        }
        // The string is never extended, so a position past its end throws.
        if (TextUtils.isEmpty(flagsAsString) || flagsAsString.length() < position+1) {
            throw new IllegalArgumentException("The string is too short according to the index passed as parameter!");
        }
        return flagsAsString.substring(0, position)
                + (checked ? "1" : "0") 
                + flagsAsString.substring(position+1, flagsAsString.length());
    } 
    
}
