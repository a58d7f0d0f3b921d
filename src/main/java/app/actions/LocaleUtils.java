package app.actions;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Diary rules: 22 slots in 9 subtypes, the stored day format, the language choices and the report. */
public abstract class LocaleUtils {
    /** First slot and slot count of each subtype; together they cover slots 0..21 once. */
    public static final int[] SUBTYPE_STARTS = {0, 3, 6, 9, 12, 14, 16, 18, 20};
    /**
     * The lengths sum to 22 (4 x 3 + 5 x 2), the array size checkFlags demands.
     */
    public static final int[] SUBTYPE_LENGTHS = {3, 3, 3, 3, 2, 2, 2, 2, 2};
    /** Settings order: choice 0 follows the device; "ar" is the right-to-left one. */
    public static final String[] LANGUAGE_TAGS = {"system", "en", "de", "fr", "es", "it", "pt", "nl", "pl", "tr", "ar", "ja"};

    /**
     * Slot 13 gives subtype 4 (slots 12..13). Any slot outside 0..21, negatives included, gives
     * -1.
     */
    public static int indexOf(int slot) {
        for (int i = 0; i < SUBTYPE_STARTS.length; i++) {
            if (slot >= SUBTYPE_STARTS[i] && slot < SUBTYPE_STARTS[i] + SUBTYPE_LENGTHS[i]) return i;
        }
        return -1;
    }

    /**
     * True only when every slot of the subtype is set. A partly set subtype is false.
     */
    public static boolean isSet(boolean[] flags, int subtype) {
        checkFlags(flags, "flags");
        checkSubtype(subtype);
        for (int s = SUBTYPE_STARTS[subtype]; s < SUBTYPE_STARTS[subtype] + SUBTYPE_LENGTHS[subtype]; s++) {
            if (!flags[s]) return false;
        }
        return true;
    }

    /** Extras belong to a complete subtype, so clearing its slots drops its extras too. */
    public static void clearSubtype(boolean[] flags, int[] counts, int subtype) {
        checkFlags(flags, "flags");
        checkCounts(counts);
        checkSubtype(subtype);
        // The end index of fill is exclusive, so subtype 4 clears slots 12 and 13 only.
        Arrays.fill(flags, SUBTYPE_STARTS[subtype], SUBTYPE_STARTS[subtype] + SUBTYPE_LENGTHS[subtype], false);
        counts[subtype] = 0;
    }

    /**
     * name only labels the message. Null and any length other than 22 are both rejected.
     */
    public static void checkFlags(boolean[] flags, String name) {
        if (flags == null || flags.length != 22) throw new IllegalArgumentException(name + " must hold 22 flags");
    }

    /** A deadline still counts at its own millisecond. */
    public static boolean isCurrent(long deadline, long now) {
        return now <= deadline;
    }

    /** A plain HashMap, so maps from different sources compare by content alone. */
    public static Map<String, ?> copy(Map<String, ?> map) {
        // A null map gives an empty map, so callers never get null. The copy is shallow, so values
        // are shared.
        return map == null ? new HashMap<String, Object>() : new HashMap<String, Object>(map);
    }

    /** An unknown stored tag falls back to the device, like "system", rather than to some language. */
    public static Locale resolveLocale(String tag, Locale[] systemLocales) {
        // Tags match LANGUAGE_TAGS exactly and case-sensitively, so "EN" falls back to the device.
        if (tag != null && !"system".equals(tag) && Arrays.asList(LANGUAGE_TAGS).contains(tag)) {
            return Locale.forLanguageTag(tag);
        }
        // The first device locale wins. A null or empty array, or a null first entry, uses the JVM
        // default.
        return systemLocales != null && systemLocales.length > 0 && systemLocales[0] != null
                ? systemLocales[0] : Locale.getDefault();
    }

    /** The day's 22 slots; null (no entry) is all clear. */
    public static boolean[] parseFlags(String value) {
        boolean[] flags = new boolean[22];
        // The counts array is thrown away. parseDay still throws on a malformed value.
        parseDay(value, flags, new int[9]);
        return flags;
    }

    /** The day's 9 extras counts; null (no entry) is all zero. */
    public static int[] parseCounts(String value) {
        int[] counts = new int[9];
        // The flags array is thrown away, but its slots are still validated.
        parseDay(value, new boolean[22], counts);
        return counts;
    }

    /** "0/1 x 22|c0,...,c8", the inverse of parseFlags and parseCounts. */
    public static String encodeDay(boolean[] flags, int[] counts) {
        checkFlags(flags, "flags");
        checkCounts(counts);
        // 22 slots, a bar, 8 commas and 9 one-digit counts make 40 characters, so typical values
        // never grow the buffer.
        StringBuilder value = new StringBuilder(48);
        for (boolean flag : flags) value.append(flag ? '1' : '0');
        // The bar goes before count 0 and commas before the rest. All clear with no extras is 22
        // zeros then "|0,0,0,0,0,0,0,0,0".
        for (int i = 0; i < 9; i++) value.append(i == 0 ? '|' : ',').append(counts[i]);
        return value.toString();
    }

    /**
     * Counts each period's set slots plus extras by subtype colour: first green (tier 2), second
     * amber (1), third red (0). Day rows only for days with an entry; week (Monday to Sunday) and
     * month rows for every period in the range, clipped to it, even when it has no entry.
     */
    public static PdfReport buildReport(Map<String, ?> entries, LocalDate start, LocalDate end, Set<ExportSection> sections) {
        // A one-day range, where start equals end, is allowed.
        if (start == null || end == null || start.isAfter(end)) throw new IllegalArgumentException("Invalid report range");
        if (sections == null) sections = Collections.emptySet();
        // Per day, indexed by tier; filtered again so a raw preferences map works too.
        TreeMap<LocalDate, long[]> days = new TreeMap<>();
        for (Map.Entry<String, String> entry : EntryFilter.filter(entries, start, end).entrySet()) {
            boolean[] flags = new boolean[22];
            int[] counts = new int[9];
            parseDay(entry.getValue(), flags, counts);
            long[] tiers = new long[3];
            for (int i = 0; i < 9; i++) {
                long n = counts[i];
                // Extras and set slots add up. Subtype 0 with slots 0..2 set and count 2 adds 5 to
                // its tier.
                for (int s = SUBTYPE_STARTS[i]; s < SUBTYPE_STARTS[i] + SUBTYPE_LENGTHS[i]; s++) if (flags[s]) n++;
                tiers[CalendarView.SUBTYPE_TIERS[i]] += n;
            }
            // Keys look like "day_2025-01-15". Dropping the four-character prefix leaves an ISO
            // date.
            days.put(LocalDate.parse(entry.getKey().substring(4)), tiers);
        }
        List<ReportRow> dayRows = new ArrayList<>(), weekRows = new ArrayList<>(), monthRows = new ArrayList<>();
        if (sections.contains(ExportSection.DETAILED_DAYS)) {
            for (LocalDate day : days.keySet()) dayRows.add(row(days, day, day));
        }
        if (sections.contains(ExportSection.WEEKLY_SUMMARIES)) {
            // Weeks end on Sunday. A range starting on a Wednesday gets a first row from Wednesday
            // to that Sunday.
            addPeriods(weekRows, days, start, end, TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        }
        if (sections.contains(ExportSection.MONTHLY_SUMMARIES)) {
            addPeriods(monthRows, days, start, end, TemporalAdjusters.lastDayOfMonth());
        }
        // The total spans the whole range, so days without an entry simply add nothing.
        ReportRow total = sections.contains(ExportSection.TOTAL_SUMMARY) ? row(days, start, end) : null;
        return new PdfReport(start, end, dayRows, weekRows, monthRows, total);
    }

    /** One row per period, each ending where lastDay says or at end; stops without passing end. */
    private static void addPeriods(List<ReportRow> rows, TreeMap<LocalDate, long[]> days, LocalDate start, LocalDate end, TemporalAdjuster lastDay) {
        // The loop only ends through the return, so every range gets at least one row.
        for (LocalDate from = start; ; ) {
            LocalDate to = from.with(lastDay);
            if (to.isAfter(end)) to = end;
            rows.add(row(days, from, to));
            // to is clipped to end, so it reaches end exactly and never passes it.
            if (!to.isBefore(end)) return;
            from = to.plusDays(1);
        }
    }

    private static ReportRow row(TreeMap<LocalDate, long[]> days, LocalDate from, LocalDate to) {
        long[] sum = new long[3];
        // Both bounds are inclusive. Dates with no entry are absent from the map.
        for (long[] tiers : days.subMap(from, true, to, true).values()) {
            for (int t = 0; t < 3; t++) sum[t] += tiers[t];
        }
        // ReportCounts takes green, amber, red, which are tiers 2, 1, 0 in that order.
        return new ReportRow(from, to, new ReportCounts(sum[2], sum[1], sum[0]));
    }

    /** The whole value is checked, so one bad part rejects the day (and a backup holding it). */
    private static void parseDay(String value, boolean[] flags, int[] counts) {
        // Null means no entry, and the caller's arrays stay all clear and zero.
        if (value == null) return;
        int bar = value.indexOf('|');
        // A limit of -1 keeps trailing empty parts, so "...,3," yields an empty ninth part that is
        // rejected rather than dropped.
        String[] parts = value.substring(bar + 1).split(",", -1);
        // The bar at index 22 also guarantees the first 22 characters exist for charAt.
        if (bar != 22 || parts.length != 9) throw new IllegalArgumentException("Malformed day entry");
        for (int i = 0; i < 22; i++) {
            char c = value.charAt(i);
            if (c != '0' && c != '1') throw new IllegalArgumentException("Malformed day slots");
            flags[i] = c == '1';
        }
        for (int i = 0; i < 9; i++) {
            // At most 9 digits, so the count always fits an int.
            if (!parts[i].matches("[0-9]{1,9}")) throw new IllegalArgumentException("Malformed day extras");
            // The pattern allows no sign, so parsed counts are never negative, which checkCounts
            // requires.
            counts[i] = Integer.parseInt(parts[i]);
        }
    }

    private static void checkCounts(int[] counts) {
        if (counts == null || counts.length != 9) throw new IllegalArgumentException("counts must hold 9 entries");
        // Rejecting negatives keeps encodeDay from writing a value parseDay would refuse.
        for (int count : counts) if (count < 0) throw new IllegalArgumentException("counts must not be negative");
    }

    private static void checkSubtype(int subtype) {
        // Valid subtypes are 0..8, one for each entry of SUBTYPE_STARTS.
        if (subtype < 0 || subtype >= SUBTYPE_STARTS.length) throw new IllegalArgumentException("Invalid subtype " + subtype);
    }
}
