/*
 * Applies one calendar edit, chosen by kind, directly to the view's shared fields: flipping a
 * checked day, switching selection mode, toggling a subtype slot, or adding or removing an extra
 * count. The subtype toggle does the most work. It snapshots the flags, changes them, saves the
 * day, and then compares the before and after flags for item indexes 0 to 21. Items that turned
 * off are checked against the companion repository's reward records under its lock. Items that
 * turned on are resolved through a DayStateLoader. If either pass reports a match, the companion
 * lookup is reloaded.
 */
package app.actions;

import com.k2040.escaagnellis.R;

import java.time.LocalDate;
import java.util.Map;

public final class ActionTask implements Runnable {

    /**
     * The view whose maps, arrays and selection fields run mutates in place; every branch reads
     * and writes it directly.
     */
    public final CalendarView view;

    /**
     * What index means depends on kind: a day key for 0, a mode for 1, a flag position for 2, and
     * a subtype tier for 3 and for the default branch.
     */
    public final int index;
    /**
     * Kinds 0 to 3 have their own cases; any other value runs the default branch, which adds an
     * extra count.
     */
    public final int kind;

    public ActionTask(CalendarView view, int index, int kind) {
        this.view = view;
        this.kind = kind;
        this.index = index;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:

                // Stores the negation of what isChecked currently reports, so running the same
                // task twice restores the original value.
                view.checkedDays.put(index, !view.isChecked(index));
                return;

            case 1:

                view.selectionMode = index;

                // Only mode 1 also moves the selection to today; the other modes leave the
                // selected date unchanged.
                if (index == 1) view.selectDate(LocalDate.now());

                return;

            case 2:

                // The clone is required because flags below is the same array as view.subtypeFlags
                // and is changed in place; without it, before would alias after and both
                // transition loops would find nothing.
                boolean[] before = view.subtypeFlags.clone();
                int tier = LocaleUtils.indexOf(index);

                // Records whether the tier was complete before the change, so the snackbar at the
                // end fires only on the transition into complete.
                boolean wasGreenComplete = LocaleUtils.isSet(
                        view.subtypeFlags,
                        tier
                );

                boolean[] flags = view.subtypeFlags;

                // If the tapped flag is already set, the whole tier is cleared through
                // clearSubtype, not just this position; otherwise one slot is added.
                if (
                        flags[index]
                ) {

                    LocaleUtils.clearSubtype(
                            flags,
                            view.subtypeCounts,
                            tier
                    );

                } else {

                    // The tier is range-checked before it indexes the SUBTYPE_STARTS and
                    // SUBTYPE_LENGTHS tables.
                    if (tier < 0 || tier >= 9) {
                        throw new IllegalArgumentException("Invalid subtype");
                    }

                    int start = LocaleUtils.SUBTYPE_STARTS[tier];
                    int length = LocaleUtils.SUBTYPE_LENGTHS[tier];
                    // A non-positive length gives end 0, so the loop never runs. For example,
                    // start 4 and length 3 with 22 flags gives end 7: slots 4, 5 and 6 are
                    // scanned, and the first unset one is marked. If all three are set, nothing
                    // changes.
                    int end = length <= 0
                            ? 0
                            : Math.min(flags.length, Math.max(0, start) + length);

                    // Mark the first free slot within the subtype's range.
                    for (int slot = Math.max(0, start); slot < end; slot++) {
                        if (!flags[slot]) {
                            flags[slot] = true;
                            break;
                        }
                    }
                }

                // The day is saved before any reward bookkeeping, so the comparisons below run
                // against the persisted flags.
                view.saveDay(view.selectedDate);

                // A single timestamp is shared by the reward pass, the DayStateLoader and
                // isCurrent, so all of them judge against the same instant.
                long changeNow = System.currentTimeMillis();

                LocalDate changedDate = view.selectedDate;

                boolean[] after = view.subtypeFlags;
                boolean rewardSavePending = false;
                // Item indexes run from 0 to 21, which assumes both flag arrays hold at least 22
                // entries.
                for (
                        int itemIndex = 0;
                        itemIndex < 22;
                        itemIndex++
                ) {

                    // Only items that were set before and are unset now go through the reward
                    // check.
                    if (
                        !before[itemIndex]
                        || after[itemIndex]
                    ) continue;

                    CompanionRepository repository =
                            view.companionRepository;

                    LocalDate rewardDate = changedDate;

                    ActionResult rewardResult;

                    // The state read and the result it produces both happen under the repository's
                    // shared lock.
                    synchronized (CompanionRepository.LOCK) {

                        RepositoryState state = repository.readState();

                        // A repository that is not ready yields status 3 at once, with no date or
                        // item checks.
                        if (!state.isReady()) {

                            rewardResult = new ActionResult(3, state.record, 0);

                        } else {

                            if (rewardDate == null) {

                                throw new IllegalArgumentException(
                                        "Missing reward date"
                                );
                            }

                            CompanionRecord.validate(
                                    itemIndex
                            );

                            Long existing = null;

                            // Rewards are keyed first by date and then by item index, and each
                            // holds a long that isCurrent compares against changeNow.
                            Map<Integer, Long> rewardMap =
                                    state.record
                                            .rewards
                                            .get(
                                                    rewardDate
                                            );

                            if (rewardMap != null) {
                                existing = rewardMap.get(
                                        itemIndex
                                );
                            }

                            CompanionRecord refreshed =
                                    state.record
                                            .refresh(
                                                    changeNow
                                            );

                            // There are three outcomes: no stored reward gives code 7, a reward
                            // that isCurrent rejects gives code 6, and a current one is
                            // rescheduled with the scheduler's own code.
                            if (existing != null) {

                                if (!LocaleUtils.isCurrent(
                                        existing,
                                        changeNow
                                )) {

                                    rewardResult = repository.result(
                                            state,
                                            refreshed,
                                            6
                                    );

                                } else {

                                    ScheduleResult scheduled =
                                            CompanionScheduler.schedule(
                                                    refreshed,
                                                    rewardDate,
                                                    itemIndex
                                            );

                                    rewardResult = repository.result(
                                            state,
                                            scheduled
                                                    .record
                                                    .withReward(
                                                            rewardDate,
                                                            itemIndex
                                                    ),
                                            scheduled.code
                                    );
                                }

                            } else {

                                rewardResult = repository.result(
                                        state,
                                        refreshed,
                                        7
                                );
                            }
                        }
                    }

                    // Only status 1 with code 4 marks a save as pending; that flag just forces the
                    // companion reload further down.
                    if (
                            rewardResult.status == 1
                            && rewardResult.code == 4
                    ) {

                        rewardSavePending = true;
                    }
                }

                LocalDate rewardTrackingDate = view.selectedDate;

                boolean[] rewardTrackingAfter = view.subtypeFlags;

                // The loader gets the same changeNow as the reward pass, so both passes see one
                // moment in time.
                DayStateLoader rewardTrackingStates =
                        new DayStateLoader(
                                view,
                                changeNow
                        );

                if (
                        rewardTrackingDate == null
                ) {

                    throw new IllegalArgumentException(
                            "Missing tracking date"
                    );
                }

                LocaleUtils.checkFlags(
                        before,
                        "before"
                );

                LocaleUtils.checkFlags(
                        rewardTrackingAfter,
                        "after"
                );

                int eligibleTransitionCount = 0;

                for (
                        int itemIndex = 0;
                        itemIndex < 22;
                        itemIndex++
                ) {

                    // This pass looks at the reverse transition: items that were unset before and
                    // are set now.
                    if (
                            before[itemIndex]
                            || !rewardTrackingAfter[itemIndex]
                    ) continue;

                    // Exceptions from resolveState are swallowed, so one failing item neither
                    // stops the count nor aborts the rest of run.
                    try {

                        ActionResult state =
                                rewardTrackingStates
                                        .resolveState(
                                                rewardTrackingDate,
                                                itemIndex
                                        );

                        if (
                                state.status == 1
                                && state.code == 2
                        ) {

                            eligibleTransitionCount++;
                        }

                    } catch (RuntimeException ignored) {
                    }
                }

                // The companion lookup is reloaded only when one of the two passes found a
                // relevant transition.
                if (rewardSavePending || eligibleTransitionCount > 0) {

                    view.companionLookup =
                            view.loadCompanion();
                }

                if (!wasGreenComplete
                        && LocaleUtils.isSet(
                        view.subtypeFlags,
                        tier
                )) {

                    // The snackbar appears only for tiers whose SUBTYPE_TIERS entry is 2, and only
                    // when the tier has just become complete.
                    int requiredCount = CalendarView.SUBTYPE_TIERS[
                            tier
                        ];

                    if (requiredCount == 2) {

                        view.showSnackbar(
                                view.text(
                                        R.string.snackbar_green_complete
                                )
                        );
                    }
                }

                return;

            default:

                // Nothing happens unless the tier is set. The count is capped at 1,000,000, so a
                // count already at the cap is left as it is.
                if (
                        !LocaleUtils.isSet(
                                view.subtypeFlags,
                                index
                        )
                        || view.subtypeCounts[index]
                        >= 1000000
                ) return;

                view.subtypeCounts[index]++;

                view.saveDay(view.selectedDate);

                view.showSnackbar(
                        view.text(
                                R.string.snackbar_extra_added
                        )
                );

                return;

            // Listing this case after default does not change matching: kind 3 still reaches it.
            // It clears the tier's flags and counts, then saves the day.
            case 3:

                LocaleUtils.clearSubtype(
                        view.subtypeFlags,
                        view.subtypeCounts,
                        index
                );

                view.saveDay(view.selectedDate);

                view.showSnackbar(
                        view.text(
                                R.string.snackbar_extra_removed
                        )
                );

                return;
        }
    }
}
