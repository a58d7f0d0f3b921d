package app.actions;

/** A record with a treat taken back (code 4), not yet saved. */
public final class ScheduleResult {
	public final CompanionRecord record;
	public final int code;

	/**
	 * Nothing is stored here. The caller must save record to keep the change.
	 */
	public ScheduleResult(CompanionRecord record, int code) {
		this.record = record;
		this.code = code;
	}
}
