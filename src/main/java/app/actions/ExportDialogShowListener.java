package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import com.k2040.escaagnellis.MainActivity;

import java.time.LocalDate;

public final class ExportDialogShowListener implements DialogInterface.OnShowListener {
	public ExportDialogShowListener(MainActivity a, AlertDialog b, ExportTheme e, LocalDate[] c, TextView f, CheckBox g, CheckBox h, CheckBox i, CheckBox j, CalendarRef k) {
		activity = a;
		dialog = b;
		theme = e;
		dateRef = c;
		errorView = f;
		detailedBox = g;
		weeklyBox = h;
		monthlyBox = i;
		totalBox = j;
		callback = k;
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

	/**
	 * Attaches the export click listener after the dialog is shown, because AlertDialog buttons do
	 * not exist before then; replacing the listener also stops the default auto-dismiss, so
	 * validation errors keep the dialog open.
	 */
	@Override public final void onShow(DialogInterface dialog) {
		AlertDialog dialog1 = this.dialog;
		ExportTheme theme = this.theme;
		ExportUi.styleDialog(activity, dialog1, theme);
		dialog1.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new ExportConfirmClickListener(dateRef, errorView, activity, detailedBox, weeklyBox, monthlyBox, totalBox, callback, dialog1));
	}
}
