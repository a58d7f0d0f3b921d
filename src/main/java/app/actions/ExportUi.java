/*
 * Builds and themes the PDF export dialog and its date pickers, and provides colour helpers.
 * showExportDialog stacks a title, subtitle, two date buttons, four checked section boxes and a
 * hidden error line inside a scroll view. One two-element LocalDate array is shared by both
 * DateButtonClickListeners and the confirm handler. The confirm handler is attached on show
 * through ExportDialogShowListener. contrastRatio, relativeLuminance and linearize compute the
 * sRGB relative-luminance contrast that contrastingColor uses to reach 4.5:1.
 */
package app.actions;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.k2040.escaagnellis.MainActivity;
import com.k2040.escaagnellis.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public abstract class ExportUi {
	public static final DateTimeFormatter dateFormat;

	static {
		// Two-digit day, month and year. Locale.ROOT keeps the output independent of the device
		// locale.
		dateFormat = DateTimeFormatter.ofPattern("dd/MM/yy", Locale.ROOT);
	}

	/**
	 * Blends linearly per channel from one colour toward the other and drops alpha; amount is
	 * clamped to 0..1, so 0.25 gives three quarters of from and one quarter of to.
	 */
	public static int blendColor(int from, int to, float amount) {
		amount = Math.max(0, Math.min(1, amount));
		float rest = 1 - amount;
		// Each channel is rounded to the nearest integer. For example, red 200 blended toward red
		// 0 at 0.25 gives 200 × 0.75 = 150.
		return Color.rgb(Math.round(Color.red(from) * rest + Color.red(to) * amount), Math.round(Color.green(from) * rest + Color.green(to) * amount), Math.round(Color.blue(from) * rest + Color.blue(to) * amount));
	}

	/**
	 * Replaces the window background with a rounded drawable (18dp radius, 1dp border in
	 * theme.border) and colours any of the three buttons that exist.
	 */
	public static void styleDialog(MainActivity activity, AlertDialog dialog, ExportTheme theme) {
		Window window = dialog.getWindow();
		if (window != null) {
			int radius = dp(activity, 18);
			int stroke = dp(activity, 1);
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setColor(theme.background);
			gradientDrawable.setCornerRadius(radius);
			gradientDrawable.setStroke(stroke, theme.border);
			window.setBackgroundDrawable(gradientDrawable);
		}
		// getButton returns null until the dialog has been shown, which is why callers run this
		// from OnShowListeners.
		TextView button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (button != null) {
			button.setTextColor(theme.buttonText);
		}
		button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (button != null) {
			button.setTextColor(theme.buttonText);
		}
		button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (button != null) {
			button.setTextColor(theme.buttonText);
		}
	}

	/**
	 * Adds 0.05 to the lighter and darker luminance and divides the first by the second, so
	 * argument order does not matter. The range is 1 for equal colours up to 21 for white against
	 * black (1.05 / 0.05).
	 */
	public static double contrastRatio(int first, int second) {
		double firstLuminance = relativeLuminance(first);
		double secondLuminance = relativeLuminance(second);
		return (Math.max(firstLuminance, secondLuminance) + 0.05) / (Math.min(firstLuminance, secondLuminance) + 0.05);
	}

	/**
	 * Creates a borderless-styled button labelled with the date in dateFormat, at least 56dp tall,
	 * with a rounded fill and border from the theme.
	 */
	public static Button createDateButton(MainActivity activity, LocalDate date, ExportTheme theme) {
		Button button = new Button(activity);
		button.setAllCaps(false);
		button.setText(date.format(dateFormat));
		button.setTextColor(theme.primaryText);
		button.setTextSize(16);
		button.setMinHeight(dp(activity, 56));
		int radius = dp(activity, 8);
		int stroke = dp(activity, 1);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(theme.buttonFill);
		gradientDrawable.setCornerRadius(radius);
		gradientDrawable.setStroke(stroke, theme.border);
		button.setBackground(gradientDrawable);
		return button;
	}

	/**
	 * Converts dp to pixels by multiplying by density and rounding. For example, 18 at density
	 * 2.75 is 49.5, which rounds to 50.
	 */
	public static int dp(MainActivity activity, int value) {
		return Math.round(value * activity.getResources().getDisplayMetrics().density);
	}

	// sRGB channel value to linear light
	public static double linearize(double v) {
		// At or below the 0.04045 threshold the sRGB curve is linear; above it the 2.4-power
		// segment applies. For example, 0.5 becomes about 0.214.
		if (v <= 0.04045) v = v / 12.92;
		else {
			v = Math.pow((v + 0.055) / 1.055, 2.4);
		}
		return v;
	}

	public static LinearLayout.LayoutParams matchWrapParams() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The channel weights sum to 1, so white gives 1.0 and black gives 0.0. Green counts most.
	 */
	public static double relativeLuminance(int color) {
		return linearize((double) Color.red(color) / 255) * 0.2126
				+ linearize((double) Color.green(color) / 255) * 0.7152
				+ linearize((double) Color.blue(color) / 255) * 0.0722;
	}

	public static void showExportDialog(MainActivity activity, int theme, ExportTheme exportTheme, LocalDate start, LocalDate end, CalendarRef calendarRef) {
		// Throws for a null activity or date; exportTheme and calendarRef are not checked.
		if (activity == null || start == null || end == null) {
			throw new IllegalArgumentException("Incomplete PDF export dialog configuration");
		}
		int padding = dp(activity, 20);
		int gap = dp(activity, 10);
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(padding, dp(activity, 16), padding, dp(activity, 4));
		linearLayout.setBackgroundColor(exportTheme.background);
		TextView title = new TextView(activity);
		title.setText(R.string.pdf_export_title);
		title.setTextColor(exportTheme.primaryText);
		title.setTextSize(24);
		linearLayout.addView(title, matchWrapParams());
		TextView subtitle = new TextView(activity);
		subtitle.setText(R.string.pdf_export_subtitle);
		subtitle.setTextColor(exportTheme.secondaryText);
		subtitle.setTextSize(14);
		LinearLayout.LayoutParams mWP = matchWrapParams();
		mWP.topMargin = dp(activity, 6);
		linearLayout.addView(subtitle, mWP);
		// Index 0 is the start and index 1 the end. The date listeners write into this array and
		// the confirm handler reads it, so it always holds what the buttons show.
		LocalDate[] localDateArray = new LocalDate[]{start, end};
		TextView startLabel = new TextView(activity);
		startLabel.setText(R.string.pdf_start_date);
		startLabel.setTextColor(exportTheme.secondaryText);
		startLabel.setTextSize(13);
		mWP = matchWrapParams();
		mWP.topMargin = dp(activity, 18);
		linearLayout.addView(startLabel, mWP);
		Button startButton = createDateButton(activity, localDateArray[0], exportTheme);
		mWP = matchWrapParams();
		mWP.topMargin = dp(activity, 4);
		linearLayout.addView(startButton, mWP);
		// Mode 0 binds this button to index 0 (start); the end button below uses mode 1.
		startButton.setOnClickListener(new DateButtonClickListener(activity, theme, exportTheme, localDateArray, startButton, 0));
		TextView endLabel = new TextView(activity);
		endLabel.setText(R.string.pdf_end_date);
		endLabel.setTextColor(exportTheme.secondaryText);
		endLabel.setTextSize(13);
		mWP = matchWrapParams();
		mWP.topMargin = gap;
		linearLayout.addView(endLabel, mWP);
		Button endButton = createDateButton(activity, localDateArray[1], exportTheme);
		mWP = matchWrapParams();
		mWP.topMargin = dp(activity, 4);
		linearLayout.addView(endButton, mWP);
		endButton.setOnClickListener(new DateButtonClickListener(activity, theme, exportTheme, localDateArray, endButton, 1));
		CheckBox sectionDetailed = createCheckBox(activity, R.string.pdf_section_detailed, exportTheme);
		CheckBox sectionWeekly = createCheckBox(activity, R.string.pdf_section_weekly, exportTheme);
		CheckBox sectionMonthly = createCheckBox(activity, R.string.pdf_section_monthly, exportTheme);
		CheckBox sectionTotal = createCheckBox(activity, R.string.pdf_section_total, exportTheme);
		// All four sections start checked.
		sectionDetailed.setChecked(true);
		sectionWeekly.setChecked(true);
		sectionMonthly.setChecked(true);
		sectionTotal.setChecked(true);
		mWP = matchWrapParams();
		mWP.topMargin = gap;
		linearLayout.addView(sectionDetailed, mWP);
		linearLayout.addView(sectionWeekly, matchWrapParams());
		linearLayout.addView(sectionMonthly, matchWrapParams());
		linearLayout.addView(sectionTotal, matchWrapParams());
		TextView errorView = new TextView(activity);
		errorView.setTextColor(exportTheme.errorText);
		errorView.setTextSize(12);
		errorView.setVisibility(View.GONE);
		mWP = matchWrapParams();
		mWP.topMargin = gap;
		linearLayout.addView(errorView, mWP);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.setFillViewport(true);
		scrollView.setBackgroundColor(exportTheme.background);
		scrollView.addView(linearLayout);
		// Null button listeners still create the buttons. The positive one is rebound on show so
		// it can validate without closing the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(activity, theme).setView(scrollView).setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.pdf_action_export, null).create();
		Window window = alertDialog.getWindow();
		if (window != null) {
			// 0 turns off the window's open and close animations.
			window.setWindowAnimations(0);
		}
		// Registered before show() so it runs on this first show.
		alertDialog.setOnShowListener(new ExportDialogShowListener(activity, alertDialog, exportTheme, localDateArray, errorView, sectionDetailed, sectionWeekly, sectionMonthly, sectionTotal, calendarRef));
		alertDialog.show();
	}

	/**
	 * LocalDate months are converted back to the zero-based month DatePickerDialog expects. theme
	 * is the dialog style resource passed through from the caller.
	 */
	public static void showDatePicker(MainActivity activity, int theme, ExportTheme exportTheme, LocalDate localDate, DatePickerState pickerState) {
		DatePickerDialog datePickerDialog = new DatePickerDialog(activity, theme, new DatePickedListener(pickerState),
				localDate.getYear(), localDate.getMonthValue() - 1, localDate.getDayOfMonth());
		datePickerDialog.setOnShowListener(
				new DatePickerShowListener(activity, datePickerDialog, exportTheme));
		datePickerDialog.show();
	}

	/**
	 * Recursively sets the colour on the view and every descendant TextView, which includes
	 * Buttons and CheckBoxes.
	 */
	public static void applyTextColor(View view, int color) {
		TextView textView;
		ViewGroup viewGroup;
		if (view instanceof TextView) {
			textView = (TextView) view;
			textView.setTextColor(color);
		}
		// Views that are not ViewGroups end the recursion here.
		if (view instanceof ViewGroup == false) return;
		viewGroup = (ViewGroup) view;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			ExportUi.applyTextColor(viewGroup.getChildAt(i), color);
		}
	}

	// Blends color toward white or black until it reaches a 4.5:1 contrast against background
	public static int contrastingColor(int color, int background, boolean lighten) {
		int target = lighten ? Color.WHITE : Color.BLACK;
		int i;
		// Runs at most 12 steps of 14% toward the target. Each step keeps 86% of the remaining
		// distance, so about 16% of the original gap is left after all steps (0.86^12 ≈ 0.164).
		for (i = 0; i < 12 && ExportUi.contrastRatio(color, background) < 4.5; i++) {
			color = ExportUi.blendColor(color, target, 0.14f);
		}
		// If the steps were not enough, falls back to whichever of pure white or black contrasts
		// more with the background, whatever lighten was.
		if (ExportUi.contrastRatio(color, background) < 4.5) {
			color = ExportUi.contrastRatio(Color.WHITE, background) >= ExportUi.contrastRatio(Color.BLACK, background) ? Color.WHITE : Color.BLACK;
		}
		return color;
	}

	public static CheckBox createCheckBox(MainActivity activity, int textId, ExportTheme theme) {
		CheckBox checkBox = new CheckBox(activity);
		checkBox.setText(textId);
		checkBox.setTextColor(theme.primaryText);
		checkBox.setTextSize(14);
		// ColorStateList uses the first matching state set. Checked boxes use accent, and
		// unchecked disabled ones use the border blended 35% toward the background. The empty set
		// matches every other box, so enabled unchecked boxes use secondaryText; a checked
		// disabled box still gets accent.
		checkBox.setButtonTintList(new ColorStateList(
				new int[][]{{android.R.attr.state_checked}, {-android.R.attr.state_enabled}, {}},
				new int[]{theme.accent, ExportUi.blendColor(theme.border, theme.background, 0.35f), theme.secondaryText}));
		return checkBox;
	}
}
