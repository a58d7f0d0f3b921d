/*
 * Saves the typed companion name, then reloads the companion. It reports "cleared" or "saved"
 * depending on whether the reloaded profile name is null. An IllegalArgumentException from
 * saveName shows an inline error and keeps the dialog open. Save code 3 or any other
 * RuntimeException shows the unavailable message and closes the dialog.
 */
package app.actions;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.k2040.escaagnellis.R;

public final class NameSaveClickListener implements View.OnClickListener {
	public NameSaveClickListener(CalendarView view, AlertDialog dialog, EditText nameInput, TextView errorView) {
		companionView = view;
		this.nameInput = nameInput;
		this.dialog = dialog;
		this.errorView = errorView;
	}
	public final CalendarView companionView;
	public final EditText nameInput;
	public final AlertDialog dialog;
	public final TextView errorView;

	@Override public final void onClick(View button) {
		AlertDialog container = dialog;
		CalendarView view = companionView;
		// Null text is treated as an empty name.
		String name = (nameInput.getText() == null) ? "" : nameInput.getText().toString();
		try {
			ActionResult persist = view.companionRepository.saveName(name);
			if (persist.code == 3) {
				view.showMessage(view.resolveText(R.string.snackbar_companion_name_unavailable));
				container.dismiss();
				return;
			}
			// The reload result is stored in companionLookup first, and its profile name then
			// picks the message.
			view.showMessage((view.companionLookup = view.loadCompanion()).profile.name == null
					? view.resolveText(R.string.snackbar_companion_name_cleared)
					: view.resolveText(R.string.snackbar_companion_name_saved));
			container.dismiss(); view.invalidate();
		}
		catch (IllegalArgumentException ignored) {
			errorView.setText(R.string.snackbar_companion_name_invalid);
			errorView.setVisibility(View.VISIBLE);
		}
		catch (RuntimeException runtimeException) {
			view.showMessage(view.resolveText(R.string.snackbar_companion_name_unavailable));
			container.dismiss();
		}
	}
}
