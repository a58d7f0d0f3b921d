/*
 * The app's only activity: it hosts a CalendarView and routes system callbacks to it. It applies
 * the saved language before resources load and keeps a pending PDF export across recreation
 * through the instance-state bundle. Document-picker results are dispatched by request code to
 * backup, restore, PDF and companion-backup handlers, each of which ends in a snackbar. Back,
 * resume and pause events let the view close an interaction or overlay, restore it, or drop
 * pending requests and hit regions.
 */
package com.k2040.escaagnellis;

import app.actions.CalendarView;
import app.actions.EntryFilter;
import app.actions.ExportSection;
import app.actions.LocaleUtils;
import app.actions.MessageUtils;
import app.actions.PdfExportConfig;
import app.actions.PdfReport;
import app.actions.ReportPdfWriter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import java.io.OutputStream;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.Locale;

public class MainActivity extends Activity {
    public CalendarView calendarView;
    /**
     * Set before a PDF save request and read back when its result arrives under code 1403.
     */
    public PdfExportConfig pendingPdf;

    @Override
    public final void attachBaseContext(Context base) {
        // The saved tag is read from the activity's private preferences here, because this runs
        // before onCreate.
        SharedPreferences prefs = base.getSharedPreferences("esca_ui_v1", MODE_PRIVATE);
        Configuration original = base.getResources().getConfiguration();
        int localeCount = original.getLocales().size();
        Locale[] systemLocales = new Locale[localeCount];
        // The system locale list is copied so resolveLocale can choose among the user's languages
        // when the tag is "system".
        for (int i = 0; i < localeCount; i++) systemLocales[i] = original.getLocales().get(i);
        Locale locale = LocaleUtils.resolveLocale(prefs.getString("language_tag", "system"), systemLocales);
        Configuration configuration = new Configuration(original);
        configuration.setLocale(locale);
        // Layout direction follows the chosen locale, so right-to-left languages mirror the UI.
        configuration.setLayoutDirection(locale);
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        PdfExportConfig pendingConfig = null;
        if (savedState != null && savedState.containsKey("pending_pdf_start")) {
            try {
                // Any parse error or missing key in the saved export is ignored, and no export is
                // left pending.
                LocalDate start = LocalDate.parse(savedState.getString("pending_pdf_start"));
                LocalDate end = LocalDate.parse(savedState.getString("pending_pdf_end"));
                EnumSet<ExportSection> sections = EnumSet.noneOf(ExportSection.class);
                for (ExportSection section : ExportSection.values()) {
                    if (savedState.getBoolean("pending_pdf_" + section.name(), false)) sections.add(section);
                }
                // An export with no sections is discarded.
                if (!sections.isEmpty()) pendingConfig = new PdfExportConfig(start, end, sections);
            } catch (Exception ignored) { }
        }
        pendingPdf = pendingConfig;
        calendarView = new CalendarView(this);
        setContentView(calendarView);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PdfExportConfig pending = pendingPdf;
        if (pending != null && outState != null) {
            // Each section is written as a separate boolean, including false ones, so onCreate can
            // rebuild the set.
            outState.putString("pending_pdf_start", pending.start.toString());
            outState.putString("pending_pdf_end", pending.end.toString());
            for (ExportSection section : ExportSection.values()) {
                outState.putBoolean("pending_pdf_" + section.name(), pending.sections.contains(section));
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        CalendarView view;
        if (requestCode == 1401) {
            view = calendarView;
            if (view != null) {
                Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
                if (uri == null) {
                    // A cancelled picker or a missing URI only shows a message.
                    MessageUtils.show(view, R.string.snackbar_backup_cancelled);
                } else {
                    try {
                        view.writeBackup(uri);
                        view.showSnackbar(view.getLocalizedString(R.string.snackbar_backup_saved));
                    } catch (Exception e) {
                        view.showSnackbar(view.getLocalizedString(R.string.snackbar_backup_failed));
                    }
                    view.postInvalidateOnAnimation();
                }
            }
            return;
        }
        if (requestCode == 1402) {
            view = calendarView;
            if (view != null) {
                Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
                if (uri == null) {
                    MessageUtils.show(view, R.string.snackbar_load_cancelled);
                } else {
                    try {
                        // A loaded backup is staged and not applied; restoreConfirmed is reset, so
                        // the restore still waits for confirmation.
                        view.pendingBackup = view.readBackup(uri);
                        view.backupPending = true;
                        view.restoreConfirmed = false;
                        view.invalidate();
                    } catch (Exception e) {
                        MessageUtils.show(view, R.string.snackbar_backup_invalid);
                    }
                }
            }
            return;
        }
        if (requestCode == 1403) {
            PdfExportConfig config = pendingPdf;
            // The pending config is taken and cleared before any checks, so it is used at most
            // once, even on cancel or failure.
            pendingPdf = null;
            view = calendarView;
            if (view != null) {
                Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
                if (uri == null) {
                    MessageUtils.show(view, R.string.snackbar_pdf_cancelled);
                } else if (config == null) {
                    MessageUtils.show(view, R.string.snackbar_pdf_failed);
                } else {
                    try {
                        LocalDate end = config.end;
                        LocalDate start = config.start;
                        // Saved entries are filtered to the start–end range, and only the chosen
                        // sections go into the report.
                        PdfReport report = LocaleUtils.buildReport(EntryFilter.filter(view.prefs.getAll(), start, end), start, end, config.sections);
                        // try-with-resources closes the stream. A null stream throws, which ends
                        // in the failure snackbar.
                        try (OutputStream stream = view.getContext().getContentResolver().openOutputStream(uri)) {
                            if (stream == null) {
                                throw new IllegalStateException("No PDF output stream");
                            }
                            ReportPdfWriter.writePdf(stream, report, view.pdfOptions());
                        }
                        view.showSnackbar(view.getLocalizedString(R.string.snackbar_pdf_saved));
                    } catch (Exception e) {
                        view.showSnackbar(view.getLocalizedString(R.string.snackbar_pdf_failed));
                    }
                    view.postInvalidateOnAnimation();
                }
            }
            return;
        }
        if (requestCode == 1404) {
            view = calendarView;
            if (view != null) {
                Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
                if (uri == null) {
                    MessageUtils.show(view, R.string.snackbar_companion_backup_cancelled);
                } else {
                    try {
                        view.writeCompanionBackup(uri);
                        view.showSnackbar(view.getLocalizedString(R.string.snackbar_companion_backup_saved));
                    } catch (Exception e) {
                        view.showSnackbar(view.getLocalizedString(R.string.snackbar_companion_backup_failed));
                    }
                    view.postInvalidateOnAnimation();
                }
            }
            return;
        }
        if (requestCode == 1405) {
            view = calendarView;
            if (view != null) {
                Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
                if (uri == null) {
                    MessageUtils.show(view, R.string.snackbar_companion_backup_cancelled);
                } else {
                    try {
                        view.loadCompanionBackup(uri);
                        view.showSnackbar(view.getLocalizedString(R.string.snackbar_companion_backup_loaded));
                    } catch (Exception e) {
                        view.showSnackbar(view.getLocalizedString(R.string.snackbar_companion_backup_invalid));
                    }
                    view.postInvalidateOnAnimation();
                }
            }
            return;
        }
        // Unrecognised request codes go to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        CalendarView view = calendarView;
        if (view != null) {
            // Back first ends an open interaction, then closes an overlay, and only otherwise
            // leaves the activity.
            if (view.interactionState.active) {
                view.cancelInteraction();
                return;
            } else if (view.hasOverlay) {
                view.dismissOverlay();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public final void onResume() {
        super.onResume();
        CalendarView view = calendarView;
        if (view != null) {
            // An interaction left open while paused is restored on return.
            if (view.interactionState.active) view.restoreInteraction();
            view.invalidate();
        }
    }

    @Override
    public final void onPause() {
        CalendarView view = calendarView;
        if (view != null) {
            // Pending requests and the cached hit regions are dropped, so stale regions are not
            // used after the activity resumes.
            view.clearPendingRequest();
            view.cardRegion = null;
            view.shapeRegion = null;
            view.interactionRegion = null;
            view.backupRegion = null;
        }
        super.onPause();
    }
}
