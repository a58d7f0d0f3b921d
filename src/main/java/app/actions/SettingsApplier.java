/*
 * Applies a settings choice to a CalendarView. Mode 1 stores a language tag and recreates the
 * activity; any other mode maps the choice to a theme and skin and saves them only if they
 * changed. Both paths reset the view's scroll offsets.
 */
package app.actions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.k2040.escaagnellis.R;

/** Applies a language or theme choice to a CalendarView. */
public final class SettingsApplier implements Runnable {
    public final int mode;
    public final int choice;
    public final CalendarView view;

    public SettingsApplier(CalendarView view, int mode, int choice) {
        this.view = view;
        this.mode = mode;
        this.choice = choice;
    }

    @Override
    public final void run() {
        if (mode == 1) {
            // Out-of-range choices fall back to the system language.
            String selectedTag = choice >= 0 && choice < 12 ? LocaleUtils.LANGUAGE_TAGS[choice] : "system";
            view.scrollOffset = 0;
            view.scrollOffsetY = 0;
            // commit() writes synchronously, so the Activity is recreated only after the tag is
            // saved, and only when the view's context is an Activity.
            if (view.localePrefs.edit().putString("language_tag", selectedTag).commit()) {
                Context context = view.getContext();
                if (context instanceof Activity) {
                    ((Activity) context).recreate();
                }
            }
            return;
        }
        int newTheme = view.themeMode;
        int newSkin = view.skinStyle;
        // Choices 1-4 pick theme and skin; any other choice selects theme 0 and keeps the skin.
        switch (choice) {
            case 1:
                newTheme = 1;
                newSkin = 0;
                break;
            case 2:
                newTheme = 2;
                newSkin = 0;
                break;
            case 3:
                newTheme = 1;
                newSkin = 1;
                break;
            case 4:
                newTheme = 2;
                newSkin = 1;
                break;
            default:
                newTheme = 0;
                break;
        }
        // The change is measured before the fields are overwritten. With theme 2 and skin 1,
        // choice 1 gives theme 1 and skin 0, so both values are saved.
        boolean changed = newTheme != view.themeMode || newSkin != view.skinStyle;
        view.themeMode = newTheme;
        // Choice 0 leaves skinStyle untouched and does not persist it. Other out-of-range choices
        // write back the unchanged skin.
        if (choice != 0) {
            view.skinStyle = newSkin;
        }
        view.scrollOffset = 0;
        view.scrollOffsetY = 0;
        if (changed) {
            SharedPreferences.Editor edit = view.prefs.edit().putInt("theme_mode", view.themeMode);
            if (choice != 0) {
                edit.putInt("skin_style", view.skinStyle);
            }
            edit.apply();
            view.showSnackbar(view.getLocalizedString(R.string.snackbar_theme_saved));
        }
    }
}
