package app.actions;

/** One companion interaction button: its key ("pet", "play", "feed") and its cost in treats. */
public final class InteractionRequest {
	/**
	 * Read by tests through the payload of a kind 2 view task.
	 */
	public final String key;
	public final long cost;

	/**
	 * Both values are kept exactly as passed, with no range check on cost.
	 */
	public InteractionRequest(String key, long cost) {
		this.key = key;
		this.cost = cost;
	}
}
