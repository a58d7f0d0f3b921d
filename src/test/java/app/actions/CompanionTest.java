/*
 * Tests the companion, driven like a user through the AppTest helpers: enabling, naming and
 * disabling it, earning one treat for ticking a slot today, and spending treats in an interaction
 * session. Results are read from the JSON stored under "record" in the companion store and from
 * the view's fields. Time rules such as the interaction cooldown are tested by idling the main
 * looper for set durations, which advances Robolectric's clock.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.k2040.escaagnellis.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.function.Predicate;

public class CompanionTest extends AppTest {
    private static SharedPreferences store() {
        return context().getSharedPreferences("esca_companion_v1", 0);
    }

    /**
     * Throws when no record is stored; each test creates one before calling this.
     */
    private static JSONObject record() throws Exception {
        return new JSONObject(store().getString("record", null));
    }

    private static Predicate<Runnable> interaction(String key) {
        // The cast assumes every kind-2 task carries an InteractionRequest as its payload.
        return r -> r instanceof CalendarViewTask && ((CalendarViewTask) r).kind == 2
                && key.equals(((InteractionRequest) ((CalendarViewTask) r).payload).key);
    }

    private AlertDialog nameDialog() {
        tap(menu(6));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void enableNameClearAndDisable() throws Exception {
        start();
        tap(menu(24));
        // The naming target is not drawn while the companion is disabled; menu(26) enables it.
        assertFalse(shows(menu(6)));
        tap(menu(26));
        assertEquals(view.text(R.string.snackbar_companion_enabled), view.snackText);
        assertTrue(record().getBoolean("enabled"));

        AlertDialog dialog = nameDialog();
        // Field 2 is the name input and field 3 the error line, which stays hidden until a name is
        // rejected.
        EditText input = (EditText) field(dialog, 2);
        TextView error = (TextView) field(dialog, 3);
        assertEquals(View.GONE, error.getVisibility());
        // A 21-character name is rejected: the error shows, the dialog stays open and nothing is
        // stored.
        input.setText("abcdefghijklmnopqrstu");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(dialog.isShowing());
        assertTrue(record().isNull("name"));
        // Surrounding spaces are trimmed before saving, so "Bo" is stored.
        input.setText("  Bo ");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(view.text(R.string.snackbar_companion_name_saved), view.snackText);
        assertEquals("Bo", record().getString("name"));

        dialog = nameDialog();
        assertEquals("Bo", ((EditText) field(dialog, 2)).getText().toString());
        // The neutral button clears the stored name and closes the dialog.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());
        assertEquals(view.text(R.string.snackbar_companion_name_cleared), view.snackText);
        assertTrue(record().isNull("name"));

        // A second tap on menu(26) disables the companion but keeps the record, with enabled
        // false.
        tap(menu(26));
        assertEquals(view.text(R.string.snackbar_companion_disabled), view.snackText);
        assertFalse(record().getBoolean("enabled"));
    }

    @Test
    public void tickEarnsOneTreatPerSlotOnlyTodayAndUntickWithinDeadlineTakesItBack() throws Exception {
        // LocalDate.toString gives yyyy-MM-dd, the form used for the rewards keys here.
        String today = LocalDate.now().toString();
        // Slot 3 was rewarded long ago: its undo deadline (1 ms after the epoch) has passed.
        store().edit().putString("record", "{\"enabled\":true,\"name\":null,\"balance\":1,\"rewards\":{\""
                + today + "\":{\"3\":1}}}").commit();
        // Slot 3 is already ticked today, matching the stored reward for slot 3.
        context().getSharedPreferences("esca_diary_v1", 0).edit()
                .putString("day_" + today, "0001000000000000000000|0,0,0,0,0,0,0,0,0").commit();
        start();
        // Unticking slot 3 after its deadline keeps the treat, so the balance stays 1.
        tap(action(3, 2));
        assertEquals(1, record().getLong("balance"));

        // Ticking slot 0 earns one treat (1 to 2); unticking within its deadline takes it back (2
        // to 1); ticking it again earns nothing because slot 0 was already rewarded today.
        tap(action(0, 2));
        assertEquals(2, record().getLong("balance"));
        assertTrue(view.subtypeFlags[0]);
        tap(action(0, 2));
        assertFalse(view.subtypeFlags[0]);
        assertEquals(1, record().getLong("balance"));
        tap(action(0, 2));
        assertEquals(1, record().getLong("balance"));
        assertEquals(1L, view.companionLookup.profile.balance);

        // menu(18) moves to the previous day, where ticking slot 6 sets the flag but earns no
        // treat.
        tap(menu(18));
        assertEquals(LocalDate.now().minusDays(1), view.selectedDate);
        tap(action(6, 2));
        assertTrue(view.subtypeFlags[6]);
        assertEquals(1, record().getLong("balance"));
    }

    @Test
    public void sessionSpendsTreatsWithCooldownAndHoldAndEnds() throws Exception {
        // Three treats and no rewards, so the interaction costs can be read from the balance
        // changes.
        store().edit().putString("record", "{\"enabled\":true,\"name\":null,\"balance\":3,\"rewards\":{}}").commit();
        start();
        tap(menu(24));
        // Interaction buttons are drawn only after menu(22) starts a session.
        assertFalse(shows(interaction("pet")));
        tap(menu(22));
        assertTrue(view.interactionState.active);

        // pet costs one treat (3 to 2) and becomes the active interaction.
        tap(interaction("pet"));
        assertEquals(2, record().getLong("balance"));
        assertEquals("pet", view.interactionState.activeKey);
        assertEquals(view.text(R.string.snackbar_companion_interaction_success), view.snackText);
        // While pet is active the play button is not drawn; one second later it shows, but tapping
        // it spends nothing and pet stays active.
        assertFalse(shows(interaction("play")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(interaction("play"));
        assertEquals(2, record().getLong("balance"));
        assertEquals("pet", view.interactionState.activeKey);

        // After 180 more seconds feed is refused for lack of treats at a balance of 2, so it costs
        // more than 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
        tap(interaction("feed"));
        assertEquals(view.text(R.string.snackbar_companion_interaction_insufficient), view.snackText);
        assertEquals(2, record().getLong("balance"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second later play goes through, costing two treats (2 to 0), and becomes active.
        tap(interaction("play"));
        assertEquals(0, record().getLong("balance"));
        assertEquals("play", view.interactionState.activeKey);

        // backup(3) ends the session: no active interaction and no buttons drawn.
        tap(backup(3));
        assertFalse(view.interactionState.active);
        assertNull(view.interactionState.activeKey);
        assertFalse(shows(interaction("pet")));
        tap(menu(22));
        assertTrue(view.interactionState.active);
        // Back also ends a running session without leaving the activity, and the tab index is 1
        // afterwards.
        activity.onBackPressed();
        assertFalse(view.interactionState.active);
        assertEquals(1, view.tabIndex);
    }
}
