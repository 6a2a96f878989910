/*
 * A flat light theme: no shadows, small radii and a saturated blue primary.
 */
package io.github.dalvatro.nyral

import android.graphics.Color

/**
 * Passes BaseTheme a fixed set of eighteen colours, each parsed from a hex string once, when the
 * object is first used. It also passes the id 4, its name resource, and fixed radius, spacing,
 * type-size and shadow tokens, where both shadow values are 0.
 */
object FlatTheme : BaseTheme(
    4,
    R.string.theme_flat,
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#F4F5F7"),
    Color.parseColor("#2D7FF9"),
    Color.parseColor("#E6F0FE"),
    Color.parseColor("#172B4D"),
    Color.parseColor("#6B778C"),
    Color.parseColor("#EBECF0"),
    Color.parseColor("#F4F5F7"),
    Color.parseColor("#DFE1E6"),
    Color.parseColor("#DE350B"),
    Color.parseColor("#FFEBE6"),
    Color.parseColor("#00B8D9"),
    Color.parseColor("#F4F5F7"),
    Color.parseColor("#172B4D"),
    Color.parseColor("#2D7FF9"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#F4F5F7"),
    Color.parseColor("#6B778C"),
    RadiusTokens(6, 6, 6, 6, 4, 8),
    SpacingTokens(16, 12, 8, 16),
    TypeTokens(17f, 16f, 12f, 11f),
    ShadowTokens(0, 0),
)
