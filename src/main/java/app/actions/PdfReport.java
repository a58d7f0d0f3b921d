package app.actions;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The counted rows of one PDF report; a section not chosen is an empty list (total: null). */
public final class PdfReport {
    public final LocalDate startDate, endDate;
    public final List<ReportRow> dayRows, weekRows, monthRows;
    public final ReportRow totalRow;

    public PdfReport(LocalDate startDate, LocalDate endDate, List<ReportRow> dayRows, List<ReportRow> weekRows,
                     List<ReportRow> monthRows, ReportRow totalRow) {
        // Every page header prints the range, so it has to be whole and in order.
        if (startDate == null || endDate == null || startDate.isAfter(endDate))
            throw new IllegalArgumentException("Invalid report range");
        this.startDate = startDate; this.endDate = endDate;
        // A null list becomes an empty one, so writers can loop without null checks.
        this.dayRows = rows(dayRows); this.weekRows = rows(weekRows); this.monthRows = rows(monthRows);
        // A null totalRow means the total section was not chosen.
        this.totalRow = totalRow;
    }

    /** Read-only copies, so the report cannot change while it is written. */
    private static List<ReportRow> rows(List<ReportRow> rows) {
        // Copying first keeps later changes to the caller's list out of the report.
        return rows == null ? Collections.<ReportRow>emptyList() : Collections.unmodifiableList(new ArrayList<>(rows));
    }
}
