/*
 * Holds the shared start/end date array, the button to relabel, and the mode that decides which
 * index a picked date is written to.
 */
package app.actions;

import android.widget.Button;

import java.time.LocalDate;

public final class DatePickerState {
	public DatePickerState(LocalDate[] dates, Button button, int mode) {
		this.mode = mode;
		this.dates = dates;
		this.button = button;
	}
	public final int mode;

	public final LocalDate[] dates;
	public final Button button;
}
