/*
 * Runs one of four companion actions on a CalendarView, chosen by actionId. Action 0 opens a
 * system picker to create a JSON backup file and action 1 opens one to choose a JSON backup to
 * load. Action 2 only redraws the view, and any other value resets the companion. Both picker
 * actions first flush the companion. They need the view's context to be an Activity, and the
 * result comes back to that Activity under request code 1404 or 1405.
 */
package app.actions;

import android.app.Activity;
import android.content.Intent;

import com.k2040.escaagnellis.R;

import java.time.LocalDate;

public final class BackupActionRunnable implements Runnable {

	public final int actionId;

	@Override public final void run() {
		CalendarView view;
		switch (actionId) {
			case 0: {
				view = companionView;
				// The flush happens before the context check, so it runs even when the picker
				// cannot be opened.
				view.flushCompanion();
				android.content.Context context = view.getContext();
				// Only an Activity can call startActivityForResult, so any other context shows the
				// failure message instead.
				if (context instanceof Activity == false) {
					MessageUtils.show(view, R.string.snackbar_companion_backup_failed);
					break;
				}
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/json");
				// The suggested file name fills the format string with today's date, formatted by
				// CalendarView.DATE_FORMATTER.
				intent.putExtra(Intent.EXTRA_TITLE, view.text(R.string.backup_companion_file_name_format, LocalDate.now().format(CalendarView.DATE_FORMATTER)));
				// onPickerLaunched and invalidate run only if the launch did not throw, for
				// example when no app handles the intent.
				try {
					((Activity) context).startActivityForResult(intent, 1404); view.onPickerLaunched(); view.invalidate();
				}
				catch (Exception ignored) {
					MessageUtils.show(view, R.string.snackbar_picker_unavailable);
				}
				break;
			}
			case 1: {
				view = companionView;
				view.flushCompanion();
				android.content.Context context = view.getContext();
				if (context instanceof Activity == false) {
					MessageUtils.show(view, R.string.snackbar_companion_backup_load_failed);
					break;
				}
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("application/json");
				// EXTRA_MIME_TYPES widens the filter beyond setType, so files typed text/json or
				// text/plain can be chosen too.
				intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/json", "text/json", "text/plain"});
				try {
					((Activity) context).startActivityForResult(intent, 1405); view.onPickerLaunched(); view.invalidate();
				}
				catch (Exception ignored) {
					MessageUtils.show(view, R.string.snackbar_picker_unavailable);
				}
				break;
			}
			case 2: {
				view = companionView;
				view.invalidate();
				break;
			}
			// Every actionId other than 0, 1 or 2, including negative ones, resets the companion.
			default: {
				CalendarView.resetCompanion(companionView);
				break;
			}
		}
	}

	public BackupActionRunnable(CalendarView view, int index) {
		actionId = index;
		companionView = view;
	}

	public final CalendarView companionView;
}
