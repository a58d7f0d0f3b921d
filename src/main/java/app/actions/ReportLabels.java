package app.actions;

/** The texts of the PDF report, resolved from resources by the view so the writer needs no Context. */
public final class ReportLabels {
    /**
     * All fields are final and stored as given. Null is not rejected here.
     */
    public final String title, firstParagraph, secondParagraph, thirdParagraph, fourthParagraph, note,
            detailedDaysTitle, weeklyTitle, monthlyTitle, totalTitle, periodHeader, firstLabel, secondLabel,
            thirdLabel, pageNumberFormat;

    /** pageNumberFormat is a String.format pattern taking the page number, e.g. "Page %d". */
    public ReportLabels(String title, String firstParagraph, String secondParagraph, String thirdParagraph,
                        String fourthParagraph, String note, String detailedDaysTitle, String weeklyTitle,
                        String monthlyTitle, String totalTitle, String periodHeader, String firstLabel,
                        String secondLabel, String thirdLabel, String pageNumberFormat) {
        this.title = title; this.firstParagraph = firstParagraph; this.secondParagraph = secondParagraph;
        this.thirdParagraph = thirdParagraph; this.fourthParagraph = fourthParagraph; this.note = note;
        this.detailedDaysTitle = detailedDaysTitle; this.weeklyTitle = weeklyTitle; this.monthlyTitle = monthlyTitle;
        this.totalTitle = totalTitle; this.periodHeader = periodHeader; this.firstLabel = firstLabel;
        // pageNumberFormat goes through String.format, so a literal percent sign in it must be
        // written as %%.
        this.secondLabel = secondLabel; this.thirdLabel = thirdLabel; this.pageNumberFormat = pageNumberFormat;
    }
}
