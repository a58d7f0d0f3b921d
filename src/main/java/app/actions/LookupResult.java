package app.actions;

/** A loaded companion: code 1 rewarded already, 2 one treat more, 5 not today. */
public final class LookupResult {
	public final boolean ok;
	public final CompanionProfile profile;
	public final CompanionRecord record;
	public final int code;

	/**
	 * All four values are stored as given. Nothing here ties ok to code.
	 */
	public LookupResult(boolean ok, CompanionProfile profile, CompanionRecord record, int code) {
		this.ok = ok;
		this.profile = profile;
		this.record = record;
		this.code = code;
	}
}
