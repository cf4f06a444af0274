/*
 * Cleans up a comma-separated list by stripping spaces, sorting, dropping duplicates and joining
 * the result with a chosen separator.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CSV helper class.
 */
public final class CsvUtil {

    public static String joinSortedUnique(String csv, String separator, boolean appendSeparator) {
        String result = null;

        // Null or empty input returns null.
        if (!TextUtils.isEmpty(csv)) {
            // Spaces are removed inside tokens too, so "a b, c" gives "ab" and "c".
            String[] idList = csv.replaceAll(" +", "").split(",");
            Arrays.sort(idList);

            List<String> idSet = new ArrayList<>();

            for (String id : idList) {
                // Because the list is sorted, duplicates sit together and only the first is kept,
                // so "b,a,b" becomes a and b.
                if (!idSet.contains(id)) {
                    idSet.add(id);
                }
            }

            result = joinWithSeparator(idSet.toArray(), separator);

            if (result != null && appendSeparator) {
                result += separator;
            }
        }

        return result;
    }

    private static String joinWithSeparator(Object[] objects, String separator) {
        String result = null;

        if (objects != null && objects.length != 0) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < objects.length; i++) {
                sb.append(objects[i]).append(separator);
            }

            result = sb.toString();
            // Removes the separator added after the last item, so a and b with ";" give "a;b".
            result = result.substring(0, result.length() - separator.length());
        }

        return result;
    }

}
