/*
 * Immutable triple of long totals validated once at construction, so every instance, including the
 * shared all-zero EMPTY, can be printed by the PDF writer without rechecking.
 */
package app.actions;

/** Three non-negative occurrence totals of a report row. */
public final class ReportCounts {
    public static final ReportCounts EMPTY = new ReportCounts(0, 0, 0);
    public final long firstCount, secondCount, thirdCount;

    public ReportCounts(long firstCount, long secondCount, long thirdCount) {
        if (firstCount < 0 || secondCount < 0 || thirdCount < 0)
            throw new IllegalArgumentException("Report counts must not be negative");
        this.firstCount = firstCount; this.secondCount = secondCount; this.thirdCount = thirdCount;
    }
}
