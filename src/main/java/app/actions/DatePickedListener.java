/*
 * Stores a date chosen in a DatePickerDialog into the shared date array and shows it on the button
 * in ExportUi.dateFormat. Mode 0 writes index 1 (end) and any other mode writes index 0 (start).
 */
package app.actions;

import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.DatePicker;

import java.time.LocalDate;

public final class DatePickedListener implements DatePickerDialog.OnDateSetListener {
	public DatePickedListener(DatePickerState state) {
		this.state = state;
	}
	public final DatePickerState state;

	@Override public final void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
		Button button;
		LocalDate[] dateRef;
		// DatePicker months are zero-based, so month 0 plus one gives January for LocalDate.of.
		LocalDate selected = LocalDate.of(year, month + 1, dayOfMonth);
		DatePickerState pickerState = state;
		switch (pickerState.mode) {
			case 0: {
				dateRef = pickerState.dates;
				dateRef[1] = selected;
				button = pickerState.button;
				button.setText(selected.format(ExportUi.dateFormat));
				break;
			}
			default: {
				dateRef = pickerState.dates;
				dateRef[0] = selected;
				button = pickerState.button;
				button.setText(selected.format(ExportUi.dateFormat));
			}
		}
	}
}
