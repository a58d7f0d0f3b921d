package app.actions;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

/** Report dates in the default locale; file names use CalendarView's ISO format instead. */
public abstract class DateFormats {
    /** Month row titles, e.g. "December 2026"; its locale is the default one when the class loads. */
    public static final DateTimeFormatter MONTH_FORMAT = DateTimeFormatter.ofPattern("MMMM yyyy");

    /** The locale's medium date, e.g. "1 Dec 2026"; the locale is read at each call. */
    public static String formatDay(LocalDate date) {
        // MONTH_FORMAT keeps the locale from class load, so after a locale change months and days
        // may differ in language.
        return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
    }

    /** "start – end", or one date when both are the same day. */
    public static String formatRange(LocalDate start, LocalDate end) {
        // An end before start still prints both, in the given order.
        return start.equals(end) ? formatDay(start) : formatDay(start) + " – " + formatDay(end);
    }
}
