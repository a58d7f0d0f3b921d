package app.actions;

import java.time.LocalDate;
import java.util.LinkedHashMap;

public final class DiaryBackup {
	/**
	 * Holds a title, an ordered entry map, a date, a count and an index.
	 */
	public DiaryBackup(String s, LinkedHashMap m, LocalDate d, int i, int i1) {
		title = s;
		entries = m;
		date = d;
		count = i;
		index = i1;
	}

	public final String title;
	public final LinkedHashMap entries;
	public final LocalDate date;
	public final int count;
	public final int index;
}
