/*
 * Covers every file flow the app offers, end to end through the AppTest helpers: diary backup save
 * and load with confirmation, PDF export including dialog validation, companion record backup,
 * rejection of malformed diary files, dropping a pending restore with back, and the message shown
 * for each cancelled picker. The request code on each started picker shows which flow began: 1401
 * save, 1402 load, 1403 PDF, 1404 and 1405 companion save and load. Assertions check both the
 * stored preferences and the view's fields, so storage and screen state are tested together.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.k2040.escaagnellis.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.LocalDate;

public class BackupTest extends AppTest {
    /**
     * Slots 0 to 2 form all of subtype 0, so it is complete and carries 2 extras; slot 3 stays
     * clear, which the restore test checks.
     */
    private static final String DAY = "1110000000000000000000|2,0,0,0,0,0,0,0,0";

    /** Opens the export panel and taps one of its buttons. */
    private void export(int kind) {
        // In these tests, export(9) starts the save picker, export(10) the load picker and
        // export(11) opens the PDF dialog.
        tap(menu(28));
        tap(menu(12));
        tap(menu(kind));
    }

    /** The request code of the picker just started (left in place for answerPicker). */
    private int request() {
        // Peeking leaves the intent queued, so answerPicker can still take it afterwards.
        return shadowOf(activity).peekNextStartedActivityForResult().requestCode;
    }

    /** Taps a date button of the export dialog and picks the date as a user would. */
    private static void pick(AlertDialog dialog, int index, int year, int month, int day) {
        field(dialog, index).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so pick(dialog, 3, 2025, 1, 1) sets January 1.
        picker.updateDate(year, month - 1, day);
        press(picker, DatePickerDialog.BUTTON_POSITIVE);
    }

    @Test
    public void saveBackupWritesDayEntriesAndSettings() throws Exception {
        start();
        // This tap sets slot 0 of today, which the saved entry shows as a single leading 1 with
        // all extras at 0.
        tap(action(0, 2));
        String today = LocalDate.now().format(CalendarView.DATE_FORMATTER);
        export(9);
        assertEquals(1401, request());
        // An empty file serves as the destination; the app writes into it through the returned
        // Uri.
        File file = file("diary.json", "");
        answerPicker(file);
        JSONObject json = new JSONObject(read(file));
        assertEquals("1000000000000000000000|0,0,0,0,0,0,0,0,0", json.getJSONObject("entries").getString("day_" + today));
        // No settings were changed, yet the backup still writes theme_mode 0 and skin_style 1
        // along with the selected date.
        assertEquals(0, json.getInt("theme_mode"));
        assertEquals(1, json.getInt("skin_style"));
        assertEquals(today, json.getString("selected_date"));
        assertEquals(view.text(R.string.snackbar_backup_saved), view.snackText);

        export(9);
        // A cancelled save picker writes nothing and shows its own message.
        answerPicker(null);
        assertEquals(view.text(R.string.snackbar_backup_cancelled), view.snackText);
    }

    @Test
    public void loadBackupRestoresOnlyWhenConfirmed() throws Exception {
        start();
        tap(action(0, 2));
        String today = "day_" + LocalDate.now().format(CalendarView.DATE_FORMATTER);
        // The backup's only entry is on a day other than today, so a restore that replaces the
        // whole diary must remove today's entry.
        File file = file("in.json", "{\"first_used\":\"2024-01-02\",\"theme_mode\":2,\"skin_style\":0,"
                + "\"selected_date\":\"2024-03-05\",\"entries\":{\"day_2024-03-05\":\"" + DAY + "\"}}");
        export(10);
        assertEquals(1402, request());
        answerPicker(file);
        // Answering the picker only holds the parsed backup as pending; nothing is written until
        // one of the two confirmation targets is tapped.
        assertTrue(view.backupPending);
        // menu(20) declines: the pending backup is dropped, today's entry stays and the backup's
        // day is never written.
        tap(menu(20));
        assertFalse(view.backupPending);
        assertTrue(prefs().contains(today));
        assertFalse(prefs().contains("day_2024-03-05"));

        export(10);
        answerPicker(file);
        // menu(21) confirms: the diary is replaced, so today's entry is gone, while the
        // acknowledgement version stays at 1 even though the file does not contain it.
        tap(menu(21));
        assertEquals(view.text(R.string.snackbar_backup_loaded), view.snackText);
        assertFalse(prefs().contains(today));
        assertEquals(DAY, prefs().getString("day_2024-03-05", null));
        assertEquals(2, prefs().getInt("theme_mode", -1));
        assertEquals(0, prefs().getInt("skin_style", -1));
        assertEquals("2024-01-02", prefs().getString("first_used", null));
        assertEquals(1, prefs().getInt("first_launch_notice_ack_version", 0));
        // The view reloads from the restored data: selected date, slot flags, extras counts and
        // theme.
        assertEquals(LocalDate.of(2024, 3, 5), view.selectedDate);
        assertTrue(view.subtypeFlags[0] && view.subtypeFlags[2] && !view.subtypeFlags[3]);
        assertEquals(2, view.subtypeCounts[0]);
        assertEquals(2, view.themeMode);

        export(10);
        // Truncated JSON is rejected as soon as it is picked, so no restore is left pending.
        answerPicker(file("bad.json", "{\"theme_mode\":2"));
        assertFalse(view.backupPending);
        assertEquals(view.text(R.string.snackbar_backup_invalid), view.snackText);
    }

    @Test
    public void pdfExportChecksTheDialogAndWritesPages() throws Exception {
        // Seeded before launch, inside the range picked below, so the report has a day with
        // counts.
        prefs().edit().putString("day_2025-01-15", DAY).commit();
        start();
        export(11);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(view.text(R.string.pdf_action_export), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The dialog's children by position: 3 and 5 are the date buttons, 6 to 9 the section
        // checkboxes, 10 the error line.
        TextView error = (TextView) field(dialog, 10);
        pick(dialog, 3, 2025, 1, 1);
        pick(dialog, 5, 2024, 12, 31);
        // The date button shows the chosen date as dd/MM/yy.
        assertEquals("31/12/24", ((TextView) field(dialog, 5)).getText().toString());
        // A start date after the end date shows the order error and keeps the dialog open.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(view.text(R.string.pdf_error_date_order), error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(dialog.isShowing());

        pick(dialog, 5, 2025, 2, 28);
        // Clearing all four section checkboxes triggers the section-required error instead.
        for (int i = 6; i < 10; i++) ((CheckBox) field(dialog, i)).setChecked(false);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(view.text(R.string.pdf_error_section_required), error.getText().toString());
        assertTrue(dialog.isShowing());

        ((CheckBox) field(dialog, 6)).setChecked(true);
        ((CheckBox) field(dialog, 9)).setChecked(true);
        // With the range in order and two sections checked, the dialog closes and starts picker
        // 1403, whose suggested title is built from both dates.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(1403, request());
        File pdf = file("report.pdf", "");
        Intent picker = answerPicker(pdf);
        assertEquals("esca-report-2025-01-01-2025-02-28.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        // ISO_8859_1 maps each byte to one char, so the binary PDF can be matched as text; the \b
        // in the pattern stops "/Type /Pages" from counting as a page.
        String text = new String(java.nio.file.Files.readAllBytes(pdf.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.matches("(?s).*/Type /Page\\b.*"));
        assertEquals(view.text(R.string.snackbar_pdf_saved), view.snackText);
    }

    @Test
    public void companionBackupSavesAndLoadsTheRecord() throws Exception {
        start();
        tap(menu(24));
        // Enabling the companion creates the record that backup(0) then saves through picker 1404.
        tap(menu(26));
        tap(backup(0));
        assertEquals(1404, request());
        File saved = file("companion.json", "");
        answerPicker(saved);
        assertTrue(new JSONObject(read(saved)).getBoolean("enabled"));
        assertEquals(view.text(R.string.snackbar_companion_backup_saved), view.snackText);

        tap(backup(1));
        assertEquals(1405, request());
        // A loaded record replaces the one the view holds, including its name and balance.
        answerPicker(file("pip.json", "{\"enabled\":true,\"name\":\"Pip\",\"balance\":7,\"rewards\":{}}"));
        assertEquals("Pip", view.companionLookup.record.name);
        assertEquals(7, view.companionLookup.record.balance);
        assertEquals(view.text(R.string.snackbar_companion_backup_loaded), view.snackText);

        tap(backup(1));
        // A negative balance is rejected, and the balance stays at 7 from the last good load.
        answerPicker(file("bad.json", "{\"enabled\":true,\"name\":\"Pip\",\"balance\":-1,\"rewards\":{}}"));
        assertEquals(view.text(R.string.snackbar_companion_backup_invalid), view.snackText);
        assertEquals(7, view.companionLookup.record.balance);
    }

    @Test
    public void diaryLoadRejectsFilesItWouldNotWrite() throws Exception {
        start();
        String body = "\"skin_style\":0,\"selected_date\":\"2024-03-05\",\"entries\":{\"day_2024-03-05\":\"" + DAY + "\"}";
        // Each file changes one thing in a backup that would otherwise load: theme_mode 3, an
        // unknown key, a day value without 22 slots and 9 counts, an unpadded date, or text after
        // the object.
        String[] bad = {"{\"theme_mode\":3," + body + "}", "{\"theme_mode\":1,\"extra\":1," + body + "}",
                "{\"theme_mode\":1," + body.replace(DAY, "111|0") + "}",
                "{\"theme_mode\":1," + body.replace("\"2024-03-05\"", "\"2024-3-5\"") + "}",
                "{\"theme_mode\":1," + body + "} {}"};
        for (String text : bad) {
            // Cleared first so the message is checked for each file on its own.
            view.snackText = null;
            export(10);
            answerPicker(file("bad.json", text));
            // The failing text is the assertion message, which shows which variant was accepted.
            assertEquals(text, view.text(R.string.snackbar_backup_invalid), view.snackText);
            assertNull(view.pendingBackup);
        }
        // None of the rejected files wrote their day entry.
        assertFalse(prefs().contains("day_2024-03-05"));
    }

    @Test
    public void backDropsThePendingRestore() throws Exception {
        start();
        File file = file("in.json", "{\"theme_mode\":2,\"skin_style\":0,\"selected_date\":\"2024-03-05\",\"entries\":{}}");
        export(10);
        answerPicker(file);
        assertTrue(shows(menu(21)));
        // Back drops the pending restore without finishing the activity, and the theme and stored
        // settings stay untouched.
        activity.onBackPressed();
        assertFalse(view.backupPending);
        assertNull(view.pendingBackup);
        assertFalse(shows(menu(21)));
        assertFalse(activity.isFinishing());
        assertEquals(0, view.themeMode);
        assertFalse(prefs().contains("theme_mode"));
    }

    @Test
    public void cancelledPickersSayWhichWasCancelled() throws Exception {
        start();
        export(10);
        answerPicker(null);
        assertEquals(view.text(R.string.snackbar_load_cancelled), view.snackText);
        export(11);
        // The dialog's default dates and sections pass validation, so pressing export goes
        // straight to the PDF picker.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        answerPicker(null);
        assertEquals(view.text(R.string.snackbar_pdf_cancelled), view.snackText);
        // After the PDF picker is cancelled, the report waiting for a destination is cleared.
        assertNull(activity.pendingPdf);
        tap(menu(24));
        // Both companion pickers, save (0) and load (1), show the same cancel message.
        for (int id = 0; id < 2; id++) {
            view.snackText = null;
            tap(backup(id));
            answerPicker(null);
            assertEquals(view.text(R.string.snackbar_companion_backup_cancelled), view.snackText);
        }
    }
}
