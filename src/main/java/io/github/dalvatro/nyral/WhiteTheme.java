/*
 * Defines a light theme as one shared instance. It passes BaseTheme a palette of parsed colors
 * plus radius, spacing, type and shadow tokens, and overrides four corner-radius methods.
 */
package io.github.dalvatro.nyral;

public final class WhiteTheme extends BaseTheme {
    public static final WhiteTheme INSTANCE;

    private WhiteTheme() {
        // Colors are parsed once, during class initialization. Color.parseColor throws
        // IllegalArgumentException on a malformed string, which would make loading this class
        // fail.
        super(6, R.string.theme_white, android.graphics.Color.parseColor("#FCFCFD"), android.graphics.Color.parseColor("#FFFFFF"), android.graphics.Color.parseColor("#2B2B30"), android.graphics.Color.parseColor("#F2F2F5"), android.graphics.Color.parseColor("#1C1C20"), android.graphics.Color.parseColor("#A7A7B0"), android.graphics.Color.parseColor("#F1F1F4"), android.graphics.Color.parseColor("#F5F5F7"), android.graphics.Color.parseColor("#E4E4EA"), android.graphics.Color.parseColor("#E5484D"), android.graphics.Color.parseColor("#FBEDED"), android.graphics.Color.parseColor("#4A4A52"), android.graphics.Color.parseColor("#F4F4F6"), android.graphics.Color.parseColor("#2C2C32"), android.graphics.Color.parseColor("#E9E9EE"), android.graphics.Color.parseColor("#1C1C20"), android.graphics.Color.parseColor("#F0F0F3"), android.graphics.Color.parseColor("#6F6F78"), new RadiusTokens(20, 16, 999, 18, 10, 20), new SpacingTokens(16, 16, 12, 16), new TypeTokens(17.0F, 16.0F, 12.0F, 11.0F), new ShadowTokens(6, 16));
    }

    static {
        WhiteTheme whiteTheme = new WhiteTheme();
        INSTANCE = whiteTheme;
    }

    /**
     * Each corner override multiplies a fixed value by the display density to give pixels; density
     * 2.0 gives 1998 here. The four values match numbers also passed to RadiusTokens.
     */
    @Override // io.github.dalvatro.nyral.BaseTheme
    public float btnCorner(float density) {
        return ((float) 999) * density;
    }

    /**
     * With density 3.0, this returns 54 pixels.
     */
    @Override // io.github.dalvatro.nyral.BaseTheme
    public float bubbleCorner(float density) {
        return ((float) 18) * density;
    }

    @Override // io.github.dalvatro.nyral.BaseTheme
    public float cardCorner(float density) {
        return ((float) 20) * density;
    }

    @Override // io.github.dalvatro.nyral.BaseTheme
    public float inputCorner(float density) {
        return ((float) 16) * density;
    }
}
