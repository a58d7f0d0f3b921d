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
		dateFormat = DateTimeFormatter.ofPattern("dd/MM/yy", Locale.ROOT);
	}

	/**
	 * Blends linearly per channel from i toward i1 and drops alpha; v is clamped to 0..1, so 0.25
	 * gives three quarters of i and one quarter of i1.
	 */
	public static int blendColor(int i, int i1, float v) {
		v = Math.max(0, Math.min(1, v));
		float v1 = 1 - v;
		return Color.rgb(Math.round(Color.red(i) * v1 + Color.red(i1) * v), Math.round(Color.green(i) * v1 + Color.green(i1) * v), Math.round(Color.blue(i) * v1 + Color.blue(i1) * v));
	}

	/**
	 * Applies rounded, bordered background and button text colours; call it after show, because
	 * the buttons are null before then.
	 */
	public static void styleDialog(MainActivity activity, AlertDialog dialog, ExportTheme theme) {
		Window window = dialog.getWindow();
		if (window != null) {
			int d = dp(activity, 18);
			int d1 = dp(activity, 1);
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setColor(theme.background);
			gradientDrawable.setCornerRadius(d);
			gradientDrawable.setStroke(d1, theme.border);
			window.setBackgroundDrawable(gradientDrawable);
		}
		int i = theme.buttonText;
		TextView button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (button != null) {
			button.setTextColor(i);
		}
		button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (button != null) {
			button.setTextColor(i);
		}
		button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (button != null) {
			button.setTextColor(i);
		}
	}

	/**
	 * The WCAG contrast ratio, ranging from 1 to 21; black against white gives (1+0.05)/(0+0.05) =
	 * 21.
	 */
	public static double contrastRatio(int i, int i1) {
		double v = 0.05;
		double d = relativeLuminance(i);
		double v2 = relativeLuminance(i1);
		return (Math.max(d, v2) + v) / (Math.min(d, v2) + v);
	}

	public static Button createDateButton(MainActivity activity, LocalDate localDate, ExportTheme theme) {
		Button button = new Button(activity);
		button.setAllCaps(false);
		button.setText(localDate.format(dateFormat));
		button.setTextColor(theme.primaryText);
		button.setTextSize((float) 16);
		button.setMinHeight(dp(activity, 56));
		int d = dp(activity, 8);
		int d1 = dp(activity, 1);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(theme.buttonFill);
		gradientDrawable.setCornerRadius(d);
		gradientDrawable.setStroke(d1, theme.border);
		button.setBackground(gradientDrawable);
		return button;
	}

	/**
	 * Converts dp to pixels with the display density; 18 dp at density 2 is 36 px.
	 */
	public static int dp(MainActivity activity, int i) {
		return Math.round((float) i * activity.getResources().getDisplayMetrics().density);
	}

	// sRGB channel value to linear light
	public static double linearize(double v) {
		// The 0.04045 threshold and 2.4 exponent come from the standard sRGB transfer curve.
		if (v <= 0.04045) v = v / 12.92;
		else {
			v = Math.pow((v + 0.055) / 1.055, 2.4);
		}
		return v;
	}

	public static LinearLayout.LayoutParams matchWrapParams() {
		// -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
		return new LinearLayout.LayoutParams(-1, -2);
	}

	/**
	 * The WCAG relative luminance, where green weighs most; pure white is 1 and black is 0.
	 */
	public static double relativeLuminance(int i) {
		return linearize((double) Color.red(i) / 255) * 0.2126
				+ linearize((double) Color.green(i) / 255) * 0.7152
				+ linearize((double) Color.blue(i) / 255) * 0.0722;
	}

	/**
	 * Builds the export dialog; both date buttons share one two-slot array that the pickers and
	 * the confirm listener read and write.
	 */
	public static void showExportDialog(MainActivity activity, int theme, ExportTheme exportTheme, LocalDate localDate, LocalDate localDate1, CalendarRef calendarRef) {
		if (activity == null || localDate == null || localDate1 == null) {
			throw new IllegalArgumentException("Incomplete PDF export dialog configuration");
		}
		int i = dp(activity, 20);
		int i1 = dp(activity, 10);
		LinearLayout linearLayout = new LinearLayout(activity);
		linearLayout.setOrientation(1);
		linearLayout.setPadding(i, dp(activity, 16), i, dp(activity, 4));
		linearLayout.setBackgroundColor(exportTheme.background);
		TextView textView = new TextView(activity);
		textView.setText(R.string.pdf_export_title);
		textView.setTextColor(exportTheme.primaryText);
		textView.setTextSize((float) 24);
		linearLayout.addView(textView, matchWrapParams());
		TextView textView1 = new TextView(activity);
		textView1.setText(R.string.pdf_export_subtitle);
		textView1.setTextColor(exportTheme.secondaryText);
		textView1.setTextSize((float) 14);
		LinearLayout.LayoutParams mWP = matchWrapParams();
		mWP.topMargin = dp(activity, 6);
		linearLayout.addView(textView1, mWP);
		LocalDate[] localDateArray = new LocalDate[]{localDate, localDate1};
		TextView textView2 = new TextView(activity);
		textView2.setText(R.string.pdf_start_date);
		textView2.setTextColor(exportTheme.secondaryText);
		textView2.setTextSize((float) 13);
		mWP = matchWrapParams();
		mWP.topMargin = dp(activity, 18);
		linearLayout.addView(textView2, mWP);
		Button button = createDateButton(activity, localDateArray[0], exportTheme);
		mWP = matchWrapParams();
		mWP.topMargin = dp(activity, 4);
		linearLayout.addView(button, mWP);
		button.setOnClickListener(new DateButtonClickListener(activity, theme, exportTheme, localDateArray, button, 0));
		TextView textView3 = new TextView(activity);
		textView3.setText(R.string.pdf_end_date);
		textView3.setTextColor(exportTheme.secondaryText);
		textView3.setTextSize((float) 13);
		mWP = matchWrapParams();
		mWP.topMargin = i1;
		linearLayout.addView(textView3, mWP);
		Button button1 = createDateButton(activity, localDateArray[1], exportTheme);
		mWP = matchWrapParams();
		mWP.topMargin = dp(activity, 4);
		linearLayout.addView(button1, mWP);
		button1.setOnClickListener(new DateButtonClickListener(activity, theme, exportTheme, localDateArray, button1, 1));
		CheckBox sectionDetailed = createCheckBox(activity, R.string.pdf_section_detailed, exportTheme);
		CheckBox sectionWeekly = createCheckBox(activity, R.string.pdf_section_weekly, exportTheme);
		CheckBox sectionMonthly = createCheckBox(activity, R.string.pdf_section_monthly, exportTheme);
		CheckBox sectionTotal = createCheckBox(activity, R.string.pdf_section_total, exportTheme);
		sectionDetailed.setChecked(true);
		sectionWeekly.setChecked(true);
		sectionMonthly.setChecked(true);
		sectionTotal.setChecked(true);
		mWP = matchWrapParams();
		mWP.topMargin = i1;
		linearLayout.addView(sectionDetailed, mWP);
		linearLayout.addView(sectionWeekly, matchWrapParams());
		linearLayout.addView(sectionMonthly, matchWrapParams());
		linearLayout.addView(sectionTotal, matchWrapParams());
		TextView textView4 = new TextView(activity);
		textView4.setTextColor(exportTheme.errorText);
		textView4.setTextSize((float) 12);
		textView4.setVisibility(View.GONE);
		mWP = matchWrapParams();
		mWP.topMargin = i1;
		linearLayout.addView(textView4, mWP);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.setFillViewport(true);
		scrollView.setBackgroundColor(exportTheme.background);
		scrollView.addView(linearLayout);
		// Null button listeners here are replaced on show, so the positive button does not dismiss
		// before validation.
		AlertDialog alertDialog = new AlertDialog.Builder(activity, theme).setView(scrollView).setNegativeButton(R.string.action_cancel, null).setPositiveButton(R.string.pdf_action_export, null).create();
		Window window = alertDialog.getWindow();
		if (window != null) {
			// Window animations are turned off for this dialog.
			window.setWindowAnimations(0);
		}
		alertDialog.setOnShowListener(new ExportDialogShowListener(activity, alertDialog, exportTheme, localDateArray, textView4, sectionDetailed, sectionWeekly, sectionMonthly, sectionTotal, calendarRef));
		alertDialog.show();
	}

	public static void showDatePicker(MainActivity activity, int theme, ExportTheme exportTheme, LocalDate localDate, DatePickerState pickerState) {
		DatePickerDialog datePickerDialog = new DatePickerDialog(activity, theme, new DatePickedListener(pickerState),
				localDate.getYear(), localDate.getMonthValue() - 1, localDate.getDayOfMonth());
		datePickerDialog.setOnShowListener(
				new DatePickerShowListener(activity, datePickerDialog, exportTheme));
		datePickerDialog.show();
	}

	/**
	 * Recurses through every descendant, so nested picker labels are recoloured too.
	 */
	public static void applyTextColor(View view, int color) {
		TextView textView;
		ViewGroup viewGroup;
		if (view instanceof TextView) {
			textView = (TextView) view;
			textView.setTextColor(color);
		}
		if (view instanceof ViewGroup == false) return;
		viewGroup = (ViewGroup) view;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			ExportUi.applyTextColor(viewGroup.getChildAt(i), color);
		}
	}

	// Blends color toward white or black until it reaches a 4.5:1 contrast against background
	public static int contrastingColor(int color, int background, boolean lighten) {
		final int BLACK = Color.BLACK;
		int target = lighten ? Color.WHITE : BLACK;
		int i;
		// Each step moves 14% toward the target; after 12 steps about 16% of the original colour
		// remains.
		for (i = 0; i < 12 && ExportUi.contrastRatio(color, background) < 4.5; i++) {
			color = ExportUi.blendColor(color, target, 0.14f);
		}
		// Falls back to whichever of white or black contrasts more if blending never reaches 4.5.
		if (ExportUi.contrastRatio(color, background) < 4.5) {
			color = ExportUi.contrastRatio(Color.WHITE, background) >= ExportUi.contrastRatio(BLACK, background) ? Color.WHITE : BLACK;
		}
		return color;
	}

	public static CheckBox createCheckBox(MainActivity activity, int textId, ExportTheme theme) {
		CheckBox checkBox = new CheckBox(activity);
		checkBox.setText(textId);
		checkBox.setTextColor(theme.primaryText);
		checkBox.setTextSize((float) 14);
		checkBox.setButtonTintList(new ColorStateList(
				new int[][]{{android.R.attr.state_checked}, {-android.R.attr.state_enabled}, {}},
				new int[]{theme.accent, ExportUi.blendColor(theme.border, theme.background, 0.35f), theme.secondaryText}));
		return checkBox;
	}
}
