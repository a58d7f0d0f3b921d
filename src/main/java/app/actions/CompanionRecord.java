package app.actions;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stored companion: the profile plus rewards, date -> slot -> undo deadline in epoch ms
 * (0 = reward taken back). Immutable; every change returns a new record.
 */
public final class CompanionRecord extends CompanionProfile {
	/**
	 * No key stored yet reads as this: disabled, no name, no treats, no rewards.
	 */
	public static final CompanionRecord DEFAULT = new CompanionRecord(false, null, 0L, null);

	public final Map<LocalDate, Map<Integer, Long>> rewards;

	/** Copies rewards into sorted maps, so equal records give equal JSON. */
	public CompanionRecord(boolean enabled, String name, long balance, Map<LocalDate, Map<Integer, Long>> rewards) {
		super(enabled, name, balance);
		TreeMap<LocalDate, Map<Integer, Long>> copy = new TreeMap<>();
		if (rewards != null) {
			for (Map.Entry<LocalDate, Map<Integer, Long>> day : rewards.entrySet()) {
				// Each day is copied too, so later changes to the caller's maps never reach the
				// record.
				copy.put(day.getKey(), Collections.unmodifiableMap(new TreeMap<>(day.getValue())));
			}
		}
		this.rewards = Collections.unmodifiableMap(copy);
	}

	public static void validate(int slot) {
		// 22 slots, 0 to 21 inclusive; checked on every write and every read.
		if (slot < 0 || slot > 21) throw new IllegalArgumentException("Slot outside 0..21: " + slot);
	}

	/** Drops reward dates before today in the system zone; they can no longer be undone. */
	public CompanionRecord refresh(long nowMillis) {
		// The system zone decides where today starts, so changing the zone can keep or drop one
		// more day.
		LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()).toLocalDate();
		TreeMap<LocalDate, Map<Integer, Long>> kept = new TreeMap<>(rewards);
		// headMap is exclusive, so today's entries stay.
		kept.headMap(today).clear();
		return new CompanionRecord(enabled, name, balance, kept);
	}

	/**
	 * A later call for the same slot overwrites until, including a 0 set by withReward.
	 */
	public CompanionRecord extend(LocalDate date, int slot, long until) {
		return withSlot(date, slot, until);
	}

	/** 0 keeps the entry, so the slot earns nothing again that day. */
	public CompanionRecord withReward(LocalDate date, int slot) {
		return withSlot(date, slot, 0L);
	}

	public CompanionRecord withBalance(long balance) {
		return new CompanionRecord(enabled, name, balance, rewards);
	}

	public CompanionRecord withEnabled(boolean enabled) {
		return new CompanionRecord(enabled, name, balance, rewards);
	}

	public CompanionRecord withName(String name) {
		return new CompanionRecord(enabled, name, balance, rewards);
	}

	private CompanionRecord withSlot(LocalDate date, int slot, long value) {
		validate(slot);
		if (date == null) throw new IllegalArgumentException("Missing reward date");
		TreeMap<LocalDate, Map<Integer, Long>> next = new TreeMap<>(rewards);
		// Copies the day, so the old record's unmodifiable map is left as it was.
		TreeMap<Integer, Long> day = new TreeMap<>(next.getOrDefault(date, Collections.emptyMap()));
		day.put(slot, value);
		next.put(date, day);
		return new CompanionRecord(enabled, name, balance, next);
	}

	public String toJson() {
		try {
			JSONObject all = new JSONObject();
			for (Map.Entry<LocalDate, Map<Integer, Long>> day : rewards.entrySet()) {
				JSONObject slots = new JSONObject();
				for (Map.Entry<Integer, Long> slot : day.getValue().entrySet()) {
					// Slot keys are written as plain decimal text, the only form fromJson accepts.
					slots.put(String.valueOf(slot.getKey()), slot.getValue().longValue());
				}
				all.put(day.getKey().toString(), slots);
			}
			// A missing name is written as JSON null, so the key is always present; fromJson
			// requires it.
			return new JSONObject().put("enabled", enabled).put("name", name == null ? JSONObject.NULL : name)
					.put("balance", balance).put("rewards", all).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the stored form; anything malformed (types, values, dates, slots) is rejected. */
	public static CompanionRecord fromJson(String json) {
		if (json == null) throw new IllegalArgumentException("Missing companion JSON");
		try {
			// Text after the object means the file is not just one record.
			JSONTokener tokens = new JSONTokener(json);
			Object top = tokens.nextValue();
			// nextClean gives 0 only at the end of the input.
			if (!(top instanceof JSONObject) || tokens.nextClean() != 0) throw new IllegalArgumentException("Not one JSON object");
			JSONObject o = (JSONObject) top;
			Object enabled = o.get("enabled");
			Object name = o.get("name");
			if (!(enabled instanceof Boolean)) throw new IllegalArgumentException("Bad enabled");
			// The stored name must already be in checked form: " Bo " fails because checking trims
			// it, and "" fails because it checks to null.
			if (name != JSONObject.NULL && !(name instanceof String && name.equals(checkName((String) name)))) {
				throw new IllegalArgumentException("Bad name");
			}
			TreeMap<LocalDate, Map<Integer, Long>> rewards = new TreeMap<>();
			JSONObject days = o.getJSONObject("rewards");
			for (Iterator<String> d = days.keys(); d.hasNext(); ) {
				String dayKey = d.next();
				// Only strict yyyy-MM-dd text parses; anything else throws DateTimeParseException.
				LocalDate date = LocalDate.parse(dayKey);
				JSONObject slots = days.getJSONObject(dayKey);
				TreeMap<Integer, Long> day = new TreeMap<>();
				for (Iterator<String> s = slots.keys(); s.hasNext(); ) {
					String slotKey = s.next();
					int slot = Integer.parseInt(slotKey);
					validate(slot);
					// "03" would clash with "3", so only the plain form is accepted.
					if (!slotKey.equals(String.valueOf(slot))) throw new IllegalArgumentException("Bad slot");
					// Each value is an undo deadline or 0, and must be a whole number of zero or
					// more.
					day.put(slot, count(slots.get(slotKey)));
				}
				rewards.put(date, day);
			}
			return new CompanionRecord((Boolean) enabled, name == JSONObject.NULL ? null : (String) name,
					count(o.get("balance")), rewards);
		} catch (JSONException | DateTimeParseException | NumberFormatException e) {
			// Every parse failure leaves as IllegalArgumentException, which readState takes as an
			// unreadable store.
			throw new IllegalArgumentException("Malformed companion JSON", e);
		}
	}

	/** A whole number of zero or more; org.json gives Integer or Long for those, Double otherwise. */
	private static long count(Object value) {
		// Negative numbers and fractions are refused, so a stored balance is never below 0.
		if (!(value instanceof Integer || value instanceof Long) || ((Number) value).longValue() < 0L) {
			throw new IllegalArgumentException("Bad number: " + value);
		}
		return ((Number) value).longValue();
	}

	/**
	 * The name rule shared with CompanionRepository.saveName: trimmed, empty means none, at most
	 * 20 characters and no control characters (it is drawn on one line).
	 */
	static String checkName(String name) {
		if (name == null) return null;
		// Checked before trimming, because trim would silently drop control characters at the
		// ends.
		if (name.codePoints().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Control character in name");
		String trimmed = name.trim();
		// Counted in code points, so 20 emoji fit although they take 40 chars.
		if (trimmed.codePointCount(0, trimmed.length()) > 20) throw new IllegalArgumentException("Name over 20 characters");
		return trimmed.isEmpty() ? null : trimmed;
	}
}
