/*
 * Runs one deferred action against a CalendarView, chosen by kind: 0 makes the payload date the
 * selection, 1 passes it to applyDate, and any other kind attempts the companion interaction in
 * the payload's InteractionRequest. The interaction path checks the loaded companion and its
 * balance, then claims the request key as pending in the view's interactionState. It calls
 * companionScheduler.schedule, reloads the companion, and then either promotes the pending key to
 * active or releases it, depending on the scheduler's result. The task holds only its constructor
 * fields; everything it reads or changes lives on the view.
 */
package app.actions;

import android.os.SystemClock;

import com.k2040.escaagnellis.R;

import java.time.Instant;
import java.time.LocalDate;

/** Deferred UI action run against a CalendarView; the kind selects which action. */
public final class CalendarViewTask implements Runnable {
    public final int kind;
    public final CalendarView view;
    public final Object payload;

    public CalendarViewTask(CalendarView view, Object payload, int kind) {
        this.kind = kind;
        this.view = view;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // A payload that is not a LocalDate fails the cast, and a null payload is rejected
                // on the next line.
                LocalDate selectedDate = (LocalDate) payload;
                if (selectedDate == null) throw new IllegalArgumentException("Missing overview date");
                // The visible month is that month's first day, so a date on the 17th shows the
                // month starting on the 1st.
                LocalDate visibleMonth = selectedDate.withDayOfMonth(1);
                view.selectedDate = selectedDate;
                view.visibleMonth = visibleMonth;
                view.selectionStep = 1;
                // The date is stored as text through the shared DATE_FORMATTER, and apply() writes
                // it without blocking.
                view.prefs.edit().putString("selected_date", view.selectedDate.format(CalendarView.DATE_FORMATTER)).apply();
                view.updateOverview(view.selectedDate);
                view.invalidate();
                break;
            }
            case 1:
                view.applyDate((LocalDate) payload);
                break;
            default: {
                // Nothing happens unless an interaction is open.
                if (!view.interactionState.active) return;
                LookupResult lookup = view.companionLookup;
                InteractionRequest request = (InteractionRequest) payload;
                // A missing or disabled companion clears every active field. State becomes 4 only
                // when an active key existed.
                if (!lookup.ok || !lookup.profile.enabled) {
                    if (view.interactionState.active && view.interactionState.activeKey != null) view.interactionState.state = 4;
                    view.interactionState.activeKey = null;
                    view.interactionState.activeCode = 0;
                    view.interactionState.activeSince = 0L;
                    view.interactionState.cooldownUntil = 0L;
                    view.clearPendingRequest();
                    view.showSnackbar(view.getLocalizedString(R.string.snackbar_companion_interaction_unavailable));
                    return;
                }
                // A single uptime reading is used both for the expiry check and as the pending
                // start time.
                long nowClock = SystemClock.uptimeMillis();
                view.interactionState.expireStale(nowClock);
                // Only one interaction at a time: a pending or active key makes the request a
                // no-op.
                if (view.interactionState.pendingKey != null || view.interactionState.activeKey != null) return;
                CompanionProfile profile = lookup.profile;
                // A negative balance or a cost of zero or less is treated as an error, not a
                // refusal.
                if (profile.balance < 0L || request.cost <= 0L) throw new IllegalArgumentException("Invalid balance or interaction cost");
                // An equal balance is enough: a balance of 5 covers a cost of 5.
                boolean canAfford = profile.balance >= request.cost;
                if (!canAfford) {
                    view.showSnackbar(view.getLocalizedString(R.string.snackbar_companion_interaction_insufficient));
                    view.invalidate();
                    return;
                }
                if (!view.interactionState.active) return;
                view.interactionState.expireStale(nowClock);
                // The state is checked again just before claiming. A key whose keyCode is 0 is
                // never scheduled.
                if (view.interactionState.pendingKey != null || view.interactionState.activeKey != null || CompanionState.keyCode(request.key) == 0) return;
                // The key is claimed before scheduling, so a second run sees it at the check above
                // and returns.
                view.interactionState.pendingKey = request.key;
                view.interactionState.pendingSince = nowClock;
                view.clearPendingRequest();
                view.invalidate();
                ActionResult result = null;
                // Any runtime failure in schedule becomes a null result, which leads to mode 3.
                try {
                    result = view.companionScheduler.schedule(request.key, request.cost, Instant.now());
                } catch (RuntimeException ignored) {
                    result = null;
                }
                // 1 = applied, 2 = insufficient, anything else = unavailable
                int mode = 3;
                // A result counts only if it has a record and a non-zero code. For example, status
                // 1 with code 8 gives mode 1, status 2 with code 9 gives mode 2, and status 2 with
                // code 8 stays 3.
                if (result != null && result.record != null && result.code != 0) {
                    if (result.status == 1 && result.code == 8) {
                        mode = 1;
                    } else if ((result.status == 1 || result.status == 2) && result.code == 9) {
                        mode = 2;
                    }
                }
                // Re-read the companion state after scheduling.
                view.companionLookup = view.loadCompanion();
                if (!view.companionLookup.ok || !view.companionLookup.profile.enabled) {
                    // The pending slot is released only if it still holds this request's key.
                    if (view.interactionState.pendingKey != null && view.interactionState.pendingKey.equals(request.key)) {
                        view.interactionState.pendingKey = null;
                        view.interactionState.pendingSince = 0L;
                    }
                    if (view.interactionState.active && view.interactionState.activeKey != null) view.interactionState.state = 4;
                    view.interactionState.activeKey = null;
                    view.interactionState.activeCode = 0;
                    view.interactionState.activeSince = 0L;
                    view.interactionState.cooldownUntil = 0L;
                    view.clearPendingRequest();
                    view.interactionState.reset();
                    view.cardRegion = null;
                    view.shapeRegion = null;
                    view.interactionRegion = null;
                    view.backupRegion = null;
                    view.showSnackbar(view.getLocalizedString(R.string.snackbar_companion_interaction_unavailable));
                    view.invalidate();
                    return;
                }
                if (mode == 1) {
                    long appliedAt = SystemClock.uptimeMillis();
                    view.clearPendingRequest();
                    // Promotion happens only while the interaction is open and the pending key is
                    // still this request's; otherwise only the request is cleared.
                    if (view.interactionState.active && view.interactionState.pendingKey != null && view.interactionState.pendingKey.equals(request.key)) {
                        view.interactionState.activeKey = view.interactionState.pendingKey;
                        view.interactionState.activeCode = CompanionState.keyCode(view.interactionState.activeKey);
                        view.interactionState.activeSince = view.interactionState.pendingSince;
                        // Both deadlines count from the pending start and saturate at
                        // Long.MAX_VALUE. A pendingSince of 1000 gives a cooldownUntil of 1950 and
                        // a holdUntil of 181000.
                        view.interactionState.cooldownUntil = view.interactionState.activeSince > Long.MAX_VALUE - 950L ? Long.MAX_VALUE : view.interactionState.activeSince + 950L;
                        view.interactionState.holdUntil = view.interactionState.activeSince > Long.MAX_VALUE - 180000L ? Long.MAX_VALUE : view.interactionState.activeSince + 180000L;
                        view.interactionState.pendingKey = null;
                        view.interactionState.pendingSince = 0L;
                        // startCooldown gets a fresh clock reading, while activeSince keeps the
                        // time the key was claimed.
                        view.startCooldown(appliedAt);
                        view.showSnackbar(view.getLocalizedString(R.string.snackbar_companion_interaction_success));
                    }
                } else if (mode == 2) {
                    if (view.interactionState.pendingKey != null && view.interactionState.pendingKey.equals(request.key)) {
                        view.interactionState.pendingKey = null;
                        view.interactionState.pendingSince = 0L;
                    }
                    // A failed or refused request still starts a cooldown.
                    view.startCooldown(SystemClock.uptimeMillis());
                    view.showSnackbar(view.getLocalizedString(R.string.snackbar_companion_interaction_insufficient));
                } else {
                    if (view.interactionState.pendingKey != null && view.interactionState.pendingKey.equals(request.key)) {
                        view.interactionState.pendingKey = null;
                        view.interactionState.pendingSince = 0L;
                    }
                    view.startCooldown(SystemClock.uptimeMillis());
                    view.showSnackbar(view.getLocalizedString(R.string.snackbar_companion_interaction_unavailable));
                }
                view.invalidate();
                break;
            }
        }
    }
}
