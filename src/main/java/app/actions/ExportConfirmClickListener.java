/*
 * Handles the export dialog's positive button. It checks the chosen date range and sections,
 * builds a PdfExportConfig and opens a create-document picker for a PDF. Validation errors appear
 * in the dialog's error view and leave the dialog open; every other path dismisses it. The config
 * is parked in MainActivity.pendingPdf before the picker starts and cleared again if the launch
 * throws.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.k2040.escaagnellis.MainActivity;
import com.k2040.escaagnellis.R;

import java.time.LocalDate;
import java.util.EnumSet;

public final class ExportConfirmClickListener implements View.OnClickListener {
	public ExportConfirmClickListener(LocalDate[] dateRef, TextView errorView, MainActivity activity, CheckBox detailedBox, CheckBox weeklyBox, CheckBox monthlyBox, CheckBox totalBox, CalendarRef callback,
			AlertDialog dialog) {
		this.dateRef = dateRef;
		this.errorView = errorView;
		this.activity = activity;
		this.detailedBox = detailedBox;
		this.weeklyBox = weeklyBox;
		this.monthlyBox = monthlyBox;
		this.totalBox = totalBox;
		this.callback = callback;
		this.dialog = dialog;
	}
	public final LocalDate[] dateRef;
	public final TextView errorView;
	public final MainActivity activity;
	public final CheckBox detailedBox;
	public final CheckBox weeklyBox;
	public final CheckBox monthlyBox;
	public final CheckBox totalBox;
	public final CalendarRef callback;
	public final AlertDialog dialog;

	@Override public final void onClick(View button) {
		LocalDate[] dateRef = this.dateRef;
		TextView errorView = this.errorView;
		Context context = this.activity;
		// Checked here because the PdfExportConfig constructor would throw
		// IllegalArgumentException for a start after the end. Equal dates pass.
		if (dateRef[0].isAfter(dateRef[1])) {
			errorView.setText(context.getString(R.string.pdf_error_date_order));
			errorView.setVisibility(View.VISIBLE);
			return;
		}
		EnumSet<ExportSection> sections = EnumSet.noneOf(ExportSection.class);
		if (detailedBox.isChecked()) {
			sections.add(ExportSection.DETAILED_DAYS);
		}
		if (weeklyBox.isChecked()) {
			sections.add(ExportSection.WEEKLY_SUMMARIES);
		}
		if (monthlyBox.isChecked()) {
			sections.add(ExportSection.MONTHLY_SUMMARIES);
		}
		if (totalBox.isChecked()) {
			sections.add(ExportSection.TOTAL_SUMMARY);
		}
		// An empty set would also make the config constructor throw, so the user sees a message
		// instead.
		if (sections.isEmpty()) {
			errorView.setText(context.getString(R.string.pdf_error_section_required));
			errorView.setVisibility(View.VISIBLE);
			return;
		}
		PdfExportConfig config = new PdfExportConfig(dateRef[0], dateRef[1], sections);
		CalendarView view = callback.view;
		android.content.Context context1 = view.getContext();
		// Only a MainActivity has pendingPdf, so any other context closes the dialog with a
		// message.
		if (context1 instanceof MainActivity == false) {
			MessageUtils.show(view, R.string.snackbar_pdf_unavailable);
			dialog.dismiss();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/pdf");
		// The suggested file name fills the format with the start and end dates, each formatted by
		// DATE_FORMATTER.
		intent.putExtra(Intent.EXTRA_TITLE, view.text(R.string.pdf_file_name_format, config.start.format(CalendarView.DATE_FORMATTER), config.end.format(CalendarView.DATE_FORMATTER)));
		try {
			MainActivity activity = (MainActivity) context1;
			// Set before startActivityForResult, so the config is already stored when the picker
			// is running.
			activity.pendingPdf = config;
			activity.startActivityForResult(intent, 1403);
			view.onPickerLaunched();
			view.invalidate();
		}
		catch (Exception ignored) {
			((MainActivity) context1).pendingPdf = null;
			MessageUtils.show(view, R.string.snackbar_picker_unavailable);
		}
		// Reached after both a successful and a failed launch.
		dialog.dismiss();
	}
}
