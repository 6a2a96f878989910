/*
 * A light pastel theme: a pink primary, lavender accent and extra-round shapes.
 */
package io.github.dalvatro.nyral

import android.graphics.Color

object KawaiiTheme : BaseTheme(
    3,
    R.string.theme_kawaii,
    Color.parseColor("#FFF7FA"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#FF7EB3"),
    Color.parseColor("#FFE3EF"),
    Color.parseColor("#4A3B44"),
    Color.parseColor("#A8939E"),
    Color.parseColor("#F6E4EC"),
    Color.parseColor("#FFF0F6"),
    Color.parseColor("#F3D6E3"),
    Color.parseColor("#F0506E"),
    Color.parseColor("#FFE5EA"),
    Color.parseColor("#B39DDB"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#4A3B44"),
    Color.parseColor("#FF9EC7"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#FFF0F6"),
    Color.parseColor("#A8939E"),
    RadiusTokens(22, 18, 999, 20, 12, 22),
    SpacingTokens(16, 14, 10, 18),
    TypeTokens(17f, 16f, 12f, 11f),
    ShadowTokens(4, 12),
)
