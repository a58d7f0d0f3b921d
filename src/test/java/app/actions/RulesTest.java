/*
 * Checks the app's pure rules without a screen. These cover LocaleUtils's mapping of 22 slots to
 * nine subtypes, completion and clearing, flag checks, locale choice, the encoded day value and
 * the report builder, plus CompanionRepository's saved record. buildReport gets a plain map keyed
 * like the stored preferences, so the date range and the section set alone decide which rows
 * appear. The repository tests read its esca_companion_v1 store directly to prove what was or was
 * not written.
 */
package app.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.content.SharedPreferences;

import org.junit.Test;

import java.time.LocalDate;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RulesTest extends AppTest {
    /** A stored day value with the given slots set and extras. */
    private static String day(int[] counts, int... slots) {
        // The flag array has the 22 entries checkFlags requires; counts reach encodeDay unchanged.
        boolean[] flags = new boolean[22];
        for (int s : slots) flags[s] = true;
        return LocaleUtils.encodeDay(flags, counts);
    }

    private static void row(List<ReportRow> rows, int i, String from, String to, long green, long amber, long red) {
        row(rows.get(i), from, to, green, amber, red);
    }

    /**
     * firstCount, secondCount and thirdCount are compared as the green, amber and red totals of
     * the row's start-to-end span.
     */
    private static void row(ReportRow row, String from, String to, long green, long amber, long red) {
        assertEquals(LocalDate.parse(from), row.start);
        assertEquals(LocalDate.parse(to), row.end);
        assertEquals(green, row.counts.firstCount);
        assertEquals(amber, row.counts.secondCount);
        assertEquals(red, row.counts.thirdCount);
    }

    @Test
    public void slotsSubtypesFlagsAndLocales() {
        // indexOf maps a slot to its subtype: 2 is in subtype 0, 3 is in subtype 1, 12 is in
        // subtype 4 and 21 is in the last, 8. Anything outside 0 to 21 gives -1.
        assertEquals(0, LocaleUtils.indexOf(2));
        assertEquals(1, LocaleUtils.indexOf(3));
        assertEquals(4, LocaleUtils.indexOf(12));
        assertEquals(8, LocaleUtils.indexOf(21));
        assertEquals(-1, LocaleUtils.indexOf(22));
        assertEquals(-1, LocaleUtils.indexOf(-1));

        boolean[] flags = new boolean[22];
        flags[12] = true;
        // isSet needs every slot of a subtype: subtype 4 reads as set only once both 12 and 13
        // are.
        assertFalse(LocaleUtils.isSet(flags, 4));
        flags[13] = true;
        assertTrue(LocaleUtils.isSet(flags, 4));

        flags[3] = flags[4] = flags[5] = flags[6] = true;
        int[] counts = {0, 2, 1, 0, 4, 0, 0, 0, 0};
        // Clearing subtype 1 resets slots 3 to 5 and its count to 0. It leaves slot 6, which
        // belongs to another subtype, and every other count as they were.
        LocaleUtils.clearSubtype(flags, counts, 1);
        assertFalse(flags[3] || flags[4] || flags[5]);
        assertTrue(flags[6] && flags[12] && flags[13]);
        assertArrayEquals(new int[] {0, 0, 1, 0, 4, 0, 0, 0, 0}, counts);

        // checkFlags accepts exactly 22 flags; a shorter array or null throws
        // IllegalArgumentException, and the message names the label passed in.
        LocaleUtils.checkFlags(new boolean[22], "after");
        assertTrue(assertThrows(IllegalArgumentException.class, () -> LocaleUtils.checkFlags(new boolean[21], "before"))
                .getMessage().contains("before"));
        assertThrows(IllegalArgumentException.class, () -> LocaleUtils.checkFlags(null, "x"));

        Locale[] system = {Locale.JAPAN, Locale.US};
        // "system" and an unsupported tag both resolve to the first system locale, not the second;
        // a supported tag is used as given.
        assertEquals(Locale.JAPAN, LocaleUtils.resolveLocale("system", system));
        assertEquals(Locale.JAPAN, LocaleUtils.resolveLocale("xx", system));
        assertEquals(Locale.forLanguageTag("de"), LocaleUtils.resolveLocale("de", system));
    }

    @Test
    public void reportCountsColoursPerDayMondayWeekMonthAndTotal() {
        int[] none = new int[9];
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("theme_mode", 1);
        // Entries on 29 January and 7 February fall outside the range from Tuesday 30 January to
        // Tuesday 6 February and are left out of every row; theme_mode is not a day key.
        prefs.put("day_2024-01-29", day(new int[] {5, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 1, 2));
        // Tuesday: green subtype 0 complete with 2 extras, one amber and one red slot.
        prefs.put("day_2024-01-30", day(new int[] {2, 0, 0, 0, 0, 0, 0, 0, 0}, 0, 1, 2, 12, 21));
        prefs.put("day_2024-02-02", day(none, 14));
        // Monday: red subtype 7 complete with 1 extra, one green slot.
        prefs.put("day_2024-02-05", day(new int[] {0, 0, 0, 0, 0, 0, 0, 1, 0}, 18, 19, 9));
        prefs.put("day_2024-02-07", day(none, 21));
        LocalDate start = LocalDate.parse("2024-01-30"), end = LocalDate.parse("2024-02-06");

        PdfReport all = LocaleUtils.buildReport(prefs, start, end, EnumSet.allOf(ExportSection.class));
        assertEquals(3, all.dayRows.size());
        // The counts fit one per set slot plus one per extra. On 30 January, slots 0 to 2 and two
        // extras give green 3 + 2 = 5, slot 12 gives amber 1 and slot 21 gives red 1. Days with no
        // entry get no row.
        row(all.dayRows, 0, "2024-01-30", "2024-01-30", 5, 1, 1);
        row(all.dayRows, 1, "2024-02-02", "2024-02-02", 0, 1, 0);
        // On 5 February, red slots 18 and 19 plus one extra give 3, and slot 9 gives green 1.
        row(all.dayRows, 2, "2024-02-05", "2024-02-05", 1, 0, 3);
        assertEquals(2, all.weekRows.size());
        // Weeks start on Monday but are cut to the range. The first runs from Tuesday 30 January
        // to Sunday 4 February and sums the 30th and the 2nd to 5, 2, 1.
        row(all.weekRows, 0, "2024-01-30", "2024-02-04", 5, 2, 1);
        row(all.weekRows, 1, "2024-02-05", "2024-02-06", 1, 0, 3);
        assertEquals(2, all.monthRows.size());
        // Months are cut to the range the same way, so January holds only the 30th and 31st.
        row(all.monthRows, 0, "2024-01-30", "2024-01-31", 5, 1, 1);
        row(all.monthRows, 1, "2024-02-01", "2024-02-06", 1, 1, 3);
        // The total sums the range: green 5 + 1, amber 1 + 1, red 1 + 3.
        row(all.totalRow, "2024-01-30", "2024-02-06", 6, 2, 4);

        // Sections not requested leave their lists empty, and without TOTAL_SUMMARY the total row
        // is null.
        PdfReport total = LocaleUtils.buildReport(prefs, start, end, EnumSet.of(ExportSection.TOTAL_SUMMARY));
        assertTrue(total.dayRows.isEmpty() && total.weekRows.isEmpty() && total.monthRows.isEmpty());
        assertNull(LocaleUtils.buildReport(prefs, start, end, EnumSet.of(ExportSection.DETAILED_DAYS)).totalRow);
    }

    @Test
    public void repositoryReportsUnchangedSavedAndUnreadable() {
        CompanionRepository repository = new CompanionRepository(context());
        SharedPreferences store = context().getSharedPreferences("esca_companion_v1", 0);
        // Status 2 means unchanged: switching off what is already off writes no record. Status 1
        // means saved and returns the new record.
        assertEquals(2, repository.toggle(false).status);
        assertFalse(store.contains("record"));
        ActionResult saved = repository.toggle(true);
        assertEquals(1, saved.status);
        assertTrue(saved.record.enabled);
        assertTrue(repository.readState().isReady());
        assertEquals(2, repository.toggle(true).status);

        store.edit().putString("record", "not json").commit();
        // A stored record that does not parse reads as null. Any change then returns status 3 and
        // leaves the damaged text in place.
        assertNull(repository.readState().record);
        assertEquals(3, repository.toggle(false).status);
        ActionResult name = repository.saveName("Bo");
        assertEquals(3, name.status);
        assertEquals(3, name.code);
        assertEquals("not json", store.getString("record", null));
    }

    @Test
    public void nameIsTrimmedEmptyClearsTooLongOrControlThrows() {
        CompanionRepository repository = new CompanionRepository(context());
        // Names are trimmed before the length rule, so a 20-character name inside spaces is kept
        // and 21 characters throw.
        assertEquals("Bo", repository.saveName("  Bo  ").record.name);
        String twenty = "abcdefghijklmnopqrst";
        assertEquals(twenty, repository.saveName(" " + twenty + " ").record.name);
        // A name of only spaces clears the stored name and still counts as a save.
        ActionResult cleared = repository.saveName("   ");
        assertEquals(1, cleared.status);
        assertNull(cleared.record.name);
        assertNull(repository.readState().record.name);
        assertThrows(IllegalArgumentException.class, () -> repository.saveName(twenty + "u"));
        // The newline is rejected even at the end, where trimming alone would remove it; a
        // rejected name leaves the stored name as it was.
        assertThrows(IllegalArgumentException.class, () -> repository.saveName("Bo\n"));
        assertNull(repository.readState().record.name);
    }
}
