/*
 * Opens a date picker for one of the export dialog's two date buttons. Mode 0 edits the start date
 * at dateRef[0], and any other mode edits the end date at dateRef[1]. The picker starts on that
 * date. dateRef is the same array the dialog's confirm handler reads, so a picked date reaches the
 * export.
 */
package app.actions;

import android.view.View;
import android.widget.Button;

import com.k2040.escaagnellis.MainActivity;

import java.time.LocalDate;

public final class DateButtonClickListener implements View.OnClickListener {
	public DateButtonClickListener(MainActivity activity, int theme, ExportTheme exportTheme, LocalDate[] dateRef, Button button, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.theme = theme;
		this.exportTheme = exportTheme;
		this.dateRef = dateRef;
		this.button = button;
	}
	public final int mode;

	public final MainActivity activity;
	public final int theme;
	public final ExportTheme exportTheme;
	public final LocalDate[] dateRef;
	public final Button button;

	@Override public final void onClick(View view) {
		ExportTheme cachedTheme;
		DatePickerState pickerState;
		MainActivity activity;
		LocalDate[] dateRef;
		switch (mode) {
			case 0: {
				activity = this.activity;
				int id = theme;
				cachedTheme = exportTheme;
				dateRef = this.dateRef;
				LocalDate currentDate = dateRef[0];
				// The state's mode is inverted on purpose: DatePickedListener writes index 0 for
				// any mode other than 0, so passing 1 stores the pick back as the start date.
				pickerState = new DatePickerState(dateRef, button, 1);
				ExportUi.showDatePicker(activity, id, cachedTheme, currentDate, pickerState);
				break;
			}
			default: {
				activity = this.activity;
				int id = theme;
				cachedTheme = exportTheme;
				dateRef = this.dateRef;
				LocalDate currentDate = dateRef[1];
				// Mode 0 makes DatePickedListener write index 1, the end date.
				pickerState = new DatePickerState(dateRef, button, 0);
				ExportUi.showDatePicker(activity, id, cachedTheme, currentDate, pickerState);
			}
		}
	}
}
