package app.actions;

import android.graphics.Color;

/** The export dialog colours, derived from the view's palette so every text stays readable. */
public final class ExportTheme {
    /**
     * Colours are packed ARGB ints, as android.graphics.Color uses.
     */
    public final int background, primaryText, secondaryText, headerText, accent, border, buttonText, buttonFill, errorText;

    /** secondary is part of the view's palette but not needed here; dark lightens text instead of darkening it. */
    public ExportTheme(int primary, int secondary, int text, int hint, int accent, int surface, int error, boolean dark) {
        // The surface is used unchanged; every text colour below is adjusted against it.
        background = surface;
        primaryText = ExportUi.contrastingColor(text, surface, dark);
        secondaryText = ExportUi.contrastingColor(hint, surface, dark);
        buttonText = ExportUi.contrastingColor(primary, surface, dark);
        errorText = ExportUi.contrastingColor(error, surface, dark);
        // The accent is kept as given; headerText is fitted to it instead.
        this.accent = accent;
        // The picker header sits on the accent, so its text moves toward whichever of white or
        // black suits the accent, whatever the theme.
        headerText = ExportUi.contrastingColor(surface, accent,
                ExportUi.contrastRatio(Color.WHITE, accent) >= ExportUi.contrastRatio(Color.BLACK, accent));
        // Soft outlines and a faint primary tint keep buttons visible without competing with text.
        border = ExportUi.blendColor(surface, primaryText, 0.3f);
        // Blended from the raw primary, not from the adjusted buttonText.
        buttonFill = ExportUi.blendColor(surface, primary, 0.15f);
    }
}
