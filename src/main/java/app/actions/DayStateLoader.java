/*
 * Resolves the companion state for a date and slot while holding CompanionRepository.LOCK, so
 * read, lookup and save happen as one step. The result code is 3 when the state is not ready and 2
 * when nothing changed. Otherwise the result comes from repository.save, which receives both the
 * old and the new record.
 */
package app.actions;

import java.time.LocalDate;

public final class DayStateLoader {
	public DayStateLoader(CalendarView view, long now) {
		companionView = view;
		epochMillis = now;
	}
	public final CalendarView companionView;
	public final long epochMillis;

	public final ActionResult resolveState(LocalDate date, int slot) {
		CalendarView view = companionView;
		long now = epochMillis;
		CompanionRepository repository = view.companionRepository;
		synchronized(CompanionRepository.LOCK) {
			RepositoryState state = repository.readState();
			// A state that is not ready returns code 3 with the record and no lookup is
			// attempted.
			if (state.isReady() == false) {
				return new ActionResult(3, state.record, 0);
			}
			// The lookup runs on the record after refresh(now), not on the raw stored record.
			LookupResult lookup = CompanionScheduler.lookup(state.record.refresh(now), date, slot);
			CompanionRecord next = lookup.record;
			// Lookup code 2 extends the record for this date and slot until now plus 15000 ms.
			// Math.addExact throws ArithmeticException instead of wrapping on overflow.
			if (lookup.code == 2) {
				if (now < 0L) {
					throw new IllegalArgumentException("Epoch time must not be negative");
				}
				next = next.extend(date, slot, Math.addExact(now, 15000L));
			}
			// When isChanged finds no difference the save is skipped, but the lookup code is still
			// returned.
			if (CompanionRepository.isChanged(state, next) == false) {
				return new ActionResult(2, next, lookup.code);
			}
			return repository.save(state.record, next, lookup.code);
		}
	}
}
