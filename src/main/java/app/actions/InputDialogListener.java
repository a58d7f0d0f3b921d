/*
 * Wires the name dialog's Save and Clear buttons when it is shown. AlertDialog creates its buttons
 * only then, and a listener set directly on a button takes over its click, so the dialog no longer
 * closes by itself.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** Attaches click listeners to the dialog's positive and neutral buttons once it is shown. */
public final class InputDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final CalendarView view;
    public final EditText input;
    public final TextView messageView;

    public InputDialogListener(CalendarView view, AlertDialog dialog, EditText input, TextView messageView) {
        this.view = view;
        this.dialog = dialog;
        this.input = input;
        this.messageView = messageView;
    }

    @Override
    public final void onShow(DialogInterface unusedDialog) {
        View saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton returns null for a button the dialog was not built with, so each button is
        // wired only if present.
        if (saveButton != null) {
            saveButton.setOnClickListener(new NameSaveClickListener(view, dialog, input, messageView));
        }
        View clearButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (clearButton != null) {
            clearButton.setOnClickListener(new NameClearClickListener(view, dialog));
        }
    }
}
