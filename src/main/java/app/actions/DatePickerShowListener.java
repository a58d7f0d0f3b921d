/*
 * Themes a date picker dialog when it is shown. It styles the window and buttons, paints the
 * picker background, recolours every text view inside it, and then colours the platform header if
 * one exists.
 */
package app.actions;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.k2040.escaagnellis.MainActivity;

public final class DatePickerShowListener implements DialogInterface.OnShowListener {
	public DatePickerShowListener(MainActivity activity, DatePickerDialog dialog, ExportTheme theme) {
		this.activity = activity;
		this.dialog = dialog;
		this.theme = theme;
	}

	public final MainActivity activity;
	public final DatePickerDialog dialog;
	public final ExportTheme theme;

	@Override public final void onShow(DialogInterface dialog) {
		DatePickerDialog picker = this.dialog;
		ExportTheme theme = this.theme;
		ExportUi.styleDialog(activity, picker, theme);
		View view = picker.getDatePicker(); view.setBackgroundColor(theme.background);
		ExportUi.applyTextColor(view, theme.primaryText);
		// The header id is looked up by name in the android package. A result of 0 means no such
		// id, and a missing view is also skipped, so pickers without this header keep their
		// default look.
		int identifier = activity.getResources().getIdentifier("date_picker_header", "id", "android");
		if (identifier == 0) return;
		View header = picker.findViewById(identifier);
		if (header == null) return;
		header.setBackgroundColor(theme.accent);
		ExportUi.applyTextColor(header, theme.headerText);
	}
}
