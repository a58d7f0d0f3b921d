package app.actions;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** Picks the stored day entries of a date range out of the diary preferences. */
public abstract class EntryFilter {
    /**
     * The "day_<ISO date>" entries with String values dated start..end, in date order; other keys
     * and keys whose date does not parse are skipped, as the preferences also hold settings.
     */
    public static Map<String, String> filter(Map<String, ?> all, LocalDate start, LocalDate end) {
        // Null bounds are rejected; a null map gives an empty result.
        if (start == null || end == null) throw new IllegalArgumentException("Missing filter date");
        // Sorted by date itself, not by key text, so years beyond four digits still sort right.
        TreeMap<LocalDate, String> days = new TreeMap<>();
        if (all != null) {
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                if (key == null || !key.startsWith("day_") || !(entry.getValue() instanceof String)) continue;
                LocalDate date;
                try {
                    // substring(4) drops the "day_" prefix; only strict ISO date text parses.
                    date = LocalDate.parse(key.substring(4));
                } catch (DateTimeParseException ignored) {
                    continue;
                }
                // Both bounds inclusive; a start after end gives an empty map.
                if (!date.isBefore(start) && !date.isAfter(end)) days.put(date, (String) entry.getValue());
            }
        }
        // LocalDate.toString gives back the same ISO text the strict parse accepted.
        Map<String, String> result = new LinkedHashMap<>();
        // Keys are rebuilt from the date, so the result keys match those stored.
        for (Map.Entry<LocalDate, String> day : days.entrySet()) result.put("day_" + day.getKey(), day.getValue());
        return result;
    }
}
