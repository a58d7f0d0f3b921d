/*
 * Renders a report as PDF pages with Android's PdfDocument. writePdf opens page one and threads
 * one PdfPageContext through drawReportSection for day, week, month and optional total rows. Each
 * call advances the context's y and swaps in a new page when content would pass 788.
 * startReportPage opens pages and finishPageWithFooter closes them, after all drawing on that
 * page. The table spans x 36 to 559: a 250-wide period column, then 91-wide count columns at 286,
 * 377 and 468.
 */
package app.actions;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class ReportPdfWriter {
    /**
     * Swatch fills of the first, second and third header cells, in that order.
     */
    public static final int GREEN = Color.rgb(102, 153, 94);
    public static final int AMBER = Color.rgb(221, 178, 63);
    public static final int RED = Color.rgb(194, 92, 82);

    /**
     * Draws a header cell at column edge x: an outlined 8-unit swatch inset 7 across and 10 down,
     * then the label on baseline y+18, shrunk from 8.5 toward 6.5 to fit 91 - 20 - 5 = 66 units.
     */
    public static void drawStatusBox(Canvas canvas, float x, float y, String label, int fill) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float left = x + 7.0f;
        float top = y + 10.0f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill);
        canvas.drawRect(left, top, left + 8.0f, top + 8.0f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.8f);
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(left, top, left + 8.0f, top + 8.0f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTypeface(Typeface.create("sans", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(fitTextSize(paint, label, 91f - (left + 8.0f + 5.0f - x) - 5.0f, 8.5f, 6.5f));
        canvas.drawText(label, left + 8.0f + 5.0f, y + 18.0f, paint);
    }

    /**
     * Outlines a row band across the table and draws separators at 286, 377 and 468; the last
     * column closes at the outer edge 559.
     */
    public static void drawTableGrid(Canvas c, float top, float height) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(0.7f);
        p.setColor(Color.rgb(175, 175, 175));
        float bottom = top + height;
        c.drawRect(36f, top, 559f, bottom, p);
        for (int i = 0; i < 3; i++) {
            float x = 286f + 91f * i;
            c.drawLine(x, top, x, bottom, p);
        }
    }

    /**
     * Returns the same mutated context, possibly on a later page. A null or empty list draws
     * nothing, not even the title, and each new page repeats title and header before further rows.
     */
    public static PdfPageContext drawReportSection(PdfDocument document,
                                            PdfPageContext context,
                                            PdfReport report,
                                            ReportLabels labels,
                                            ExportSection type,
                                            String title,
                                            List<ReportRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return context;
        }
        // 74 = 22 title + 28 header + 24 row, so the title moves to a new page unless one row fits
        // under it; y 720 needs 794 and moves. The negated <= also sends a NaN y to a new page.
        if (!(context.y + 74.0f <= 788.0f)) {
            finishPageWithFooter(document, context, labels);
            context.moveTo(startReportPage(document, context.pageNumber + 1, report, labels));
        }
        drawSectionTitle(context.canvas, context.y, title);
        context.y += 22.0f;
        drawSummaryHeader(context.canvas, context.y, labels);
        context.y += 28.0f;
        for (ReportRow row : rows) {
            // With y 770, 770 + 24 = 794 exceeds 788, so this page gets its footer and the row
            // follows a repeated title and header.
            if (context.y + 24.0f > 788.0f) {
                finishPageWithFooter(document, context, labels);
                context.moveTo(startReportPage(document, context.pageNumber + 1, report, labels));
                drawSectionTitle(context.canvas, context.y, title);
                context.y += 22.0f;
                drawSummaryHeader(context.canvas, context.y, labels);
                context.y += 28.0f;
            }
            drawTableGrid(context.canvas, context.y, 24.0f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(40, 40, 40));
            paint.setTypeface(Typeface.create("sans", Typeface.NORMAL));
            paint.setTextAlign(Paint.Align.LEFT);
            String periodText;
            // A null row fails only after its grid band is drawn, and aborts the whole export.
            if (row == null) {
                throw new IllegalArgumentException("Missing report period");
            }
            // Daily rows show the start date and monthly rows the start's month; weekly and total
            // rows show the start-to-end range.
            switch (type) {
                case DETAILED_DAYS:
                    periodText = DateFormats.formatDay(row.start);
                    break;
                case WEEKLY_SUMMARIES:
                    periodText = DateFormats.formatRange(row.start, row.end);
                    break;
                case MONTHLY_SUMMARIES:
                    if (row.start == null) {
                        throw new IllegalArgumentException("Missing date");
                    }
                    periodText = row.start.format(DateFormats.MONTH_FORMAT);
                    break;
                case TOTAL_SUMMARY:
                    periodText = DateFormats.formatRange(row.start, row.end);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported report section");
            }
            // Period text starts 8 inside its column and gets 234 of its 250 units, shrinking from
            // 9 to no less than 7.
            paint.setTextSize(fitTextSize(paint, periodText, 234.0f, 9.0f, 7.0f));
            context.canvas.drawText(periodText, 44.0f, context.y + 16.0f, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(10.0f);
            // Counts are centred at column edge plus 45.5, at a fixed size of 10 without fitting.
            context.canvas.drawText(Long.toString(row.counts.firstCount), 286f + 45.5f, context.y + 16.0f, paint);
            context.canvas.drawText(Long.toString(row.counts.secondCount), 286f + 91f + 45.5f, context.y + 16.0f, paint);
            context.canvas.drawText(Long.toString(row.counts.thirdCount), 286f + 182f + 45.5f, context.y + 16.0f, paint);
            context.y += 24.0f;
        }
        context.y += 12.0f;
        return context;
    }

    /**
     * Shrunk from 12 toward 9 to fit the 523-unit content width; the baseline sits 14 below y,
     * inside the 22 the caller reserves.
     */
    public static void drawSectionTitle(Canvas c, float y, String title) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(45, 78, 49));
        p.setTypeface(Typeface.create("sans", Typeface.BOLD));
        p.setTextSize(fitTextSize(p, title, 523f, 12.0f, 9.0f));
        c.drawText(title, 36.0f, y + 14.0f, p);
    }

    /**
     * The fill is drawn before the grid so its lines stay visible; the three cells follow in
     * column order with the GREEN, AMBER and RED fills.
     */
    public static void drawSummaryHeader(Canvas c, float top, ReportLabels labels) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(239, 241, 238));
        c.drawRect(36f, top, 559f, top + 28f, p);
        drawTableGrid(c, top, 28f);
        p.setColor(Color.DKGRAY);
        p.setTypeface(Typeface.create("sans", Typeface.BOLD));
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(fitTextSize(p, labels.periodHeader, 234.0f, 9.0f, 7.0f));
        c.drawText(labels.periodHeader, 44.0f, top + 18.0f, p);
        drawStatusBox(c, 286.0f, top, labels.firstLabel, GREEN);
        drawStatusBox(c, 286.0f + 91.0f, top, labels.secondLabel, AMBER);
        drawStatusBox(c, 286.0f + 182.0f, top, labels.thirdLabel, RED);
    }

    /**
     * Greedy word wrap at 523 units from x 36, 12 units per line, collapsing whitespace runs.
     * Returns the baseline after the last line, or y unchanged for null or blank text.
     */
    public static float drawWrappedText(Canvas c, String text, float y, Paint p) {
        if (text == null || text.trim().isEmpty()) return y;
        String[] parts = text.trim().split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String part : parts) {
            String test = line.length() == 0 ? part : line + " " + part;
            // The non-empty check puts an over-wide word on a line of its own instead of emitting
            // an empty line; that word overflows unsplit.
            if (p.measureText(test) > 523.0f && line.length() > 0) {
                c.drawText(line.toString(), 36.0f, y, p);
                y += 12.0f;
                line = new StringBuilder(part);
            } else {
                line = new StringBuilder(test);
            }
        }
        if (line.length() > 0) {
            c.drawText(line.toString(), 36.0f, y, p);
            y += 12.0f;
        }
        return y;
    }

    /**
     * Draws the rule at 800 and the right-aligned page number at 815, below the 788 content limit,
     * then finishes the page, after which its canvas must not be drawn on. A null context is
     * ignored.
     */
    public static void finishPageWithFooter(PdfDocument d, PdfPageContext context, ReportLabels labels) {
        if (context == null) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.LTGRAY);
        p.setStrokeWidth(1.0f);
        context.canvas.drawLine(36f, 800f, 559f, 800f, p);
        p.setColor(Color.DKGRAY);
        p.setTypeface(Typeface.create("sans", Typeface.NORMAL));
        p.setTextSize(8.5f);
        p.setTextAlign(Paint.Align.RIGHT);
        context.canvas.drawText(String.format(Locale.ROOT, labels.pageNumberFormat, Integer.valueOf(context.pageNumber)), 559f, 815f, p);
        d.finishPage(context.page);
    }

    /**
     * Lowers the size by 0.5 from start until text fits or min is reached, leaving p at the
     * result; text can still overflow at min. Start 9 with min 7 allows four steps.
     */
    public static float fitTextSize(Paint p, String text, float width, float start, float min) {
        p.setTextSize(start);
        while (start > min && p.measureText(text) > width) {
            start -= 0.5f;
            p.setTextSize(start);
        }
        return start;
    }

    /**
     * Opens a 595 by 842 page with the title at baseline 48 and date range at 70; only page one
     * adds paragraphs and the italic note from 86. Content begins 26 below that point: later pages
     * start at 86 + 8 + 18 = 112.
     */
    public static PdfPageContext startReportPage(PdfDocument document, int pageNumber, PdfReport report, ReportLabels labels) {
        PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();
        PdfDocument.Page page = document.startPage(info);
        Canvas c = page.getCanvas();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(45, 78, 49));
        p.setTypeface(Typeface.create("sans", Typeface.BOLD));
        p.setTextSize(18.0f);
        c.drawText(labels.title, 36.0f, 48.0f, p);
        p.setColor(Color.DKGRAY);
        p.setTypeface(Typeface.create("sans", Typeface.NORMAL));
        p.setTextSize(10.0f);
        c.drawText(DateFormats.formatRange(report.startDate, report.endDate), 36.0f, 70.0f, p);
        float y = 86.0f;
        if (pageNumber == 1) {
            p.setTextSize(9.0f);
            y = drawWrappedText(c, labels.firstParagraph, 86.0f, p);
            // The +2 gap is added even when a paragraph is blank and draws nothing.
            y = drawWrappedText(c, labels.secondParagraph, y, p) + 2.0f;
            y = drawWrappedText(c, labels.thirdParagraph, y, p) + 2.0f;
            y = drawWrappedText(c, labels.fourthParagraph, y, p);
            p.setTypeface(Typeface.create("sans", Typeface.ITALIC));
            y = drawWrappedText(c, labels.note, y + 2.0f, p);
            p.setTypeface(Typeface.create("sans", Typeface.NORMAL));
        }
        y += 8.0f;
        p.setColor(Color.LTGRAY);
        p.setStrokeWidth(1.0f);
        c.drawLine(36.0f, y, 559.0f, y, p);
        return new PdfPageContext(page, c, pageNumber, y + 18.0f);
    }

    public static void writePdf(OutputStream target,
                                       PdfReport report,
                                       ReportLabels labels) throws IOException {
        PdfDocument document = new PdfDocument();
        PdfPageContext context = null;
        Throwable error = null;
        try {
            context = startReportPage(document, 1, report, labels);
            context = drawReportSection(document, context, report, labels, ExportSection.DETAILED_DAYS, labels.detailedDaysTitle, report.dayRows);
            context = drawReportSection(document, context, report, labels, ExportSection.WEEKLY_SUMMARIES, labels.weeklyTitle, report.weekRows);
            context = drawReportSection(document, context, report, labels, ExportSection.MONTHLY_SUMMARIES, labels.monthlyTitle, report.monthRows);
            if (report.totalRow != null) {
                context = drawReportSection(document, context, report, labels, ExportSection.TOTAL_SUMMARY, labels.totalTitle,
                        Collections.singletonList(report.totalRow));
            }
            finishPageWithFooter(document, context, labels);
            // Clearing context marks the last page finished, so the cleanup below does not finish
            // it twice.
            context = null;
            document.writeTo(target);
        } catch (Throwable t) {
            error = t;
        }
        // Non-null only if the try block failed before clearing it; footer errors here are
        // swallowed so the first failure is the one rethrown.
        if (context != null) {
            try {
                finishPageWithFooter(document, context, labels);
            } catch (Exception ignored) {
            }
        }
        document.close();
        if (error != null) {
            // The generic call lets any Throwable, checked ones included, propagate unchanged
            // despite the IOException-only signature; rethrow always throws, so this throw is
            // never reached.
            throw ReportPdfWriter.<RuntimeException>rethrow(error);
        }
    }

    /** Rethrows the given throwable unchanged, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no ClassCastException occurs and the original
        // object is thrown.
        throw (T) thrown;
    }
}
