package app.actions;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Map;

/** Earns treats for ticked slots and spends them on interactions. */
public final class CompanionScheduler {
	private final CompanionRepository repository;

	public CompanionScheduler(CompanionRepository repository) {
		this.repository = repository;
	}

	/**
	 * Code 1 when the slot has a reward entry (even 0, taken back), 5 when date is not today, else 2
	 * with one treat more; the caller adds the entry with extend.
	 */
	public static LookupResult lookup(CompanionRecord record, LocalDate date, int slot) {
		check(record, date, slot);
		Map<Integer, Long> day = record.rewards.get(date);
		if (day != null && day.containsKey(slot)) return new LookupResult(true, record, record, 1);
		// Same system zone as refresh, so both agree on which day is today.
		if (!date.equals(LocalDate.now())) return new LookupResult(true, record, record, 5);
		// addExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to a negative
		// balance.
		CompanionRecord next = record.withBalance(Math.addExact(record.balance, 1L));
		return new LookupResult(true, next, next, 2);
	}

	/** Takes back the treat of an unticked slot, never below 0; the caller marks the slot with withReward. */
	public static ScheduleResult schedule(CompanionRecord record, LocalDate date, int slot) {
		check(record, date, slot);
		// A balance of 0 stays 0.
		return new ScheduleResult(record.withBalance(Math.max(0L, record.balance - 1L)), 4);
	}

	/**
	 * Spends cost treats: 3 not ready, 9 too few (nothing spent), 8 spent. Stale reward dates are
	 * dropped on the way, so code 9 may still come with status 1.
	 */
	public ActionResult schedule(String key, long cost, Instant now) {
		// A cost of 0 would always pass and a negative one would add treats.
		if (cost <= 0L) throw new IllegalArgumentException("Interaction cost must be positive");
		synchronized (CompanionRepository.LOCK) {
			RepositoryState state = repository.readState();
			// Status 3 with code 0; nothing is read further or written.
			if (!state.isReady()) return new ActionResult(3, state.record, 0);
			// A null now skips dropping stale dates.
			CompanionRecord record = now == null ? state.record : state.record.refresh(now.toEpochMilli());
			// E.g. balance 2 with cost 3 spends nothing; only dates dropped by refresh are saved.
			if (record.balance < cost) return repository.result(state, record, 9);
			// E.g. balance 5 with cost 3 leaves 2.
			return repository.result(state, record.withBalance(record.balance - cost), 8);
		}
	}

	private static void check(CompanionRecord record, LocalDate date, int slot) {
		if (record == null || date == null) throw new IllegalArgumentException("Missing record or date");
		CompanionRecord.validate(slot);
	}
}
