/*
 * Drives MainActivity's diary screen under Robolectric through the helpers inherited from AppTest.
 * The helpers give taps on menu, action, setting and day-cell targets, raw touch events, and
 * restarts made with controller.pause().stop().destroy() and then launch(). Checks read public
 * fields of view or values stored through prefs(), so each behaviour is shown both on screen and
 * in storage. Every test calls start() before touching the screen. storedDayRules first writes a
 * stored day, so the first launch reads it. After launch(), assertions read the relaunched screen,
 * which is how saved state is checked.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.k2040.escaagnellis.MainActivity;
import com.k2040.escaagnellis.R;
import com.k2040.escaagnellis.WelcomeActivity;

import org.junit.Test;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Locale;

public class DiaryTest extends AppTest {
    /** The page colour at the top left corner, as drawn. */
    private int corner() {
        // Draws the whole view into a new bitmap at its laid-out size, so the colour checked is
        // what is actually painted; pixel (1, 1) lies just inside the corner.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(1, 1);
    }

    /** Presses on the target's centre, moves sideways by dx in two steps and releases. */
    private void swipe(DeferredRect on, float dx) {
        // Every event stays on the start row, so only the horizontal distance counts; halving dx
        // gives the view one move partway before the final position.
        float x = on.bounds.centerX(), y = on.bounds.centerY();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y);
        touch(MotionEvent.ACTION_UP, x + dx, y);
        // Runs the work queued on the main looper, so whatever the release scheduled is done
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void calendarMovesByMonthAndDayTapTodayAndSwipe() {
        start();
        // month is the first day of the current month, which is the form visibleMonth takes in
        // every assertion here.
        LocalDate today = LocalDate.now(), month = today.withDayOfMonth(1);
        // menu(0) steps back one month and menu(1) forward one, so one step back and two forward
        // land on month + 1.
        tap(menu(0));
        assertEquals(month.minusMonths(1), view.visibleMonth);
        tap(menu(1));
        tap(menu(1));
        assertEquals(month.plusMonths(1), view.visibleMonth);
        LocalDate day = month.plusMonths(1).withDayOfMonth(15);
        // The 15th exists in every month, so this cell is always in the grid; selecting it stores
        // the day as ISO text under selected_date.
        tap(viewTask(day, 1));
        assertEquals(day, view.selectedDate);
        assertEquals(day.toString(), prefs().getString("selected_date", null));
        // menu(18) and menu(19) move the selection a day back and forward: one back and two
        // forward from the 15th gives the 16th, which is stored too.
        tap(menu(18));
        assertEquals(day.minusDays(1), view.selectedDate);
        tap(menu(19));
        tap(menu(19));
        assertEquals(day.plusDays(1), view.selectedDate);
        assertEquals(day.plusDays(1).toString(), prefs().getString("selected_date", null));
        // action(1, 1) jumps back to today and also resets the visible month to today's month.
        tap(action(1, 1));
        assertEquals(today, view.selectedDate);
        assertEquals(month, view.visibleMonth);
        assertEquals(today.toString(), prefs().getString("selected_date", null));
        // A leftward drag of a third of the width passes the quarter-width rule tested in
        // gesturesShortOfTheirRulesChangeNothing. The month advances, the selection stays on today
        // and the drag state is cleared.
        swipe(target(viewTask(today, 1)), -view.getWidth() / 3f);
        assertEquals(month.plusMonths(1), view.visibleMonth);
        assertEquals(today, view.selectedDate);
        assertFalse(view.dragging);
    }

    @Test
    public void longPressMarksDaysUntilDone() {
        start();
        // The 10th and the 11th always fall in the same month, so both cells are in the visible
        // grid.
        LocalDate today = LocalDate.now(), day = today.withDayOfMonth(10);
        DeferredRect cell = target(viewTask(day, 1));
        touch(MotionEvent.ACTION_DOWN, cell.bounds.centerX(), cell.bounds.centerY());
        // Idling past the platform long-press timeout with the finger still down lets the
        // long-press callback fire before ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(MotionEvent.ACTION_UP, cell.bounds.centerX(), cell.bounds.centerY());
        // Selection mode 3 is the mode the long press enters; 0 is the ordinary mode restored at
        // the end.
        assertEquals(3, view.selectionMode);
        // Marking targets are keyed by epoch day, so key + 1 is the following day.
        int key = (int) day.toEpochDay();
        tap(action(key, 0));
        tap(action((int) day.plusDays(1).toEpochDay(), 0));
        assertTrue(view.isChecked(key));
        // A second tap on a marked day unmarks it and leaves the other day marked; marking never
        // moves the selected date.
        tap(action(key, 0));
        assertFalse(view.isChecked(key));
        assertTrue(view.isChecked(key + 1));
        assertEquals(today, view.selectedDate);
        // action(0, 1) leaves marking mode, after which the ordinary day cell is drawn again.
        tap(action(0, 1));
        assertEquals(0, view.selectionMode);
        assertTrue(shows(viewTask(day, 1)));
    }

    @Test
    public void slotsFillClearAndExtrasSurviveRestart() {
        start();
        // action(i, 2) is the box of slot i. The flags show that two taps on slot 2 set slots 0
        // and 1 rather than slot 2 itself.
        tap(action(2, 2));
        tap(action(2, 2));
        assertTrue(view.subtypeFlags[0] && view.subtypeFlags[1] && !view.subtypeFlags[2]);
        // One tap on slot 0 clears both set slots of that subtype at once.
        tap(action(0, 2));
        assertFalse(view.subtypeFlags[0] || view.subtypeFlags[1]);
        // Three taps fill slots 0 to 2, which completes the green subtype and shows its snackbar.
        for (int i = 0; i < 3; i++) tap(action(2, 2));
        assertEquals(view.text(R.string.snackbar_green_complete), view.snackText);
        // action(i, 4) adds an extra to subtype i; these two taps give subtype 0 the count of 2
        // seen after the restart.
        tap(action(0, 4));
        tap(action(0, 4));
        assertEquals(view.text(R.string.snackbar_extra_added), view.snackText);
        for (int i = 0; i < 3; i++) tap(action(5, 2));
        // An extra added to subtype 1 and removed with action(1, 3) leaves its count at 0, and
        // with no extra left the remove box is no longer drawn.
        tap(action(1, 4));
        tap(action(1, 3));
        assertEquals(view.text(R.string.snackbar_extra_removed), view.snackText);
        assertFalse(shows(action(1, 3)));
        // Destroying the activity and launching a new one shows the values come back from storage,
        // not from the old view.
        controller.pause().stop().destroy();
        launch();
        // The stored day holds 22 slot characters, then '|' and nine counts: the three 1s are
        // slots 0 to 2, and the 2 is subtype 0's extras.
        assertEquals("1110000000000000000000|2,0,0,0,0,0,0,0,0",
                prefs().getString("day_" + LocalDate.now(), null));
        assertTrue(view.subtypeFlags[2] && !view.subtypeFlags[3]);
        assertEquals(2, view.subtypeCounts[0]);
        assertEquals(0, view.subtypeCounts[1]);
    }

    @Test
    public void themeChoiceRecoloursAndIsSaved() {
        start();
        // The corner colour is read before any change, so the comparison proves a real repaint.
        int before = corner();
        // menu(25) switches to settings, tab 2.
        tap(menu(25));
        assertEquals(2, view.tabIndex);
        // Choosing theme 2 saves it with skin 0. The same corner colour after the relaunch shows
        // the theme is restored from storage.
        tap(setting(0, 2));
        int dark = corner();
        assertNotEquals(before, dark);
        assertEquals(2, prefs().getInt("theme_mode", -1));
        assertEquals(0, prefs().getInt("skin_style", -1));
        assertEquals(view.text(R.string.snackbar_theme_saved), view.snackText);
        controller.pause().stop().destroy();
        launch();
        assertEquals(dark, corner());
    }

    @Test
    public void languageChoiceIsSavedAndUsed() {
        start();
        tap(menu(25));
        MainActivity old = activity;
        // setting(1, 3) chooses French. The tag goes under language_tag in the esca_ui_v1
        // preferences file and the activity is rebuilt.
        tap(setting(1, 3));
        assertEquals("fr", context().getSharedPreferences("esca_ui_v1", 0).getString("language_tag", null));
        // Activity.recreate() rebuilds the activity by itself under Robolectric.
        assertTrue(old.isDestroyed());
        // controller.get() now returns the rebuilt activity, whose configuration has French as its
        // first locale.
        assertEquals(Locale.FRENCH, controller.get().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void menuOpensClosesRefreshesShowsAboutAndExits() {
        start();
        // menu(28) opens the menu and menu(8) closes it; menu(7) below leaves it open.
        tap(menu(28));
        assertTrue(view.menuOpen);
        tap(menu(8));
        assertFalse(view.menuOpen);
        tap(menu(28));
        tap(menu(7));
        assertTrue(view.menuOpen);
        // menu(2) starts WelcomeActivity with the ABOUT_MODE extra set to true; Robolectric only
        // records the intent, so the test stays on MainActivity.
        tap(menu(2));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), about.getComponent().getClassName());
        assertTrue(about.getBooleanExtra("com.k2040.escaagnellis.extra.ABOUT_MODE", false));
        // Back with the menu open only closes the menu; the activity keeps running.
        activity.onBackPressed();
        assertFalse(view.menuOpen);
        assertFalse(activity.isFinishing());
        tap(menu(28));
        // menu(16) finishes the activity.
        tap(menu(16));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gesturesShortOfTheirRulesChangeNothing() {
        start();
        LocalDate month = view.visibleMonth;
        DeferredRect day = target(viewTask(LocalDate.now(), 1));
        // far is a third of the width, beyond the quarter-width rule, so only the cancel can
        // explain an unchanged month.
        float x = day.bounds.centerX(), y = day.bounds.centerY(), far = view.getWidth() / 3f;
        // A drag short of a quarter width snaps back, and its move cancels the long press.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + view.getWidth() / 6f, y);
        // Waiting past the long-press timeout after the move, with mode still 0, shows the move
        // had already cancelled the long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        touch(MotionEvent.ACTION_UP, x + view.getWidth() / 6f, y);
        assertEquals(month, view.visibleMonth);
        assertEquals(0, view.selectionMode);
        // A cancelled drag changes no month, however far it went.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x - far, y);
        touch(MotionEvent.ACTION_CANCEL, x - far, y);
        assertEquals(month, view.visibleMonth);
        assertFalse(view.dragging);
        // offsetX back at exactly 0 shows that the cancel also reset the drag offset.
        assertEquals(0f, view.offsetX, 0f);
        // A long press off the grid (a slot box) is no mark mode.
        DeferredRect slot = target(action(0, 2));
        touch(MotionEvent.ACTION_DOWN, slot.bounds.centerX(), slot.bounds.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        assertEquals(0, view.selectionMode);
    }

    @Test
    public void storedDayRules() {
        LocalDate today = LocalDate.now();
        // The seeded day has only slot 12 set; RulesTest shows that slots 12 and 13 together
        // complete subtype 4.
        prefs().edit().putString("day_" + today, "0000000000001000000000|0,0,0,0,0,0,0,0,0").commit();
        start();
        // Completing an amber subtype is no green completion.
        tap(action(13, 2));
        // Setting slot 13 completes that amber subtype, yet no snackbar appears, unlike the green
        // completion in slotsFillClearAndExtrasSurviveRestart.
        assertTrue(view.subtypeFlags[12] && view.subtypeFlags[13]);
        assertNull(view.snackText);
        // Clearing the last set subtype removes the entry: a missing entry is all clear.
        tap(action(12, 2));
        assertFalse(prefs().contains("day_" + today));
        // Damaged values open on today, with the default theme and an all clear day.
        prefs().edit().putString("selected_date", "12/05/2026").putInt("theme_mode", 7)
                .putString("skin_style", "x").putString("day_" + today, "garbage").commit();
        // Each seeded value is damaged: a date not in ISO form, theme 7, a string under skin_style
        // where the other tests read an int, and a day value that does not parse.
        controller.pause().stop().destroy();
        launch();
        assertEquals(today, view.selectedDate);
        // A rejected theme opens as 0 and a rejected skin as 1.
        assertEquals(0, view.themeMode);
        assertEquals(1, view.skinStyle);
        assertFalse(view.subtypeFlags[0]);
        // A stored selection is where the diary opens.
        prefs().edit().putString("selected_date", "2025-03-09").commit();
        controller.pause().stop().destroy();
        launch();
        assertEquals(LocalDate.of(2025, 3, 9), view.selectedDate);
        // The visible month follows the stored selection and is set to the first day of its month.
        assertEquals(LocalDate.of(2025, 3, 1), view.visibleMonth);
    }

    @Test
    public void themeChoiceRules() {
        start();
        tap(menu(25));
        // The current choice again is no change: nothing saved, nothing announced.
        tap(setting(0, 0));
        assertFalse(prefs().contains("theme_mode"));
        assertNull(view.snackText);
        // System keeps the skin of the theme before it.
        tap(setting(0, 2));
        tap(setting(0, 0));
        // Going from theme 0 to 2 and back: theme 2 set skin 0, and returning to theme 0 keeps
        // that skin rather than the default 1 seen after damaged values.
        assertEquals(0, view.themeMode);
        assertEquals(0, view.skinStyle);
        assertEquals(0, prefs().getInt("theme_mode", -1));
    }
}
