package app.actions;

/** What the companion screen shows; not final because CompanionRecord adds the rewards. */
public class CompanionProfile {
	/**
	 * Treat count; a record read back from JSON never holds a negative one.
	 */
	public final boolean enabled;
	public final String name;
	public final long balance;

	public CompanionProfile(boolean enabled, String name, long balance) {
		this.enabled = enabled;
		this.name = name;
		this.balance = balance;
	}
}
