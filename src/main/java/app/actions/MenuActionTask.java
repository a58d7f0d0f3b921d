/*
 * Dispatches one menu, dialog or gesture command, chosen by kind, onto a CalendarView. The
 * commands include month and day navigation, the about screen, confirming or cancelling a backup
 * restore, acknowledging the notice, closing the activity, PDF export, launching document pickers,
 * the companion name dialog, resets of touch and drag state, tab toggles, and enabling or
 * disabling the companion. Most branches only change view fields and request a redraw. The restore
 * branch writes preferences, reads them back to verify the write, and rolls back on a mismatch.
 * Any kind without its own case falls through to cancelGesture.
 */
package app.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.k2040.escaagnellis.MainActivity;
import com.k2040.escaagnellis.R;
import com.k2040.escaagnellis.WelcomeActivity;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MenuActionTask implements Runnable {

	public final CalendarView view;
	/**
	 * Selects the branch in run; the values are not contiguous, and anything unlisted cancels the
	 * current gesture.
	 */
	public final int kind;

	public MenuActionTask(CalendarView view, int kind) {
		this.view = view;
		this.kind = kind;
	}

	@Override public final void run() {

	switch (kind) {
		case 0:

			view.visibleMonth = view.visibleMonth.minusMonths(1L);
			return;

		case 1:

			view.visibleMonth = view.visibleMonth.plusMonths(1L);
			return;

		case 2:

			view.refresh();

			view.invalidate();

			Context aboutContext = view.getContext();

			// Opens the welcome screen with the about-mode extra set to true.
			aboutContext.startActivity(
					new Intent(aboutContext, WelcomeActivity.class)
							.putExtra("com.k2040.escaagnellis.extra.ABOUT_MODE", true)
			);

			return;

		// Opens the menu and drops any backup that was waiting for confirmation.
		case 28:

			view.refresh();

			view.menuOpen = true;
			view.backupPending = false;

			view.pendingBackup = null;

			view.invalidate();

			return;

		case 21:
			// The backup is captured before the pending fields are cleared, so the confirmation
			// closes either way; a null backup ends the branch with nothing restored.
			DiaryBackup backup = view.pendingBackup;

			view.backupPending = false;

			view.pendingBackup = null;

			view.invalidate();

			if (backup == null) return;

			SharedPreferences preferences = view.prefs;
			// The current notice acknowledgement is read first. If it is above 0, it is copied
			// into the restored set so the restore does not lose it.
			int noticeVersion = preferences.getInt(
					"first_launch_notice_ack_version",
					0
			);
			Map<String, ?> before = LocaleUtils.copy(preferences.getAll());
			// Insertion order decides which value wins for a duplicate key. Backup entries can
			// overwrite first_used, and theme_mode, skin_style and selected_date then overwrite
			// any keys of the same name among the entries.
			Map<String, Object> backupValues = new LinkedHashMap<>();

			if (backup.firstUsed != null) {
				backupValues.put("first_used", backup.firstUsed);
			}
			backupValues.putAll(backup.entries);
			backupValues.put("theme_mode", backup.themeMode);
			backupValues.put("skin_style", backup.skinStyle);

			backupValues.put("selected_date",
					backup.date.format(CalendarView.dateFormat));
			
			if (
					noticeVersion
							> 0
			) {
				backupValues.put("first_launch_notice_ack_version", noticeVersion);
			}

			// The snapshot taken before the write becomes the rollback target if the written
			// values cannot be read back.
			Map<String, ?> restore = LocaleUtils.copy(before);
			Map<String, ?> expected = LocaleUtils.copy(backupValues);

			view.applyPrefs(expected);

			// Reads the preferences back after the write; the result compares this against the map
			// that was intended.
			Map<String, ?> actual = LocaleUtils.copy(preferences.getAll());
			ResultCode applyState;
            // Result 1 means the values read back equal the intended map. Result 2 means the
            // restore failed but the rollback matched the old snapshot. Result 3 means the stored
            // data matches neither.
            if (LocaleUtils.copy(expected).equals(LocaleUtils.copy(actual)))
                applyState = new ResultCode(LocaleUtils.copy(expected).equals(LocaleUtils.copy(actual)) ? 1 : 3);
            else {
                view.applyPrefs(restore);
                Map<String, ?> rollback = LocaleUtils.copy(preferences.getAll());
                if (LocaleUtils.copy(expected).equals(LocaleUtils.copy(actual)))
                    applyState = new ResultCode(1);
                else if (LocaleUtils.copy(restore).equals(LocaleUtils.copy(rollback))) applyState = new ResultCode(2);
                else applyState = new ResultCode(3);
            }
            // After a rollback, the theme and skin are reloaded from the preferences, with
            // defaults of 0 and 1, and the day is reloaded before the failure message is shown.
            if (applyState.code == 2) {
                view.themeMode = preferences.getInt(
						"theme_mode",
						0
				);

                view.skinStyle = preferences.getInt(
						"skin_style",
						1
				);

                view.reloadDay(view.selectedDate);

                MessageUtils.show(view, R.string.snackbar_backup_load_failed);
            } else if (applyState.code == 3) {
                // When neither the restore nor the rollback can be confirmed, the view switches to
                // its data-error state and the menu closes.
                String title = view.text(R.string.data_error_title);

                String message = view.text(R.string.data_error_message);

                view.errorTitle = title;

                view.errorMessage = message;

                view.pendingBackup = null;

                view.backupPending = false;

                view.menuOpen = false;

                view.invalidate();
            } else {

			// On success, the view adopts the backup's theme, skin and date; the visible month is
			// set to the first of that date's month and the scroll is reset.
			view.themeMode = backup.themeMode;

			view.skinStyle = backup.skinStyle;

			view.selectedDate = backup.date;

			view.visibleMonth = backup.date.withDayOfMonth(1);

			view.scrollOffset = 0f;

			view.reloadDay(view.selectedDate);

			view.showSnackbar(
					view.text(
							R.string.snackbar_backup_loaded
					)
			);

			view.invalidate();
            }
			return;

		case 20:

			view.backupPending = false;

			view.pendingBackup = null;

			view.invalidate();

			return;

		case 18:

			// Day stepping goes through selectDate rather than assigning the field directly.
			view.selectDate(view.selectedDate.minusDays(1));

			return;

		case 19:

			view.selectDate(view.selectedDate.plusDays(1));

			return;

		case 17:

			// commit writes synchronously, and the notice is hidden only if the write succeeded,
			// so a failed write leaves it on screen.
			boolean committed = view.prefs.edit().putInt("first_launch_notice_ack_version", 1).commit();

			if (committed) {

				view.showNotice = false;

				view.noticeX = 0f;

				view.noticeY = 0f;
			}

			return;

		case 16:

			android.content.Context context = view.getContext();

			// The screen is finished only when the context is an Activity; otherwise this kind
			// does nothing.
			if (
					context
							instanceof android.app.Activity
			) {

				((android.app.Activity) context).finish();
			}

			return;

		case 7:

			view.refresh();

			return;

		case 8:

			view.closeMenu();

			return;

		case 12:

			view.closeMenu();

			view.exporting = true;

			view.invalidate();

			return;

		case 11:

			view.closeMenu();

			android.content.Context exportContext = view.getContext();

			// Export needs a MainActivity, because the dialog helper is given one; any other
			// context gets the unavailable message.
			if (
					!(
							exportContext
									instanceof
									MainActivity
					)
			) {

				MessageUtils.show(view, R.string.snackbar_pdf_unavailable);

				return;
			}

			LocalDate todayDate = LocalDate.now();

			LocalDate firstMonth = view.exportStart(todayDate);

			// An exception from prepareExport or from building the dialog shows the unavailable
			// message instead of propagating.
			try {

				view.prepareExport();

				// The dialog style is one of four, picked by pastel versus standard and then dark
				// versus light; the name dialog below uses the same choice.
				ExportUi.showExportDialog(
						((MainActivity) exportContext),
						view.isPastel()
								?
								(
										view.darkMode
												?
												R.style
														.EscaDialogPastelDark
												:
												R.style
														.EscaDialogPastelLight
								)
								:
								(
										view.darkMode
												?
												R.style
														.EscaDialogStandardDark
												:
												R.style
														.EscaDialogStandardLight
						),
						new ExportTheme(
								view.primary,
								view.secondary,
								view.textColor,
								view.hintColor,
								view.accent,
								view.surface,
								view.errorColor,
								view.darkMode
						),
						firstMonth,
						todayDate,
						new CalendarRef(view)
				);

			} catch (
					java.lang.Exception exception
			) {

				MessageUtils.show(view, R.string.snackbar_pdf_unavailable);

			}

			return;

		case 9:

			view.closeMenu();

			android.content.Context backupContext = view.getContext();

			if (!(backupContext instanceof android.app.Activity)) {

				MessageUtils.show(view, R.string.snackbar_backup_unavailable);

				return;
			}

			// Opens the system save picker for a JSON file. The suggested name is formatted from
			// today's date, and the result returns to the Activity under request code 1401.
			android.content.Intent saveIntent = new android.content.Intent(
					android.content.Intent.ACTION_CREATE_DOCUMENT
			);

			saveIntent.addCategory(android.content.Intent.CATEGORY_OPENABLE);

			saveIntent.setType("application/json");

			saveIntent.putExtra(android.content.Intent.EXTRA_TITLE,

					view.text(
							R.string.backup_file_name_format,

							LocalDate.now().format(CalendarView.dateFormat)
					)
			);

			try {

				((android.app.Activity) backupContext).startActivityForResult(
						saveIntent,

						1401
				);

				// The view is refreshed and redrawn only after the picker launched; if the launch
				// throws, these two calls are skipped.
				view.refresh();

				view.invalidate();

			} catch (
					java.lang.Exception exception
			) {

				MessageUtils.show(view, R.string.snackbar_picker_unavailable);

			}

			return;

		case 10:

			view.closeMenu();

			android.content.Context loadContext = view.getContext();

			if (!(loadContext instanceof android.app.Activity)) {

				MessageUtils.show(view, R.string.snackbar_load_unavailable);

				return;
			}

			android.content.Intent loadIntent = new android.content.Intent(
					android.content.Intent.ACTION_OPEN_DOCUMENT
			);

			loadIntent.addCategory(android.content.Intent.CATEGORY_OPENABLE);

			loadIntent.setType("application/json");

			// Besides application/json, the open picker also offers text/json and text/plain
			// files; its result returns under request code 1402.
			loadIntent.putExtra(android.content.Intent.EXTRA_MIME_TYPES,
					new String[]{
					"application/json",
					"text/json",
					"text/plain"
			});

			try {

				((android.app.Activity) loadContext).startActivityForResult(
						loadIntent,

						1402
				);

				view.refresh();

				view.invalidate();

			} catch (
					java.lang.Exception exception
			) {

				MessageUtils.show(view, R.string.snackbar_picker_unavailable);

			}

			return;

		case 6:
			android.content.Context nameContext = view.getContext();

			LookupResult nameCompanion = view.companionLookup;

			// The name dialog needs an Activity, a successful lookup and an enabled profile.
			// Because of the && order, profile is read only after ok is true.
			if (
					nameContext instanceof android.app.Activity
							&& nameCompanion.ok
							&& nameCompanion.profile.enabled
			) {

				android.app.Activity activity = (android.app.Activity)
						nameContext;

				LinearLayout content = new LinearLayout(activity);

				content.setOrientation(LinearLayout.VERTICAL);

				// dp values are converted with the view's dp helper and rounded to whole pixels
				// for the padding.
				int padding = Math.round(
						view.dp(20.0F)
				);

				int top = Math.round(
						view.dp(16.0F)
				);

				int bottom = Math.round(
						view.dp(12.0F)
				);

				content.setPadding(padding, top, padding, bottom);

				TextView title = new TextView(activity);

				title.setText(R.string.companion_name_dialog_title);

				title.setTextColor(view.textColor);

				title.setTextSize(22.0F);

				content.addView(
						title,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT
						)
				);

				TextView subtitle = new TextView(activity);

				subtitle.setText(R.string.companion_name_dialog_subtitle);

				subtitle.setTextColor(view.hintColor);

				subtitle.setTextSize(13.0F);

				LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
				);

				subtitleParams.topMargin = Math.round(
						view.dp(6.0F)
				);

				content.addView(subtitle, subtitleParams);

				EditText input = new EditText(activity);

				input.setSingleLine(true);

				input.setInputType(
						android.text.InputType.TYPE_CLASS_TEXT
								| android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				);

				input.setTextColor(view.textColor);

				input.setHintTextColor(view.hintColor);

				input.setTextSize(16.0F);

				input.setHint(R.string.companion_name_hint);

				String existingName = nameCompanion.profile.name;

				// A null stored name shows as an empty field, and the cursor is placed at the end
				// of the text.
				input.setText(existingName == null ? "" : existingName);

				input.setSelection(input.getText().length());

				LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
				);

				inputParams.topMargin = Math.round(
						view.dp(14.0F)
				);

				content.addView(input, inputParams);

				TextView validation = new TextView(activity);

				validation.setTextColor(view.errorColor);

				validation.setTextSize(12.0F);

				// The validation label starts hidden and is handed to the show listener along with
				// the input.
				validation.setVisibility(View.GONE);

				LinearLayout.LayoutParams validationParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
				);

				validationParams.topMargin = Math.round(
						view.dp(8.0F)
				);

				content.addView(validation, validationParams);

				ScrollView scroll = new ScrollView(activity);

				scroll.setFillViewport(true);

				scroll.addView(content);

				// All three buttons are registered with null listeners; the InputDialogListener
				// attached on show receives the dialog, the input field and the validation label.
				AlertDialog dialog = new AlertDialog.Builder(
						activity,
						view.isPastel()
								?
								(
										view.darkMode
												?
												R.style
														.EscaDialogPastelDark
												:
												R.style
														.EscaDialogPastelLight
								)
								:
								(
										view.darkMode
												?
												R.style
														.EscaDialogStandardDark
												:
												R.style
														.EscaDialogStandardLight
						)
				)

						.setView(scroll)

						.setNegativeButton(
								R.string.action_cancel,
								null
						)

						.setNeutralButton(
								R.string.action_clear,
								null
						)

						.setPositiveButton(
								R.string.action_save,
								null
						)

						.create();

				dialog.setOnShowListener(
						new InputDialogListener(view, dialog, input, validation)
				);

				dialog.show();

				return;
			}

			view.showSnackbar(
					view.text(
							R.string.snackbar_companion_name_unavailable
					)
			);

			return;

		case 3:

			// Starts a drag from zeroed start coordinates, with -1 in the last position and
			// velocity fields, then closes the press, the menu and any pending backup.
			view.dragging = true;
				view.dragStartX = 0f;
				view.dragStartY = 0f;
				view.lastX = -1f;
				view.lastY = -1f;
				view.lastVelocity = -1f;

			view.refresh();

			view.pressActive = false;
			view.menuOpen = false;
			view.backupPending = false;

			return;

		case 4:

			// Switches to scrolling and resets every other touch state: tabs go back to 0, press
			// starts become -1, and the grid, info and pressed rectangles are emptied.
			view.scrolling = true;

			view.pressActive = false;
			view.dragging = false;
			view.menuOpen = false;
			view.backupPending = false;

			view.tabIndex = 0;
			view.tabOffset = 0;

			view.touchStartX = 0f;

			view.touchStartY = 0f;

			view.pressStartX = -1f;

			view.pressStartY = -1f;

			view.pressStartTime = -1f;

			view.gridRect.setEmpty();
			view.infoRect.setEmpty();
			view.pressedRect.setEmpty();
			view.resetGesture();
			return;

		case 5:view.cancelDrag();

			return;

		case 15:

			view.infoPressed = true;

			view.pressActive = true;

			view.offsetX = 0f;

			view.offsetY = 0f;

			return;

		case 13:

			view.dragging = false;

			return;

		case 14:

			view.dragging = false;

			return;

		case 23:

			view.pressActive = false;

			// Releasing the press shows the notice only if the press began on the info area.
			if (
					view.infoPressed
			) {

				view.infoPressed = false;

				view.showNotice = true;
			}

			return;

		case 24:

			// Kind 24 toggles tab 1 and kind 25 toggles tab 2; pressing the other tab's kind
			// switches directly. For example, tabIndex 2 with kind 24 gives 1.
			view.tabIndex = (
					view.tabIndex == 1
			) ? 0
					: 1;

			view.tabOffset = 0;

			return;

		case 25:

			view.tabIndex = (
					view.tabIndex == 2
			) ? 0
					: 2;

			view.tabOffset = 0;

			return;

		case 27:

			view.selectionMode = 3;

			view.refresh();

			view.pressActive = false;
			view.dragging = false;

			return;

		case 22:

			// The lookup is reloaded before the check. The interaction state is initialised to
			// state 5 only if it is not already active, and endSession runs in both cases.
			LookupResult lookup = view.loadCompanion();

			view.companionLookup = lookup;

			if (
					lookup.ok
							&& lookup.profile.enabled
			) {

				view.resetCompanion();

				CompanionState state = view.interactionState;

				if (!state.active) {

					state.active = true;

					state.state = 5;

					state.pendingKey = null;

					state.pendingSince = 0L;

					state.activeKey = null;

					state.activeCode = 0;

					state.activeSince = 0L;

					state.cooldownUntil = 0L;

					state.holdUntil = 0L;
				}

				view.endSession();

				view.invalidate();
			}

			return;

		case 26:

			LookupResult disableLookup = view.companionLookup;

			// Toggling needs a successful lookup, because wasEnabled is read from its profile.
			if (!disableLookup.ok) {
				view.showSnackbar(
						view.text(
								R.string.snackbar_companion_unavailable
						)
				);

				return;
			}

			boolean wasEnabled = (
					disableLookup.profile
			).enabled;

			boolean targetEnabled = !wasEnabled;

			ActionResult saved = null;

			// Exceptions from the repository are swallowed, leaving saved null, which produces
			// outcome 0, the unavailable path.
			try {

				saved = view.companionRepository.toggle(targetEnabled);

			} catch (RuntimeException ignored) {
			}

			int toggleOutcome = 0;

			// Success requires a record, status 1 or 2, and a stored enabled value equal to the
			// target. Outcome 1 means the companion was enabled, and 2 means it was disabled.
			if (
					saved != null
							&& saved.record != null
							&& (saved.status == 1
							|| saved.status == 2)
							&& (saved.record).enabled == targetEnabled
			) {

				toggleOutcome = !wasEnabled ? 1 : 2;
			}

			// The lookup is reloaded whatever the outcome, so the snackbar name and later checks
			// use the stored profile.
			LookupResult refreshed =
					view.companionLookup =
							view.loadCompanion();

			if (toggleOutcome == 1) {

				String newCompanionName =

						(
								refreshed.profile
						).name;

				String enableSnackbar =

						newCompanionName != null

								?

								view.text(
										R.string.snackbar_companion_enabled_with_name,

										newCompanionName
								)

								:

								view.text(
										R.string.snackbar_companion_enabled
								);

				view.showSnackbar(enableSnackbar);

			} else {

				CompanionState runtimeState =
						view.interactionState;

				// Outcome 2 and outcome 0 reset the runtime state, the companion and the pending
				// redraw and press references in the same way; only the snackbar text differs.
				if (toggleOutcome == 2) {

					runtimeState.clear();

					// State 4 is set only for an active session that had an active key.
					if (
							runtimeState.active
									&& runtimeState.activeKey != null
					) {

						runtimeState.state = 4;
					}

					runtimeState.activeKey = null;

					runtimeState.activeCode = 0;

					runtimeState.activeSince = 0L;

					runtimeState.cooldownUntil = 0L;

					view.resetCompanion();

					// These references are nulled along with the state reset, so no cooldown,
					// snackbar or long-press reference from before the toggle remains.
					view.cooldownRedraw = null;
					view.snackbarRedraw = null;
					view.pendingLongPress = null;
					view.pressedAction = null;

					String disabledName =

							(
									view.companionLookup.profile
							).name;

					String disableSnackbar =

							disabledName != null

									?

									view.text(
											R.string.snackbar_companion_disabled_with_name,

											disabledName
									)

									:

									view.text(
											R.string.snackbar_companion_disabled
									);

					view.showSnackbar(disableSnackbar);

				} else {

					// This is the failure path: the same reset as a disable, but with the
					// unavailable message.
					runtimeState.clear();

					if (
							runtimeState.active
									&& runtimeState.activeKey != null
					) {

						runtimeState.state = 4;
					}

					runtimeState.activeKey = null;

					runtimeState.activeCode = 0;

					runtimeState.activeSince = 0L;

					runtimeState.cooldownUntil = 0L;

					view.resetCompanion();

					view.cooldownRedraw = null;
					view.snackbarRedraw = null;
					view.pendingLongPress = null;
					view.pressedAction = null;

					view.showSnackbar(

							view.text(
									R.string.snackbar_companion_unavailable
							)
					);

				}

			}

			view.invalidate();

			return;

		default:

			// Every kind without a case above, for example 29 or a negative value, cancels the
			// current gesture.
			view.cancelGesture();

			return;
	}

    }
}
