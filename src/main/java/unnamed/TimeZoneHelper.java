/*
 * Fills a spinner with time zones grouped by raw UTC offset and preselects the group matching a
 * given zone. A static TimeZoneList builds the filtered, ID-sorted zones once. populateTimeZones
 * folds them into one TimeZoneEntry per distinct offset, sorts the entries from highest to lowest
 * offset and hands them to Navigator.fillSpinner.
 */
package unnamed;

import android.text.TextUtils;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * This enables selectors to contain time zone items.
 *
 */
public class TimeZoneHelper {

    private static final String tag = TimeZoneHelper.class.getSimpleName();

    /**
     * This wraps a time zone object in order to print easy descriptions,
     * including its raw UTC offset and the names of the locations grouped under it.
     *
     */
    public static final class TimeZoneEntry {

        /**
         * First zone of the group; its raw offset stands for the whole entry, and
         * populateTimeZones only adds zones with that same offset.
         */
        public TimeZone zone;
        /**
         * Comma-joined city names. It stays null until the first addZone call, so toString needs
         * at least one addZone first.
         */
        private String label;

        public TimeZoneEntry(TimeZone zone) {
            this.zone = zone;
        }

        public final void addZone(TimeZone zone) {
            String locationName = zone.getID().replaceAll(".*/", "");
            locationName = locationName.replaceAll("_", " ");
            label = TextUtils.isEmpty(label) ? locationName : (label + ", " + locationName);
        }

        /**
         * Labels shorter than 50 characters are shown whole. A longer label is cut after the first
         * comma separator at or past index 50 and ends with "...". For example, a 70-character
         * label with a separator at index 55 keeps 57 characters. With no separator there, the
         * label stays whole.
         */
        @Override
        public final String toString() {
            String text;
            // For 19800000 ms, 19800000/3600000 gives 5 and (19800000/60000)%60 = 330%60 gives 30,
            // so the text reads "(UTC + 05:30)". For -12600000 the parts come out as -3 and -30,
            // and Math.abs turns the text into "(UTC - 03:30)".
            text = String.format(
                "(UTC %s %02d:%02d) %s",
                zone.getRawOffset() >= 0 ? "+" : "-",
                Math.abs((zone.getRawOffset()             ) / 3600000),
                Math.abs((zone.getRawOffset() / 60000) % 60           ),
                label.length() < 50
                ? label
                : label.indexOf(", ", 50) == -1
                ? label
                : (label.substring(0, label.indexOf(", ", 50) + 2) + "...")
            );
            return text;
        }
    }

    static final class TimeZoneList {
        private List<TimeZone> zones = null;
        public final List<TimeZone> getZones() {
            if (zones == null) {
                zones = new ArrayList<TimeZone>();
                for (String zoneId : TimeZone.getAvailableIDs()) {
                    // Keeps two-level IDs under the eight listed regions, such as Europe/Paris,
                    // and drops deeper ones such as America/Indiana/Indianapolis. IDs like UTC
                    // never match.
                    if (
                        zoneId.matches("^(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.*") &&
                        !zoneId.matches("^(Africa|America|Asia|Atlantic|Australia|Europe|Indian|Pacific)/[a-zA-Z_]*/.*")
                    ) {
                        zones.add(TimeZone.getTimeZone(zoneId));
                    }
                }
                // Sorting by ID also orders the city names inside each group label, because
                // grouping keeps this order.
                Collections.sort(zones, new Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return ((TimeZone)a).getID().compareTo(((TimeZone)b).getID());
                    }
                });
            }
            return zones;
        }
    }


    ////////////////////////////////////////////////////////////
    /// Cache /////////////////////////////////////////////////
    //////////////////////////////////////////////////////////


    private static TimeZoneList zoneCache = new TimeZoneList();


    /**
     * A null or empty zoneId uses the device default, and TimeZone.getTimeZone maps an unknown ID
     * to GMT, offset 0. Raw offsets leave out daylight saving, so zones that differ only in summer
     * time share one entry.
     */
    public static void populateTimeZones(Spinner target, String zoneId) {
        Integer selectedOffset = null;
        {
            TimeZone zone = TimeZone.getTimeZone(TextUtils.isEmpty(zoneId) ? TimeZone.getDefault().getID() : zoneId);
            selectedOffset = zone.getRawOffset();
        }
        List<Object> zones = new ArrayList<Object>();
        for (int i = 0 ; i < zoneCache.getZones().size() ; i++) {
            TimeZone zone = zoneCache.getZones().get(i);
            
            // A linear search finds an entry with the same raw offset. A zone joins the first such
            // entry; otherwise it starts a new one and also names itself in it.
            boolean wereGrouped = false;
            for (int j = 0 ; j < zones.size() ; j++) {
                if (zone.getRawOffset() == ((TimeZoneEntry)zones.get(j)).zone.getRawOffset()) {
                    ((TimeZoneEntry)zones.get(j)).addZone(zone);
                    wereGrouped = true;
                    break;
                }
            }
            if (!wereGrouped) {
                TimeZoneEntry grouped = new TimeZoneEntry(zone);
                grouped.addZone(zone);
                zones.add(grouped);
            }
        }
        Collections.sort(zones, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                // Compares b to a, so entries run from the largest offset down, for example
                // +05:30, then 00:00, then -05:00.
                return Integer.valueOf(((TimeZoneEntry)b).zone.getRawOffset()).compareTo(Integer.valueOf(((TimeZoneEntry)a).zone.getRawOffset()));
            }
        });
        Navigator.fillSpinner(target, R.string.select_time_zone, zones.toArray());
        
        Integer focusedOffset = selectedOffset == null ? TimeZone.getDefault().getRawOffset() : selectedOffset;
        // Each adapter item is cast to TimeZoneEntry, and offsets are distinct across entries, so
        // at most one position is selected. If no entry matches, no selection is made here.
        SpinnerAdapter adapter = target.getAdapter();
        for (int i = 0 ; i < adapter.getCount() ; i++) {
            if (((TimeZoneEntry)adapter.getItem(i)).zone.getRawOffset() == focusedOffset) {
                target.setSelection(i);
            }
        }
    }
}
