package app.actions;

/** Status 1 saved, 2 unchanged, 3 store unreadable or companion not ready; code says what ran. */
public final class ActionResult {
	public final int status;
	public final CompanionRecord record;
	public final int code;

	/**
	 * Every field is final, so a result never changes after it is built.
	 */
	public ActionResult(int status, CompanionRecord record, int code) {
		this.status = status;
		this.record = record;
		this.code = code;
	}
}
