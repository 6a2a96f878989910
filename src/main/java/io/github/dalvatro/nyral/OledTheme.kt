/*
 * A dark theme for OLED screens: a pure black page, near-black cards and a light blue primary.
 */
package io.github.dalvatro.nyral

import android.graphics.Color

object OledTheme : BaseTheme(
    1,
    R.string.theme_oled,
    Color.parseColor("#000000"),
    Color.parseColor("#0E0E10"),
    Color.parseColor("#8AB4F8"),
    Color.parseColor("#1A2333"),
    Color.parseColor("#EDEDED"),
    Color.parseColor("#8C8C93"),
    Color.parseColor("#1C1C1F"),
    Color.parseColor("#121214"),
    Color.parseColor("#26262A"),
    Color.parseColor("#FF5C5C"),
    Color.parseColor("#2A1212"),
    Color.parseColor("#8AB4F8"),
    Color.parseColor("#0E0E10"),
    Color.parseColor("#EDEDED"),
    Color.parseColor("#1F3A5F"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#121214"),
    Color.parseColor("#8C8C93"),
    RadiusTokens(16, 12, 14, 12, 8, 16),
    SpacingTokens(16, 12, 8, 16),
    TypeTokens(17f, 16f, 12f, 11f),
    ShadowTokens(0, 0),
)
