/*
 * Finishes the export dialog once it is shown. It applies the theme, then gives the positive
 * button an ExportConfirmClickListener built from the same shared date array, error view,
 * checkboxes and calendar reference. The constructor only stores these references for that
 * listener.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.k2040.escaagnellis.MainActivity;

import java.time.LocalDate;

public final class ExportDialogShowListener implements DialogInterface.OnShowListener {
	public ExportDialogShowListener(MainActivity activity, AlertDialog dialog, ExportTheme theme, LocalDate[] dateRef, TextView errorView, CheckBox detailedBox, CheckBox weeklyBox, CheckBox monthlyBox, CheckBox totalBox, CalendarRef callback) {
		this.activity = activity;
		this.dialog = dialog;
		this.theme = theme;
		this.dateRef = dateRef;
		this.errorView = errorView;
		this.detailedBox = detailedBox;
		this.weeklyBox = weeklyBox;
		this.monthlyBox = monthlyBox;
		this.totalBox = totalBox;
		this.callback = callback;
	}
	public final AlertDialog dialog;
	public final MainActivity activity;
	public final ExportTheme theme;
	public final LocalDate[] dateRef;
	public final TextView errorView;
	public final CheckBox detailedBox;
	public final CheckBox weeklyBox;
	public final CheckBox monthlyBox;
	public final CheckBox totalBox;
	public final CalendarRef callback;

	@Override public final void onShow(DialogInterface dialog) {
		AlertDialog dialog1 = this.dialog;
		ExportTheme theme = this.theme;
		ExportUi.styleDialog(activity, dialog1, theme);
		// AlertDialog buttons exist only after show. A listener set directly on the button
		// replaces the default handler, which dismisses on every click, so a validation error can
		// keep the dialog open.
		dialog1.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new ExportConfirmClickListener(dateRef, errorView, activity, detailedBox, weeklyBox, monthlyBox, totalBox, callback, dialog1));
	}
}
