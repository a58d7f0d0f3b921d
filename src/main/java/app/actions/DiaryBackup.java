package app.actions;

import java.time.LocalDate;
import java.util.LinkedHashMap;

public final class DiaryBackup {
	/**
	 * Holds the first use date, the ordered day entries, the selected date, the theme and the skin.
	 */
	public DiaryBackup(String firstUsed, LinkedHashMap<String, String> entries, LocalDate date, int themeMode, int skinStyle) {
		this.firstUsed = firstUsed;
		this.entries = entries;
		this.date = date;
		this.themeMode = themeMode;
		this.skinStyle = skinStyle;
	}

	public final String firstUsed;
	public final LinkedHashMap<String, String> entries;
	public final LocalDate date;
	public final int themeMode;
	public final int skinStyle;
}
