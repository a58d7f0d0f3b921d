/*
 * Clears the companion name by saving an empty string, then reloads the companion lookup and
 * redraws. Save code 3 or any RuntimeException shows the unavailable message. The dialog is
 * dismissed on every path.
 */
package app.actions;

import android.app.AlertDialog;
import android.view.View;

import com.k2040.escaagnellis.R;

public final class NameClearClickListener implements android.view.View.OnClickListener {
	public NameClearClickListener(CalendarView view, AlertDialog dialog) {
		companionView = view;
		this.dialog = dialog;
	}
	public final CalendarView companionView;
	public final AlertDialog dialog;

	@Override public final void onClick(View button) {
		AlertDialog container = dialog;
		CalendarView view = companionView;
		try {
			ActionResult persist = view.companionRepository.saveName("");
			if (persist.code == 3) {
				view.showMessage(view.resolveText(R.string.snackbar_companion_name_unavailable));
				container.dismiss();
				return;
			}
			// Reloaded so the view reflects the cleared name before it redraws.
			view.companionLookup = view.loadCompanion();
			view.showMessage(view.resolveText(R.string.snackbar_companion_name_cleared));
			container.dismiss(); view.invalidate();
		}
		catch (RuntimeException ignored) {
			view.showMessage(view.resolveText(R.string.snackbar_companion_name_unavailable));
			container.dismiss();
		}
	}
}
