package app.actions;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The companion store: one JSON record under "record" in "esca_companion_v1". Read, decide and save
 * run under LOCK, so two changes never work from the same old record.
 */
public final class CompanionRepository {
	/**
	 * Public so CompanionScheduler can hold it across its own read and save.
	 */
	public static final Object LOCK = new Object();

	private static final String KEY = "record";

	private final SharedPreferences prefs;

	public CompanionRepository(Context context) {
		prefs = context.getSharedPreferences("esca_companion_v1", Context.MODE_PRIVATE);
	}

	/** No key yet is the default record; anything that does not read back as a record is unreadable. */
	public RepositoryState readState() {
		try {
			String json = prefs.getString(KEY, null);
			return new RepositoryState(json == null ? CompanionRecord.DEFAULT : CompanionRecord.fromJson(json));
		} catch (IllegalArgumentException | ClassCastException e) {
			// A null record marks the store unreadable; callers then refuse changes instead of
			// overwriting it with the default.
			return new RepositoryState(null);
		}
	}

	/** Compared by JSON, which is the stored content (rewards are kept sorted). */
	public static boolean isChanged(RepositoryState state, CompanionRecord record) {
		String before = state.record == null ? null : state.record.toJson();
		String after = record == null ? null : record.toJson();
		// An unreadable state followed by a real record counts as a change.
		return before == null ? after != null : !before.equals(after);
	}

	/** Commits next; a failed commit leaves previous stored and reports status 3. */
	public ActionResult save(CompanionRecord previous, CompanionRecord next, int code) {
		if (next == null) throw new IllegalArgumentException("Missing companion record");
		// Java locks are reentrant, so callers already holding LOCK can call in here.
		synchronized (LOCK) {
			if (prefs.edit().putString(KEY, next.toJson()).commit()) return new ActionResult(1, next, code);
			// Status 1 is saved; status 3 keeps previous as the result record.
			return new ActionResult(3, previous, code);
		}
	}

	/** Writes only a change, so an unchanged record costs no disk write. */
	public ActionResult result(RepositoryState state, CompanionRecord record, int code) {
		if (isChanged(state, record)) return save(state.record, record, code);
		// Status 2: unchanged, nothing written.
		return new ActionResult(2, record, code);
	}

	public ActionResult toggle(boolean enabled) {
		synchronized (LOCK) {
			RepositoryState state = readState();
			// An unreadable store is left untouched and reported as status 3.
			if (state.record == null) return new ActionResult(3, null, 0);
			return result(state, state.record.withEnabled(enabled), 1);
		}
	}

	/** The name is checked before the store, so a bad name is reported as such (IllegalArgumentException). */
	public ActionResult saveName(String name) {
		// Outside the lock, so a bad name throws before the store is read.
		String checked = CompanionRecord.checkName(name);
		synchronized (LOCK) {
			RepositoryState state = readState();
			if (state.record == null) return new ActionResult(3, null, 3);
			return result(state, state.record.withName(checked), 1);
		}
	}

	/** The backup text: the stored record, or the default one before anything was stored. */
	public String exportJson() {
		RepositoryState state = readState();
		if (state.record == null) throw new IllegalStateException("Companion store unreadable");
		return state.record.toJson();
	}

	/** Replaces the store only with a fully valid record. */
	public void importJson(String json) {
		CompanionRecord record = CompanionRecord.fromJson(json);
		synchronized (LOCK) {
			// The normalised form is stored, not the given text, so the next export matches a
			// fresh save.
			if (!prefs.edit().putString(KEY, record.toJson()).commit()) throw new IllegalStateException("Companion commit failed");
		}
	}
}
