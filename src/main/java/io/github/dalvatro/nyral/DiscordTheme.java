/*
 * Defines a single shared theme object that hands BaseTheme a fixed set of parsed colors and
 * radius, spacing, type and shadow token sets. It also overrides four corner methods, each
 * returning a fixed dp value multiplied by the density argument.
 */
package io.github.dalvatro.nyral;

public final class DiscordTheme extends BaseTheme {

    /**
     * The only instance, since the constructor is private.
     */
    public static final DiscordTheme INSTANCE = new DiscordTheme();

    private DiscordTheme() {
        super(
                7,
                R.string.theme_discord,
                android.graphics.Color.parseColor("#FFFFFF"),
                android.graphics.Color.parseColor("#F2F3F5"),
                android.graphics.Color.parseColor("#5865F2"),
                android.graphics.Color.parseColor("#E0E2FD"),
                android.graphics.Color.parseColor("#060607"),
                android.graphics.Color.parseColor("#5C5E66"),
                android.graphics.Color.parseColor("#E3E5E8"),
                android.graphics.Color.parseColor("#EBEDEF"),
                android.graphics.Color.parseColor("#E3E5E8"),
                android.graphics.Color.parseColor("#ED4245"),
                android.graphics.Color.parseColor("#FDEBEC"),
                android.graphics.Color.parseColor("#5865F2"),
                android.graphics.Color.parseColor("#F2F3F5"),
                android.graphics.Color.parseColor("#060607"),
                android.graphics.Color.parseColor("#5865F2"),
                -1,
                android.graphics.Color.parseColor("#F2F3F5"),
                android.graphics.Color.parseColor("#5C5E66"),
                new RadiusTokens(16, 16, 24, 12, 4, 16),
                new SpacingTokens(16, 12, 8, 16),
                new TypeTokens(17f, 16f, 12f, 11f),
                new ShadowTokens(0, 0)
        );
    }

    @Override
    public float cardCorner(float density) {
        // Example: at density 2.75 this returns 44.0.
        return 16 * density;
    }

    @Override
    public float inputCorner(float density) {
        return 16 * density;
    }

    @Override
    public float bubbleCorner(float density) {
        // Bubbles use 12 dp, smaller than the 16 dp used for cards and inputs.
        return 12 * density;
    }

    @Override
    public float btnCorner(float density) {
        // This 999 dp radius is far larger than the other corners. At density 3.0 it returns
        // 2997.0.
        return 999 * density;
    }
}
