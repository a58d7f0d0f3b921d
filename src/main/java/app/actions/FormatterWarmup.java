package app.actions;

import java.time.format.DateTimeFormatter;

/** Touches the shared date formatter, which forces CalendarView's static initialization. */
public final class FormatterWarmup implements Runnable {
    /**
     * Reading the field is enough to run CalendarView's static initialization; the value is not
     * used.
     */
    @Override
    public final void run() {
        DateTimeFormatter warmedFormatter = CalendarView.DATE_FORMATTER;
    }
}
