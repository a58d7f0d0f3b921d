package app.actions;

/**
 * The view's interaction session: state 5 session started, 4 interaction cut off. Times are
 * uptime milliseconds.
 */
public final class CompanionState {
	public boolean active;
	public int state;
	public String pendingKey;
	public long pendingSince;
	public String activeKey;
	public int activeCode;
	public long activeSince;
	public long cooldownUntil;
	/**
	 * Last uptime at which activeKey still counts.
	 */
	public long holdUntil;

	/** Drops the pending key only. */
	public void clear() {
		pendingKey = null;
		pendingSince = 0L;
	}

	/**
	 * Drops every key and time. active and state are left alone: the view opens and ends the
	 * session, and a state 4 set just before must stay visible.
	 */
	public void reset() {
		clear();
		activeKey = null;
		activeCode = 0;
		activeSince = 0L;
		cooldownUntil = 0L;
		holdUntil = 0L;
	}

	/** A pending key older than this is taken as lost (its request never came back). */
	private static final long PENDING_TIMEOUT = 5000L;

	/** Drops an active key past holdUntil and a pending key that waited too long. */
	public void expireStale(long now) {
		// Strictly after holdUntil, so the key still counts at now equal to holdUntil.
		if (activeKey != null && now > holdUntil) {
			activeKey = null;
			activeCode = 0;
			activeSince = 0L;
		}
		// E.g. pendingSince 1000 is still pending at now 6000 and cleared at 6001.
		if (pendingKey != null && now - pendingSince > PENDING_TIMEOUT) clear();
	}

	/** pet 1, play 2, feed 3; anything else (null too) 0, which callers reject. */
	public static int keyCode(String key) {
		if ("pet".equals(key)) return 1;
		if ("play".equals(key)) return 2;
		if ("feed".equals(key)) return 3;
		return 0;
	}
}
