/*
 * A dark theme with a kiwi-green primary on slate greys.
 */
package io.github.dalvatro.nyral

import android.graphics.Color

object KiwiDarkTheme : BaseTheme(
    2,
    R.string.theme_kiwi,
    Color.parseColor("#14181A"),
    Color.parseColor("#1C2225"),
    Color.parseColor("#8BC34A"),
    Color.parseColor("#24321C"),
    Color.parseColor("#E6EDE3"),
    Color.parseColor("#8E9A93"),
    Color.parseColor("#263034"),
    Color.parseColor("#20282B"),
    Color.parseColor("#2E393D"),
    Color.parseColor("#EF5350"),
    Color.parseColor("#3A1F1F"),
    Color.parseColor("#AED581"),
    Color.parseColor("#1C2225"),
    Color.parseColor("#E6EDE3"),
    Color.parseColor("#4F7A2A"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#20282B"),
    Color.parseColor("#8E9A93"),
    RadiusTokens(16, 14, 16, 14, 8, 16),
    SpacingTokens(16, 12, 8, 16),
    TypeTokens(17f, 16f, 12f, 11f),
    ShadowTokens(0, 0),
)
