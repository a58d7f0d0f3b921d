/*
 * An export request that refuses null dates, a start after the end, or an empty section set,
 * throwing IllegalArgumentException for each.
 */
package app.actions;

import java.time.LocalDate;
import java.util.EnumSet;

public final class PdfExportConfig {
	public final LocalDate start;
	public final LocalDate end;
	public final EnumSet<ExportSection> sections;

	public PdfExportConfig(LocalDate start, LocalDate end, EnumSet<ExportSection> sections) {
		if (start == null || end == null || sections.isEmpty()) {
			throw new IllegalArgumentException("Incomplete PDF export configuration");
		}
		if (start.isAfter(end)) throw new IllegalArgumentException("PDF export start date is after end date");
		this.start = start;
		this.end = end;
		// Copied, so later changes to the caller's set do not alter this config.
		this.sections = EnumSet.copyOf(sections);
	}
}
