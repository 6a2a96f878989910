/*
 * The default light theme: a soft grey page, white cards and a blue primary. Ui seeds its colours from it before any theme is applied.
 */
package io.github.dalvatro.nyral

import android.graphics.Color

object DefaultTheme : BaseTheme(
    0,
    R.string.theme_default,
    Color.parseColor("#F7F8FA"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#3B82F6"),
    Color.parseColor("#E3EEFF"),
    Color.parseColor("#1F2329"),
    Color.parseColor("#8A8F99"),
    Color.parseColor("#ECEEF2"),
    Color.parseColor("#F0F2F5"),
    Color.parseColor("#E3E6EB"),
    Color.parseColor("#E5484D"),
    Color.parseColor("#FDECEC"),
    Color.parseColor("#3B82F6"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#1F2329"),
    Color.parseColor("#3B82F6"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#F0F2F5"),
    Color.parseColor("#8A8F99"),
    RadiusTokens(16, 12, 14, 12, 8, 16),
    SpacingTokens(16, 12, 8, 16),
    TypeTokens(17f, 16f, 12f, 11f),
    ShadowTokens(2, 8),
)
