/*
 * Immutable period row validated at construction, so the PDF writer can format its dates and read
 * its counts without null checks.
 */
package app.actions;

import java.time.LocalDate;

/** One report period and its three occurrence counts. */
public final class ReportRow {
    public final LocalDate start, end;
    public final ReportCounts counts;

    public ReportRow(LocalDate start, LocalDate end, ReportCounts counts) {
        if (start == null || end == null || counts == null)
            throw new IllegalArgumentException("Incomplete report row");
        // Equal start and end dates are accepted.
        if (start.isAfter(end)) throw new IllegalArgumentException("Report row start is after end");
        this.start = start; this.end = end; this.counts = counts;
    }
}
