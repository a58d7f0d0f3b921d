package app.actions;

/** One read of the companion store; record is null when the stored JSON is unreadable. */
public final class RepositoryState {
	public final CompanionRecord record;

	/**
	 * record may be null, and isReady checks it before reading enabled.
	 */
	public RepositoryState(CompanionRecord record) {
		this.record = record;
	}

	/** Only a readable, enabled companion earns or spends treats. */
	public boolean isReady() {
		return record != null && record.enabled;
	}
}
