package app.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.LocaleList;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.k2040.escaagnellis.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The one view that draws the whole app. Every frame rebuilds the list of hit targets while it
 * draws, so what can be tapped is always exactly what is on screen; a tap runs the target's
 * Runnable (the action classes of this package) and redraws.
 */
public final class CalendarView extends View {
	/** ISO yyyy-MM-dd: stored keys, the selected date and file names all use this one formatter. */
	public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT);
	/**
	 * Another name for DATE_FORMATTER, the same instance.
	 */
	public static final DateTimeFormatter dateFormat = DATE_FORMATTER;
	/** Colour of each subtype: 2 green, 1 amber, 0 red. */
	public static final int[] SUBTYPE_TIERS = {2, 2, 2, 2, 1, 1, 1, 0, 0};

	/** Raising this shows the first launch notice again to everyone who acknowledged an older one. */
	private static final int NOTICE_VERSION = 1;
	private static final long SNACKBAR_MS = 3000L;
	/** Backups are small; a larger file is not one of ours and is refused before parsing. */
	private static final int MAX_BACKUP_BYTES = 4 << 20;
	/**
	 * Order matches SUBTYPE_TIERS: label i has tier i.
	 */
	private static final int[] SUBTYPE_LABELS = {R.string.subtype_1, R.string.subtype_2, R.string.subtype_3,
			R.string.subtype_4, R.string.subtype_5, R.string.subtype_6, R.string.subtype_7, R.string.subtype_8,
			R.string.subtype_9};
	/** Per theme: background, surface, primary, secondary, accent, text, hint, error. */
	private static final int[][] PALETTES = {
			{0xFFF3F5F8, 0xFFFFFFFF, 0xFF1F5FAF, 0xFF5A6B7D, 0xFF00897B, 0xFF1A1D21, 0xFF5F6873, 0xFFB3261E},
			{0xFF111316, 0xFF1D2126, 0xFF8AB4F8, 0xFFA5B4C4, 0xFF4DB6AC, 0xFFE7EAEE, 0xFF9AA4AF, 0xFFF2B8B5},
			{0xFFFCF5F8, 0xFFFFFFFF, 0xFFB07AA1, 0xFF8C7FA8, 0xFF6FA89A, 0xFF3B2F3A, 0xFF76697A, 0xFFB3261E},
			{0xFF1E1A21, 0xFF2A2430, 0xFFD9A7C7, 0xFFB8A9D6, 0xFF9ED3C4, 0xFFF2E9F0, 0xFFBDB0C2, 0xFFF2B8B5}};

	public final SharedPreferences prefs;
	public final SharedPreferences localePrefs;
	public final CompanionRepository companionRepository;
	public final CompanionScheduler companionScheduler;
	public LookupResult companionLookup;
	public final CompanionState interactionState = new CompanionState();

	public int themeMode;
	public int skinStyle;
	/** Set from theme and skin before every frame; the export dialog and the name dialog read them. */
	public int primary, secondary, textColor, hintColor, accent, surface, errorColor;
	public boolean darkMode;

	public LocalDate selectedDate;
	public LocalDate visibleMonth;
	public boolean[] subtypeFlags = new boolean[22];
	public int[] subtypeCounts = new int[9];
	/** Days marked in mark mode, by epoch day; kept for this run only, never stored. */
	public final Map<Integer, Boolean> checkedDays = new HashMap<>();
	/** 0 normal, 1 after Today, 3 mark mode (taps on days toggle marks). */
	public int selectionMode;
	/** 0 diary, 1 companion, 2 settings. */
	public int tabIndex;
	public int tabOffset;
	public int selectionStep;
	public float scrollOffset;
	/** The diary's scroll offset when the current touch began; a scroll moves from there. */
	public float scrollOffsetY;

	public boolean menuOpen, exporting, backupPending, showNotice, restoreConfirmed;
	/** True while a panel or a tab other than the diary shows; Back then closes it instead of leaving. */
	public boolean hasOverlay;
	public DiaryBackup pendingBackup;
	/** When set, an error screen replaces everything until the app is left. */
	public String errorTitle, errorMessage;

	public boolean pressActive, dragging, scrolling;
	/** The info button is held down (MenuActionTask 15); its release shows the notice (23). */
	public boolean infoPressed;
	public float touchStartX, touchStartY, pressStartX, pressStartY, pressStartTime;
	public float dragStartX, dragStartY, lastX, lastY, lastVelocity;
	/** offsetX: the month grid's drag offset; offsetY: the current scroll gesture's distance. */
	public float offsetX, offsetY;
	/** Where the notice panel was last drawn. */
	public float noticeX, noticeY;
	/** The visible month grid (drags start there), the info button and the pressed target. */
	public final RectF gridRect = new RectF(), infoRect = new RectF(), pressedRect = new RectF();
	/** Companion tab regions of the last frame: card, shape, interaction row, backup row. */
	public RectF cardRegion, shapeRegion, interactionRegion, backupRegion;
	/** Posted redraws at the cooldown's and the snackbar's end, the waiting long press and the pressed target's action. */
	public Runnable cooldownRedraw, snackbarRedraw, pendingLongPress, pressedAction;

	final List<DeferredRect> targets = new ArrayList<>();
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final RectF box = new RectF();
	/** Targets drawn inside the scrolling content are cut to it, so nothing hidden can be tapped. */
	private final RectF clip = new RectF();
	private boolean clipping;
	private final Runnable longPress = new MenuActionTask(this, 27);
	private final int touchSlop;
	private Canvas canvas;
	private float vw, vh, maxScroll;
	private int background, line, disabledFill;
	String snackText;
	private long snackUntil;

	public CalendarView(Context context) {
		super(context);
		prefs = context.getSharedPreferences("esca_diary_v1", Context.MODE_PRIVATE);
		localePrefs = context.getSharedPreferences("esca_ui_v1", Context.MODE_PRIVATE);
		companionRepository = new CompanionRepository(context);
		companionScheduler = new CompanionScheduler(companionRepository);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Out of range values fall back: the theme to 0, which follows the system's night mode,
		// and the skin to 1 (pastel).
		themeMode = intPref("theme_mode", 2, 0);
		skinStyle = intPref("skin_style", 1, 1);
		LocalDate today = LocalDate.now();
		// Written once, on the first launch; later launches keep the stored value.
		if (!prefs.contains("first_used")) prefs.edit().putString("first_used", today.format(DATE_FORMATTER)).apply();
		LocalDate start = today;
		try {
			String stored = prefs.getString("selected_date", null);
			if (stored != null) start = LocalDate.parse(stored, DATE_FORMATTER);
		} catch (RuntimeException unreadable) {
			// A damaged selection is not worth an error screen: the diary opens on today.
		}
		selectedDate = start;
		// visibleMonth is always the first day of its month.
		visibleMonth = start.withDayOfMonth(1);
		reloadDay(start);
		// A missing, negative or wrongly typed acknowledgement reads as 0, which is below
		// NOTICE_VERSION, so the notice shows.
		showNotice = intPref("first_launch_notice_ack_version", Integer.MAX_VALUE, 0) < NOTICE_VERSION;
		companionLookup = loadCompanion();
		applyColors();
	}

	/** A stored int in 0..max, else the default (also for a value of the wrong type). */
	private int intPref(String key, int max, int fallback) {
		try {
			int value = prefs.getInt(key, fallback);
			return value >= 0 && value <= max ? value : fallback;
		} catch (ClassCastException wrongType) {
			return fallback;
		}
	}

	// ---- texts, messages and sizes ----

	public String text(int id, Object... args) {
		// Without arguments the plain getString() is used, so a percent sign in the text is not
		// treated as a format.
		return args == null || args.length == 0 ? getContext().getString(id) : getContext().getString(id, args);
	}

	public String resolveText(int id, Object... args) { return text(id, args); }

	public String getLocalizedString(int id, Object... args) { return text(id, args); }

	/** Keeps the last message on screen for about three seconds; a newer message replaces it. */
	public void showSnackbar(String message) {
		snackText = message;
		snackUntil = SystemClock.uptimeMillis() + SNACKBAR_MS;
		// Only the newest message's redraw stays posted.
		if (snackbarRedraw != null) removeCallbacks(snackbarRedraw);
		snackbarRedraw = new BackupActionRunnable(this, 2);
		// The redraw comes 20 ms after snackUntil, so the frame it causes sees the time as past
		// and drops the snackbar.
		postDelayed(snackbarRedraw, SNACKBAR_MS + 20L);
		invalidate();
	}

	public void showMessage(String message) { showSnackbar(message); }

	public float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	public boolean isPastel() { return skinStyle == 1; }

	// ---- the diary ----

	private static String dayKey(LocalDate date) { return "day_" + date.format(DATE_FORMATTER); }

	/** Loads the date's slots and extras; a missing or unreadable entry is all clear. */
	public void reloadDay(LocalDate date) {
		if (date == null) return;
		try {
			String value = prefs.getString(dayKey(date), null);
			subtypeFlags = LocaleUtils.parseFlags(value);
			subtypeCounts = LocaleUtils.parseCounts(value);
		} catch (RuntimeException unreadable) {
			// Same sizes as the fields start with: 22 slots and 9 extra counts.
			subtypeFlags = new boolean[22];
			subtypeCounts = new int[9];
		}
		invalidate();
	}

	public void updateOverview(LocalDate date) { reloadDay(date); }

	/** Writes the loaded day under the date; an all clear day is removed, as a missing entry means clear. */
	public void saveDay(LocalDate date) {
		if (date == null) return;
		boolean any = false;
		// Any count other than 0 keeps the entry, a negative one included.
		for (boolean flag : subtypeFlags) any |= flag;
		for (int count : subtypeCounts) any |= count != 0;
		SharedPreferences.Editor editor = prefs.edit();
		if (any) editor.putString(dayKey(date), LocaleUtils.encodeDay(subtypeFlags, subtypeCounts));
		else editor.remove(dayKey(date));
		// apply() updates the in-memory values at once, so a following reloadDay() sees the change
		// before it reaches disk.
		editor.apply();
	}

	public void selectDate(LocalDate date) {
		if (date == null) return;
		selectedDate = date;
		visibleMonth = date.withDayOfMonth(1);
		// Stored so that the next launch opens on this date.
		prefs.edit().putString("selected_date", date.format(DATE_FORMATTER)).apply();
		reloadDay(date);
	}

	/** A tap on a day of the grid. */
	public void applyDate(LocalDate date) { selectDate(date); }

	/**
	 * A missing key and a stored false both read as unmarked.
	 */
	public boolean isChecked(int epochDay) { return Boolean.TRUE.equals(checkedDays.get(epochDay)); }

	/**
	 * Saves the loaded day first, so what is stored matches the screen before an export.
	 */
	public void prepareExport() { saveDay(selectedDate); }

	/** The report dialog opens on the current month. */
	public LocalDate exportStart(LocalDate today) { return today.withDayOfMonth(1); }

	public ReportLabels pdfOptions() {
		return new ReportLabels(text(R.string.report_title), text(R.string.report_paragraph_1),
				text(R.string.report_paragraph_2), text(R.string.report_paragraph_3), text(R.string.report_paragraph_4),
				text(R.string.report_note), text(R.string.pdf_section_detailed), text(R.string.pdf_section_weekly),
				text(R.string.pdf_section_monthly), text(R.string.pdf_section_total), text(R.string.report_period),
				text(R.string.report_green), text(R.string.report_amber), text(R.string.report_red),
				text(R.string.report_page));
	}

	// ---- backups ----

	public void writeBackup(Uri uri) throws IOException, JSONException {
		JSONObject root = new JSONObject();
		String firstUsed = prefs.getString("first_used", null);
		// first_used is left out when it was never stored, and readBackup then reads it as null.
		if (firstUsed != null) root.put("first_used", firstUsed);
		root.put("theme_mode", themeMode);
		root.put("skin_style", skinStyle);
		root.put("selected_date", selectedDate.format(DATE_FORMATTER));
		JSONObject entries = new JSONObject();
		// Sorting the keys gives the same file for the same data. ISO keys also sort in date
		// order.
		for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.getAll()).entrySet()) {
			// Only day values are copied; the other settings are written as named fields above.
			if (entry.getKey().startsWith("day_") && entry.getValue() instanceof String) entries.put(entry.getKey(), entry.getValue());
		}
		root.put("entries", entries);
		writeText(uri, root.toString(2));
	}

	/**
	 * Reads and checks a whole diary backup. Anything this version would not have written (bad JSON,
	 * unknown keys, wrong types, bad dates or day values, theme outside 0..2, skin outside 0..1)
	 * throws, so a restore never starts from a half understood file.
	 */
	public DiaryBackup readBackup(Uri uri) throws IOException, JSONException {
		JSONTokener tokener = new JSONTokener(readText(uri));
		Object value = tokener.nextValue();
		// nextClean() returns 0 only at the end of the input, so text after the object (such as a
		// second object) is refused.
		if (!(value instanceof JSONObject) || tokener.nextClean() != 0) throw new JSONException("Not one JSON object");
		JSONObject root = (JSONObject) value;
		for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (!key.equals("first_used") && !key.equals("theme_mode") && !key.equals("skin_style")
					&& !key.equals("selected_date") && !key.equals("entries")) {
				throw new IllegalArgumentException("Unknown backup key " + key);
			}
		}
		// first_used may be missing or null. The other three values must be present, since get()
		// throws a JSONException for a missing key.
		String firstUsed = root.has("first_used") && !root.isNull("first_used") ? isoDate(root.get("first_used")) : null;
		// Only a JSON integer is accepted: 1.0 parses as a Double and "1" as a String, and both
		// are refused.
		int theme = smallInt(root.get("theme_mode"), 2);
		int skin = smallInt(root.get("skin_style"), 1);
		LocalDate selected = LocalDate.parse(isoDate(root.get("selected_date")), DATE_FORMATTER);
		Object rawEntries = root.get("entries");
		if (!(rawEntries instanceof JSONObject)) throw new IllegalArgumentException("entries is not an object");
		JSONObject entryObject = (JSONObject) rawEntries;
		// The TreeMap sorts the days, and the LinkedHashMap hands that order on to the caller.
		TreeMap<String, String> sorted = new TreeMap<>();
		for (Iterator<String> keys = entryObject.keys(); keys.hasNext(); ) {
			String key = keys.next();
			Object day = entryObject.get(key);
			if (!key.startsWith("day_") || !(day instanceof String)) throw new IllegalArgumentException("Bad entry " + key);
			// Strips the four character "day_" prefix, leaving the yyyy-MM-dd part to be checked.
			isoDate(key.substring(4));
			// Parsing checks the whole value, slots and extras alike.
			LocaleUtils.parseFlags((String) day);
			sorted.put(key, (String) day);
		}
		return new DiaryBackup(firstUsed, new LinkedHashMap<>(sorted), selected, theme, skin);
	}

	/** The value as an ISO date string; only the exact form this app writes is accepted. */
	private static String isoDate(Object value) {
		if (!(value instanceof String)) throw new IllegalArgumentException("Date is not a string");
		String text = (String) value;
		// A round trip through the formatter refuses text that parses but is not written back the
		// same way. For example, smart resolution turns 30 February into the month's last day,
		// which formats differently.
		if (!LocalDate.parse(text, DATE_FORMATTER).format(DATE_FORMATTER).equals(text)) {
			throw new IllegalArgumentException("Date not in ISO form: " + text);
		}
		return text;
	}

	private static int smallInt(Object value, int max) {
		if (!(value instanceof Integer) || (Integer) value < 0 || (Integer) value > max) {
			throw new IllegalArgumentException("Expected an integer 0.." + max);
		}
		return (Integer) value;
	}

	/** Replaces every stored diary value with the map; commit, because the caller reads it back at once. */
	public void applyPrefs(Map<String, ?> values) {
		// The editor applies clear() before any put, whatever the order of the calls. Only the
		// map's keys remain afterwards.
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			Object value = entry.getValue();
			String key = entry.getKey();
			if (value instanceof String) editor.putString(key, (String) value);
			else if (value instanceof Integer) editor.putInt(key, (Integer) value);
			else if (value instanceof Long) editor.putLong(key, (Long) value);
			else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
			else if (value instanceof Float) editor.putFloat(key, (Float) value);
			// Any other type is left out; the caller's read back then differs and it rolls back.
		}
		editor.commit();
	}

	public void writeCompanionBackup(Uri uri) throws IOException {
		writeText(uri, companionRepository.exportJson());
	}

	public void loadCompanionBackup(Uri uri) throws IOException {
		companionRepository.importJson(readText(uri));
		// Reloaded so the companion tab draws what was just imported.
		companionLookup = loadCompanion();
		invalidate();
	}

	private void writeText(Uri uri, String text) throws IOException {
		// "wt" truncates, so a shorter backup never keeps the tail of an older file.
		try (OutputStream out = getContext().getContentResolver().openOutputStream(uri, "wt")) {
			// A content provider may return null instead of a stream.
			if (out == null) throw new IOException("No output stream");
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private String readText(Uri uri) throws IOException {
		try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
			if (in == null) throw new IOException("No input stream");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				// The size is checked after each chunk, so reading stops within 8 KiB past 4 MiB
				// (4,194,304 bytes).
				if (out.size() > MAX_BACKUP_BYTES) throw new IOException("File too large for a backup");
			}
			// Bytes that are not valid UTF-8 decode to replacement characters rather than failing.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	// ---- the companion ----

	/** The stored companion; not ok (code 3) when its store cannot be read. */
	public LookupResult loadCompanion() {
		try {
			RepositoryState state = companionRepository.readState();
			// A store without a record counts like an unreadable one: not ok, with code 3.
			return new LookupResult(state.record != null, state.record, state.record, state.record != null ? 1 : 3);
		} catch (RuntimeException unreadable) {
			return new LookupResult(false, null, null, 3);
		}
	}

	/** Ends the interaction session. */
	public static void resetCompanion(CalendarView view) {
		view.interactionState.reset();
		view.interactionState.active = false;
		view.clearPendingRequest();
		view.invalidate();
	}

	/** Drops the posted cooldown redraw only; the session goes on. */
	public void resetCompanion() { clearPendingRequest(); }

	public void cancelInteraction() { resetCompanion(this); }

	/** Expires keys whose time is over, so a new session starts from what is still current. */
	public void endSession() { interactionState.expireStale(SystemClock.uptimeMillis()); }

	/** A pending interaction would be lost by the picker's pause, so it is dropped first. */
	public void flushCompanion() { interactionState.clear(); }

	/** Buttons stay greyed until the cooldown ends; a posted redraw brings them back. */
	public void startCooldown(long from) {
		// Saturates instead of overflowing: from + 950 near Long.MAX_VALUE would wrap negative and
		// end the cooldown at once.
		long until = from > Long.MAX_VALUE - 950L ? Long.MAX_VALUE : from + 950L;
		// Taking the later end means a new cooldown never shortens one that is already running.
		interactionState.cooldownUntil = Math.max(interactionState.cooldownUntil, until);
		postCooldownRedraw();
	}

	/** After a pause dropped the redraw, posts it again while the cooldown still runs. */
	public void restoreInteraction() {
		if (interactionState.cooldownUntil > SystemClock.uptimeMillis()) postCooldownRedraw();
	}

	private void postCooldownRedraw() {
		// Only one cooldown redraw is ever pending; the previous one is removed first.
		clearPendingRequest();
		cooldownRedraw = new BackupActionRunnable(this, 2);
		// The redraw waits for the rest of the cooldown plus 10 ms, and never less than 10 ms.
		// With 400 ms left, it runs after 410 ms.
		postDelayed(cooldownRedraw, Math.max(0L, interactionState.cooldownUntil - SystemClock.uptimeMillis()) + 10L);
	}

	public void clearPendingRequest() {
		if (cooldownRedraw != null) removeCallbacks(cooldownRedraw);
		cooldownRedraw = null;
	}

	// ---- panels and gestures ----

	public void closeMenu() {
		menuOpen = false;
		exporting = false;
		updateOverlay();
		invalidate();
	}

	/** Closes the top panel; the notice stays until it is acknowledged. */
	public void dismissOverlay() {
		// Back does nothing while the notice shows.
		if (showNotice) return;
		// Only the top layer closes per call: the restore prompt first, then the menus, then a tab
		// other than the diary.
		if (backupPending) new MenuActionTask(this, 20).run();
		else if (menuOpen || exporting) closeMenu();
		else if (tabIndex != 0) {
			tabIndex = 0;
			tabOffset = 0;
		}
		updateOverlay();
		invalidate();
	}

	/**
	 * Ends what a touch left behind (a waiting long press, a press, a scroll) and redraws. It leaves
	 * dragging alone: MenuActionTask 3 sets dragging and then calls this.
	 */
	public void refresh() {
		removeLongPress();
		pressActive = false;
		scrolling = false;
		pressedRect.setEmpty();
		invalidate();
	}

	public void onPickerLaunched() { refresh(); }

	public void resetGesture() {
		removeLongPress();
		offsetX = 0f;
		offsetY = 0f;
		lastVelocity = 0f;
	}

	public void cancelDrag() {
		dragging = false;
		offsetX = 0f;
		invalidate();
	}

	public void cancelGesture() {
		removeLongPress();
		pressActive = false;
		dragging = false;
		scrolling = false;
		offsetX = 0f;
		invalidate();
	}

	private void removeLongPress() {
		removeCallbacks(longPress);
		pendingLongPress = null;
	}

	private void updateOverlay() {
		// Derived rather than stored, and recomputed before each touch and each frame.
		hasOverlay = menuOpen || exporting || backupPending || showNotice || tabIndex != 0;
	}

	/** Gestures on the diary (scroll, month drag, long press) need the plain diary on screen. */
	private boolean diaryFree() {
		return !hasOverlay && errorTitle == null;
	}

	private DeferredRect hit(float x, float y) {
		// Later targets are drawn on top, so they win.
		for (int i = targets.size() - 1; i >= 0; i--) {
			if (targets.get(i).bounds.contains(x, y)) return targets.get(i);
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		updateOverlay();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				touchStartX = pressStartX = dragStartX = lastX = x;
				touchStartY = pressStartY = dragStartY = lastY = y;
				pressStartTime = (float) SystemClock.uptimeMillis();
				scrollOffsetY = scrollOffset;
				offsetX = offsetY = lastVelocity = 0f;
				pressActive = true;
				dragging = scrolling = infoPressed = false;
				DeferredRect target = hit(x, y);
				pressedAction = target != null ? target.action : null;
				if (target != null) pressedRect.set(target.bounds);
				else pressedRect.setEmpty();
				// Targets are rebuilt on every frame with new Runnables, so the info button is
				// recognised by equal bounds rather than by identity.
				if (target != null && target.bounds.equals(infoRect)) {
					new MenuActionTask(this, 15).run();
				} else if (target != null && diaryFree() && selectionMode != 3 && gridRect.contains(x, y)) {
					pendingLongPress = longPress;
					postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				}
				invalidate();
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				float dx = x - touchStartX, dy = y - touchStartY;
				// The squared distance is compared with the squared slop, so no square root is
				// needed. Once a drag or scroll has started, this block is skipped.
				if (!dragging && !scrolling && dx * dx + dy * dy > (float) touchSlop * touchSlop) {
					removeLongPress();
					if (diaryFree()) {
						float startX = touchStartX, startY = touchStartY;
						// A drag needs a start on the grid and a mostly horizontal move. Every
						// other move, including a vertical one on the grid, scrolls.
						boolean onGrid = gridRect.contains(startX, startY) && Math.abs(dx) > Math.abs(dy);
						new MenuActionTask(this, onGrid ? 3 : 4).run();
						// The tasks reset the gesture fields; the view keeps where this gesture began.
						dragStartX = startX;
						dragStartY = startY;
						infoPressed = false;
					}
				}
				if (dragging) {
					lastVelocity = lastX < 0f ? 0f : x - lastX;
					offsetX = x - dragStartX;
					invalidate();
				} else if (scrolling) {
					offsetY = y - dragStartY;
					// The offset is kept in 0..maxScroll. A finger moving up 30 px from offset 100
					// gives offsetY -30 and scroll 130.
					scrollOffset = Math.max(0f, Math.min(maxScroll, scrollOffsetY - offsetY));
					invalidate();
				}
				lastX = x;
				lastY = y;
				return true;
			}
			case MotionEvent.ACTION_UP: {
				removeLongPress();
				if (dragging) {
					// A quarter of the width decides: past it the month changes, short of it the grid snaps back.
					if (Math.abs(offsetX) > getWidth() / 4f) {
						new MenuActionTask(this, offsetX > 0f ? 0 : 1).run();
						new MenuActionTask(this, 13).run();
					} else {
						new MenuActionTask(this, 14).run();
					}
					offsetX = 0f;
				} else if (scrolling) {
					scrolling = false;
					offsetY = 0f;
				} else if (pressActive && pressedAction != null) {
					DeferredRect target = hit(x, y);
					// Only a release on the button that was pressed counts as its tap.
					if (target != null && target.bounds.equals(pressedRect)) {
						// performClick() runs before the action, so the accessibility click event
						// goes with every tap.
						performClick();
						pressedAction.run();
					}
				}
				endTouch();
				return true;
			}
			case MotionEvent.ACTION_CANCEL: {
				removeLongPress();
				new MenuActionTask(this, dragging ? 5 : 99).run();
				endTouch();
				return true;
			}
			// Other actions are consumed too, so the view keeps receiving the rest of the gesture.
			default:
				return true;
		}
	}

	/** What every finished touch leaves behind, released or cancelled. */
	private void endTouch() {
		pressActive = false;
		infoPressed = false;
		pressedAction = null;
		pressedRect.setEmpty();
		updateOverlay();
		invalidate();
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	// ---- colours ----

	private void applyColors() {
		boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
		darkMode = themeMode == 2 || (themeMode == 0 && night);
		// Pastel adds 2 and dark adds 1, so pastel dark uses palette 3.
		int[] palette = PALETTES[(isPastel() ? 2 : 0) + (darkMode ? 1 : 0)];
		background = palette[0];
		surface = palette[1];
		primary = palette[2];
		secondary = palette[3];
		accent = palette[4];
		// Text must read on both the cards (surface) and the page (background).
		textColor = readable(readable(palette[5], surface), background);
		hintColor = readable(readable(palette[6], surface), background);
		// Error text appears only on surfaces, so only that contrast is checked.
		errorColor = readable(palette[7], surface);
		line = ExportUi.blendColor(hintColor, surface, 0.6f);
		disabledFill = ExportUi.blendColor(surface, background, 0.5f);
	}

	private int readable(int color, int on) {
		return ExportUi.contrastingColor(color, on, darkMode);
	}

	/** Text colour for a fill: the theme's text where it reads, else white or black. */
	private int ink(int fill) {
		return readable(textColor, fill);
	}

	private static int tierColor(int tier) {
		return tier == 2 ? ReportPdfWriter.GREEN : tier == 1 ? ReportPdfWriter.AMBER : ReportPdfWriter.RED;
	}

	private Locale locale() {
		LocaleList locales = getResources().getConfiguration().getLocales();
		// An empty locale list falls back to the JVM default.
		return locales.isEmpty() ? Locale.getDefault() : locales.get(0);
	}

	private static String capitalize(String text, Locale locale) {
		return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(locale) + text.substring(1);
	}

	// ---- drawing helpers ----

	private RectF at(float left, float top, float right, float bottom) {
		// Every caller gets the same shared rectangle, and the next call overwrites it. Use it
		// only until then; register() keeps a copy.
		box.set(left, top, right, bottom);
		return box;
	}

	/** The i-th of n equal buttons across the width. */
	private RectF cell(float top, float height, int n, int i) {
		// Width per button: with vw 360 dp and n 3, (360 - 16 - 2 × 6) / 3 ≈ 110.7 dp.
		float pad = dp(8), gap = dp(6), width = (vw - 2 * pad - (n - 1) * gap) / n;
		float left = pad + i * (width + gap);
		return at(left, top, left + width, top + height);
	}

	private void fill(RectF r, int color, float radius) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawRoundRect(r, radius, radius, paint);
	}

	private void outline(RectF r, int color, float width, float radius) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setColor(color);
		canvas.drawRoundRect(r, radius, radius, paint);
		// Resets to FILL, because later calls set only the colour and expect filled shapes.
		paint.setStyle(Paint.Style.FILL);
	}

	/** One line of text centred on cy; shrinks to fit maxW (to 70 %), then ellipsizes. */
	private void label(String s, float x, float cy, float sizeDp, int color, Paint.Align align, boolean bold, float maxW) {
		if (s == null || s.isEmpty()) return;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setTextAlign(align);
		paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		// At density 2 a 15 dp label is 30 px, shrinks no lower than 21 px, and steps 1 px at a
		// time.
		float size = dp(sizeDp), min = size * 0.7f, step = Math.max(0.5f, dp(0.5f));
		paint.setTextSize(size);
		while (maxW > 0f && size > min && paint.measureText(s) > maxW) paint.setTextSize(size -= step);
		if (maxW > 0f && paint.measureText(s) > maxW) s = TextUtils.ellipsize(s, paint, maxW, TextUtils.TruncateAt.END).toString();
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// The ascent is negative and the descent positive, so this baseline puts the middle of the
		// glyphs on cy.
		canvas.drawText(s, x, cy - (metrics.ascent + metrics.descent) / 2f, paint);
	}

	/** Splits text into lines no wider than maxW at the given size (words longer than a line stay whole). */
	private List<String> wrap(String text, float maxW, float sizeDp) {
		paint.setTextSize(dp(sizeDp));
		paint.setTypeface(Typeface.DEFAULT);
		List<String> lines = new ArrayList<>();
		// Empty text gives one empty line, and trailing newlines add no lines.
		for (String paragraph : (text == null ? "" : text).split("\n")) {
			String current = "";
			for (String word : paragraph.split(" ")) {
				String next = current.isEmpty() ? word : current + " " + word;
				// A word wider than maxW on an empty line is kept whole as its own line.
				if (!current.isEmpty() && paint.measureText(next) > maxW) {
					lines.add(current);
					current = word;
				} else {
					current = next;
				}
			}
			lines.add(current);
		}
		return lines;
	}

	private float lines(List<String> lines, float x, float y, float sizeDp, int color) {
		// The line height is 1.4 × size: 15 dp text gives the 21 dp rows and 14 dp text the 19.6
		// dp rows that the panels and the snackbar reserve.
		float height = dp(sizeDp * 1.4f);
		for (String text : lines) {
			label(text, x, y + height / 2f, sizeDp, color, Paint.Align.LEFT, false, 0f);
			y += height;
		}
		return y;
	}

	/** A rounded box with a centred label, registered as a target unless action is null. */
	private void box(RectF r, int fillColor, int border, String text, Runnable action) {
		// The radius is capped at half the height, so short boxes become pills.
		float radius = Math.min(dp(10), r.height() / 2f);
		fill(r, fillColor, radius);
		outline(r, border, dp(1), radius);
		label(text, r.centerX(), r.centerY(), 15, action == null ? readable(hintColor, fillColor) : ink(fillColor),
				Paint.Align.CENTER, false, r.width() - dp(8));
		if (action != null) register(r, action);
	}

	/** A button: primary when on (selected, active), greyed and not tappable without an action. */
	private void button(RectF r, String text, Runnable action, boolean on) {
		// Without an action the button is greyed, whatever on says.
		int fillColor = action == null ? disabledFill : on ? primary : surface;
		box(r, fillColor, on ? primary : line, text, action);
	}

	private void register(RectF r, Runnable action) {
		RectF bounds = new RectF(r);
		// intersect() cuts the bounds to the visible part. A target wholly outside the clip is not
		// registered.
		if (clipping && !bounds.intersect(clip)) return;
		targets.add(new DeferredRect(bounds, action));
	}

	// ---- the frame ----

	@Override
	protected void onDraw(Canvas c) {
		targets.clear();
		canvas = c;
		applyColors();
		updateOverlay();
		vw = getWidth();
		vh = getHeight();
		// With no size there are no targets, since the list was cleared above.
		if (vw <= 0f || vh <= 0f) return;
		c.drawColor(background);
		if (errorTitle != null) {
			drawError();
			return;
		}
		// 106 dp is the height of the two bars: 8 pad + 44 row + 6 gap + 40 row + 8 below.
		float barsBottom = dp(106);
		c.save();
		// Content is clipped below the bars, and the bars are drawn after the restore, so scrolled
		// content never covers them.
		c.clipRect(0f, barsBottom, vw, vh);
		clip.set(0f, barsBottom, vw, vh);
		clipping = true;
		// Only the diary sets gridRect again. On the other tabs it stays empty, so no month drag
		// can start there.
		gridRect.setEmpty();
		if (tabIndex == 1) drawCompanion(barsBottom + dp(8));
		else if (tabIndex == 2) drawSettings(barsBottom + dp(8));
		else drawDiary(barsBottom + dp(4));
		clipping = false;
		c.restore();
		drawBars(barsBottom);
		// Each panel clears the targets, so only the buttons of the panel drawn last can be
		// tapped. The order is menu, export, restore prompt, notice.
		if (menuOpen) {
			RectF p = panel(text(R.string.menu_title), 5 * dp(52));
			// Labels and action kinds are paired by index, so both arrays must be the same length.
			stack(p, p.top + dp(56), new int[]{R.string.menu_backup_export, R.string.menu_refresh, R.string.menu_about,
					R.string.menu_exit, R.string.menu_close}, new int[]{12, 7, 2, 16, 8});
		}
		if (exporting) {
			RectF p = panel(text(R.string.export_title), 4 * dp(52));
			stack(p, p.top + dp(56), new int[]{R.string.export_save_backup, R.string.export_load_backup,
					R.string.export_pdf, R.string.menu_close}, new int[]{9, 10, 11, 8});
		}
		if (backupPending) drawRestore();
		if (showNotice) drawNotice();
		// The press highlight is drawn over the panels: textColor at alpha 56 of 255, about 22 %.
		if (pressActive && !pressedRect.isEmpty()) {
			fill(pressedRect, Color.argb(56, Color.red(textColor), Color.green(textColor), Color.blue(textColor)), Math.min(dp(10), pressedRect.height() / 2f));
		}
		drawSnackbar();
	}

	private void drawBars(float bottom) {
		float pad = dp(8), s = dp(44), gap = dp(6), menuW = dp(72), y = pad;
		button(at(pad, y, pad + s, y + s), text(R.string.nav_previous), new MenuActionTask(this, 0), false);
		button(at(vw - pad - menuW, y, vw - pad, y + s), text(R.string.menu_button), new MenuActionTask(this, 28), menuOpen);
		button(at(vw - pad - menuW - gap - s, y, vw - pad - menuW - gap, y + s), text(R.string.nav_next), new MenuActionTask(this, 1), false);
		RectF title = at(pad + s + gap, y, vw - pad - menuW - 2 * gap - s, y + s);
		register(title, new CalendarViewTask(this, selectedDate, 0));
		String month = capitalize(visibleMonth.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale())), locale());
		label(month, title.centerX(), title.centerY(), 20, textColor, Paint.Align.CENTER, true, title.width());
		y += s + gap;
		float h = dp(40), infoW = dp(40), width = (vw - 2 * pad - infoW - 3 * gap) / 3f;
		int[] names = {R.string.tab_today, R.string.tab_companion, R.string.tab_settings};
		Runnable[] actions = {new ActionTask(this, 1, 1), new MenuActionTask(this, 24), new MenuActionTask(this, 25)};
		boolean[] on = {false, tabIndex == 1, tabIndex == 2};
		boolean today = selectedDate.equals(LocalDate.now());
		for (int i = 0; i < 3; i++) {
			float left = pad + i * (width + gap);
			RectF r = at(left, y, left + width, y + h);
			// Today is a state, not a tab: a tint rather than the active tab's fill.
			if (i == 0 && today) box(r, ExportUi.blendColor(surface, primary, 0.3f), primary, text(names[i]), actions[i]);
			else button(r, text(names[i]), actions[i], on[i]);
		}
		button(at(vw - pad - infoW, y, vw - pad, y + h), text(R.string.info_button), new MenuActionTask(this, 23), infoPressed);
		// box still holds the info button's rectangle, because nothing since the at() call above
		// has set it again. The touch code finds the info button by comparing against infoRect.
		infoRect.set(box);
		paint.setColor(line);
		canvas.drawRect(0f, bottom - dp(1), vw, bottom, paint);
	}

	private void drawDiary(float top) {
		float pad = dp(8), y = top - scrollOffset;
		LocalDate today = LocalDate.now();
		Locale locale = locale();
		if (selectionMode == 3) {
			float doneW = dp(88);
			label(text(R.string.mark_mode_hint), pad, y + dp(22), 15, textColor, Paint.Align.LEFT, true, vw - 3 * pad - doneW);
			button(at(vw - pad - doneW, y + dp(4), vw - pad, y + dp(40)), text(R.string.action_done), new ActionTask(this, 0, 1), true);
			y += dp(46);
		}
		// Six rows cover every month: a 31-day month that starts on a Sunday has 6 leading blanks,
		// and 6 + 31 = 37 cells.
		float cellW = (vw - 2 * pad) / 7f, cellH = Math.min(cellW, dp(44)), gridW = vw - 2 * pad, gridH = 6 * cellH;
		for (int i = 0; i < 7; i++) {
			label(DayOfWeek.of(i + 1).getDisplayName(TextStyle.SHORT, locale), pad + cellW * (i + 0.5f), y + dp(10), 12,
					hintColor, Paint.Align.CENTER, false, cellW);
		}
		y += dp(20);
		gridRect.set(pad, y, vw - pad, y + gridH);
		// The grid is cut to the visible content. Once it has scrolled out of view it is empty, so
		// no drag can start on it.
		if (!gridRect.intersect(clip)) gridRect.setEmpty();
		canvas.save();
		// The clip keeps the neighbouring months that slide in during a drag inside the grid.
		canvas.clipRect(pad, y, vw - pad, y + gridH);
		// While dragging, the neighbouring months slide in beside the visible one.
		int reach = dragging ? 1 : 0;
		for (int m = -reach; m <= reach; m++) {
			// Only the centred month, and only while no drag runs, registers its days. During a
			// drag no day can be tapped.
			drawMonth(visibleMonth.plusMonths(m), pad + m * gridW + offsetX, y, cellW, cellH, m == 0 && !dragging, today);
		}
		canvas.restore();
		y += gridH + dp(8);
		float s = dp(44);
		button(at(pad, y, pad + s, y + s), text(R.string.nav_previous), new MenuActionTask(this, 18), false);
		button(at(vw - pad - s, y, vw - pad, y + s), text(R.string.nav_next), new MenuActionTask(this, 19), false);
		label(selectedDate.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale)), vw / 2f,
				y + s / 2f, 16, textColor, Paint.Align.CENTER, true, vw - 2 * pad - 2 * s - dp(12));
		y += s + dp(8);
		float rowH = dp(46), slot = dp(32), gap = dp(5);
		// Columns are laid out from the right: two extras buttons with a 34 dp count between them,
		// then three 32 dp slots with 5 dp gaps (111 dp).
		float right = vw - pad - dp(6), extrasLeft = right - 2 * slot - dp(34), slotsLeft = extrasLeft - dp(8) - 3 * (slot + gap);
		for (int i = 0; i < 9; i++) {
			int tier = tierColor(SUBTYPE_TIERS[i]);
			RectF row = at(pad, y, vw - pad, y + rowH);
			fill(row, surface, dp(10));
			float cy = y + rowH / 2f;
			paint.setColor(tier);
			canvas.drawCircle(pad + dp(13), cy, dp(6), paint);
			label(text(SUBTYPE_LABELS[i]), pad + dp(26), cy, 14, textColor, Paint.Align.LEFT, false, slotsLeft - pad - dp(30));
			for (int j = 0; j < LocaleUtils.SUBTYPE_LENGTHS[i]; j++) {
				int index = LocaleUtils.SUBTYPE_STARTS[i] + j;
				float left = slotsLeft + j * (slot + gap);
				boolean set = subtypeFlags[index];
				RectF r = at(left, cy - slot / 2f, left + slot, cy + slot / 2f);
				// The outline leans toward the text colour so light tiers (amber) still show on a light card.
				box(r, set ? tier : surface, ExportUi.blendColor(tier, textColor, 0.3f), null, new ActionTask(this, index, 2));
				if (set) tick(r, ink(tier));
			}
			if (LocaleUtils.isSet(subtypeFlags, i)) {
				button(at(extrasLeft, cy - slot / 2f, extrasLeft + slot, cy + slot / 2f), text(R.string.extras_clear), new ActionTask(this, i, 3), false);
				label(String.valueOf(subtypeCounts[i]), extrasLeft + slot + dp(17), cy, 14, textColor, Paint.Align.CENTER, true, dp(32));
				button(at(right - slot, cy - slot / 2f, right, cy + slot / 2f), text(R.string.extras_add), new ActionTask(this, i, 4), false);
			}
			y += rowH + dp(4);
		}
		// Room below for the snackbar, so the last row can be scrolled clear of it.
		maxScroll = Math.max(0f, y + scrollOffset + dp(64) - vh);
		// This pulls the offset back when the content got shorter, for example after leaving mark
		// mode removes its 46 dp header.
		if (scrollOffset > maxScroll) scrollOffset = maxScroll;
	}

	private void tick(RectF r, int color) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dp(2.5f));
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(color);
		float w = r.width(), h = r.height();
		canvas.drawLine(r.left + w * 0.26f, r.top + h * 0.52f, r.left + w * 0.43f, r.top + h * 0.70f, paint);
		canvas.drawLine(r.left + w * 0.43f, r.top + h * 0.70f, r.left + w * 0.76f, r.top + h * 0.32f, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	/** One month, Monday first; live months register their days (marks in mark mode, else selection). */
	private void drawMonth(LocalDate month, float left, float top, float cellW, float cellH, boolean live, LocalDate today) {
		// Monday gives 0 leading blanks and Sunday gives 6.
		int lead = month.getDayOfWeek().getValue() - 1;
		for (int d = 1; d <= month.lengthOfMonth(); d++) {
			LocalDate date = month.withDayOfMonth(d);
			int i = lead + d - 1, epochDay = (int) date.toEpochDay();
			// i % 7 is the column and i / 7 the row. For example, cell 9 is column 2 of row 1.
			float l = left + (i % 7) * cellW, t = top + (i / 7) * cellH;
			RectF r = at(l + dp(2), t + dp(2), l + cellW - dp(2), t + cellH - dp(2));
			boolean selected = date.equals(selectedDate), marked = isChecked(epochDay), isToday = date.equals(today);
			int fillColor = selected ? primary : marked ? accent : surface;
			float radius = dp(8);
			fill(r, fillColor, radius);
			// Today gets a 2 dp primary outline, except when selected, since the fill is then
			// already primary.
			outline(r, isToday && !selected ? primary : line, isToday ? dp(2) : dp(1), radius);
			int ink = ink(fillColor);
			// The dot shows that a stored entry exists for the day. Saving an all clear day
			// removes the key, and with it the dot.
			boolean entry = prefs.contains(dayKey(date));
			label(String.valueOf(d), r.centerX(), r.centerY() - (entry ? dp(3) : 0f), 14, ink, Paint.Align.CENTER, selected || isToday, r.width());
			paint.setColor(ink);
			if (entry) canvas.drawCircle(r.centerX(), r.bottom - dp(6), dp(2.5f), paint);
			if (marked && selected) {
				paint.setColor(accent);
				canvas.drawCircle(r.right - dp(6), r.top + dp(6), dp(3.5f), paint);
			}
			// The whole cell is the target, so the gaps between days are not dead spots.
			if (live) register(at(l, t, l + cellW, t + cellH), selectionMode == 3 ? new ActionTask(this, epochDay, 0) : new CalendarViewTask(this, date, 1));
		}
	}

	private void drawCompanion(float y) {
		float pad = dp(8), h = dp(44);
		long now = SystemClock.uptimeMillis();
		LookupResult lookup = companionLookup;
		CompanionProfile profile = lookup != null && lookup.ok ? lookup.profile : null;
		boolean enabled = profile != null && profile.enabled;
		CompanionState state = interactionState;
		RectF card = new RectF(pad, y, vw - pad, y + dp(120));
		// Only this tab sets these regions; on the other tabs they keep the last companion frame's
		// values.
		cardRegion = card;
		fill(card, surface, dp(12));
		outline(card, line, dp(1), dp(12));
		float radius = dp(34), cx = pad + dp(16) + radius, cy = y + dp(60);
		shapeRegion = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		// The companion: one plain shape, faded while it is disabled.
		paint.setColor(enabled ? accent : ExportUi.blendColor(accent, surface, 0.6f));
		canvas.drawCircle(cx, cy, radius, paint);
		float x = cx + radius + dp(16), width = vw - pad - dp(12) - x;
		String name = profile == null ? text(R.string.companion_unreadable)
				: profile.name != null ? profile.name : text(R.string.companion_no_name);
		label(name, x, y + dp(26), 18, textColor, Paint.Align.LEFT, true, width);
		if (profile != null) {
			label(text(enabled ? R.string.companion_enabled : R.string.companion_disabled), x, y + dp(52), 14,
					enabled ? readable(accent, surface) : hintColor, Paint.Align.LEFT, false, width);
			label(text(R.string.companion_treats, profile.balance), x, y + dp(76), 14, textColor, Paint.Align.LEFT, false, width);
		}
		// The current action is shown only until holdUntil.
		boolean showing = state.active && state.activeKey != null && now <= state.holdUntil;
		int[] doing = {R.string.companion_doing_pet, R.string.companion_doing_play, R.string.companion_doing_feed};
		// Codes outside 1..3 show no activity line.
		if (showing && state.activeCode >= 1 && state.activeCode <= 3) {
			label(text(doing[state.activeCode - 1]), x, y + dp(100), 14, readable(accent, surface), Paint.Align.LEFT, true, width);
		}
		y += dp(128);
		button(cell(y, h, 3, 0), text(enabled ? R.string.companion_disable : R.string.companion_enable), new MenuActionTask(this, 26), false);
		button(cell(y, h, 3, 1), text(R.string.companion_name), enabled ? new MenuActionTask(this, 6) : null, false);
		// Start is greyed while disabled or while a session already runs.
		button(cell(y, h, 3, 2), text(R.string.companion_start), enabled && !state.active ? new MenuActionTask(this, 22) : null, false);
		y += h + dp(8);
		if (state.active) {
			label(text(R.string.companion_session), pad, y + dp(10), 13, hintColor, Paint.Align.LEFT, false, vw - 2 * pad);
			y += dp(22);
			// During the cooldown the interactions are greyed and not tappable; a posted redraw ends it.
			boolean cooling = now < state.cooldownUntil;
			String[] keys = {"pet", "play", "feed"};
			int[] names = {R.string.companion_pet, R.string.companion_play, R.string.companion_feed};
			for (int i = 0; i < 3; i++) {
				// Codes 1..3 match the activeCode values that the activity line above reads.
				button(cell(y, h, 4, i), text(names[i], i + 1),
						cooling ? null : new CalendarViewTask(this, new InteractionRequest(keys[i], i + 1), 2),
						showing && keys[i].equals(state.activeKey));
			}
			button(cell(y, h, 4, 3), text(R.string.action_done), new BackupActionRunnable(this, 3), false);
			interactionRegion = new RectF(pad, y, vw - pad, y + h);
			y += h + dp(8);
		}
		button(cell(y, h, 2, 0), text(R.string.companion_save), new BackupActionRunnable(this, 0), false);
		button(cell(y, h, 2, 1), text(R.string.companion_load), new BackupActionRunnable(this, 1), false);
		backupRegion = new RectF(pad, y, vw - pad, y + h);
	}

	private void drawSettings(float y) {
		float pad = dp(8), h = dp(40), gap = dp(6);
		label(text(R.string.settings_theme), pad, y + dp(10), 14, hintColor, Paint.Align.LEFT, true, vw - 2 * pad);
		y += dp(24);
		// System is 0. Light and dark are 1 and 2, or 3 and 4 with pastel: dark pastel is 2 + 2 =
		// 4.
		int current = themeMode == 0 ? 0 : themeMode + (isPastel() ? 2 : 0);
		int[] themes = {R.string.theme_system, R.string.theme_light, R.string.theme_dark, R.string.theme_light_pastel,
				R.string.theme_dark_pastel};
		for (int i = 0; i < 5; i++) {
			// The first three themes share a row of three; the two pastel themes share a row of
			// two below.
			button(i < 3 ? cell(y, h, 3, i) : cell(y + h + gap, h, 2, i - 3), text(themes[i]), new SettingsApplier(this, 0, i), current == i);
		}
		y += 2 * (h + gap) + dp(6);
		label(text(R.string.settings_language), pad, y + dp(10), 14, hintColor, Paint.Align.LEFT, true, vw - 2 * pad);
		y += dp(24);
		String currentTag = localePrefs.getString("language_tag", "system");
		for (int i = 0; i < LocaleUtils.LANGUAGE_TAGS.length; i++) {
			String tag = LocaleUtils.LANGUAGE_TAGS[i];
			Locale language = Locale.forLanguageTag(tag);
			// Each language is named in itself, so it can be found from any current language.
			String name = "system".equals(tag) ? text(R.string.language_system) : capitalize(language.getDisplayName(language), language);
			// Three languages per row.
			button(cell(y + (i / 3) * (h + gap), h, 3, i % 3), name, new SettingsApplier(this, 1, i), tag.equals(currentTag));
		}
	}

	/** Dims the screen and draws a card; only what is drawn after it can be tapped. */
	private RectF panel(String title, float bodyHeight) {
		targets.clear();
		canvas.drawColor(Color.argb(150, 0, 0, 0));
		float width = Math.min(vw - dp(32), dp(360)), height = dp(64) + bodyHeight;
		// The panel starts at least 16 dp from the top; a taller panel runs past the bottom.
		float top = Math.max(dp(16), (vh - height) / 2f);
		RectF p = new RectF((vw - width) / 2f, top, (vw + width) / 2f, top + height);
		fill(p, surface, dp(16));
		outline(p, line, dp(1), dp(16));
		label(title, p.left + dp(20), p.top + dp(30), 20, textColor, Paint.Align.LEFT, true, width - dp(40));
		return p;
	}

	private void stack(RectF p, float y, int[] names, int[] kinds) {
		for (int i = 0; i < names.length; i++) {
			button(at(p.left + dp(16), y, p.right - dp(16), y + dp(44)), text(names[i]), new MenuActionTask(this, kinds[i]), false);
			y += dp(52);
		}
	}

	private void drawRestore() {
		DiaryBackup backup = pendingBackup;
		float width = Math.min(vw - dp(32), dp(360)) - dp(40);
		String message = backup == null ? "" : text(R.string.restore_message,
				backup.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale())), backup.entries.size());
		List<String> body = wrap(message, width, 15);
		// Height: wrapped lines × 21 dp, 8 dp space, then two 52 dp button rows.
		RectF p = panel(text(R.string.restore_title), body.size() * dp(21) + dp(8) + 2 * dp(52));
		float y = lines(body, p.left + dp(20), p.top + dp(56), 15, textColor) + dp(8);
		button(at(p.left + dp(16), y, p.right - dp(16), y + dp(44)), text(R.string.restore_confirm), new MenuActionTask(this, 21), true);
		button(at(p.left + dp(16), y + dp(52), p.right - dp(16), y + dp(96)), text(R.string.action_cancel), new MenuActionTask(this, 20), false);
	}

	private void drawNotice() {
		float width = Math.min(vw - dp(32), dp(360)) - dp(40);
		List<String> body = wrap(text(R.string.notice_text), width, 15);
		RectF p = panel(text(R.string.notice_title), body.size() * dp(21) + dp(8) + dp(52));
		noticeX = p.left;
		noticeY = p.top;
		float y = lines(body, p.left + dp(20), p.top + dp(56), 15, textColor) + dp(8);
		button(at(p.left + dp(16), y, p.right - dp(16), y + dp(44)), text(R.string.notice_ok), new MenuActionTask(this, 17), true);
	}

	/** Replaces the whole screen: the data could not be trusted, so only leaving is offered. */
	private void drawError() {
		float pad = dp(24), y = dp(48);
		label(errorTitle, pad, y, 22, errorColor, Paint.Align.LEFT, true, vw - 2 * pad);
		y = lines(wrap(errorMessage, vw - 2 * pad, 16), pad, y + dp(28), 16, textColor) + dp(16);
		button(at(pad, y, vw - pad, y + dp(48)), text(R.string.menu_exit), new MenuActionTask(this, 16), true);
		// Messages still show over the error screen.
		drawSnackbar();
	}

	private void drawSnackbar() {
		if (snackText == null || SystemClock.uptimeMillis() >= snackUntil) return;
		List<String> body = wrap(snackText, vw - dp(64), 14);
		// At most three lines show; the rest of the message is dropped.
		if (body.size() > 3) body = body.subList(0, 3);
		float height = body.size() * dp(19.6f) + dp(24);
		RectF r = new RectF(dp(16), vh - dp(16) - height, vw - dp(16), vh - dp(16));
		// The snackbar inverts the theme, so it stands out from the cards beneath it.
		fill(r, textColor, dp(8));
		lines(body, r.left + dp(16), r.top + dp(12), 14, ink(textColor));
	}
}
