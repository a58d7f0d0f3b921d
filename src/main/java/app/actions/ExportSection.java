package app.actions;

/** The report sections a user can choose, in the order the PDF writes them. */
public enum ExportSection {
    /**
     * Declaration order is the PDF order, so reordering these constants reorders the report.
     */
    DETAILED_DAYS, WEEKLY_SUMMARIES, MONTHLY_SUMMARIES, TOTAL_SUMMARY
}
