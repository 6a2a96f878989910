/*
 * A light theme in the style of system icons: grouped grey page, white cards and a vivid blue primary.
 */
package io.github.dalvatro.nyral

import android.graphics.Color

object IconTheme : BaseTheme(
    5,
    R.string.theme_icon,
    Color.parseColor("#F2F2F7"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#007AFF"),
    Color.parseColor("#E5F0FF"),
    Color.parseColor("#1C1C1E"),
    Color.parseColor("#8E8E93"),
    Color.parseColor("#E5E5EA"),
    Color.parseColor("#EFEFF4"),
    Color.parseColor("#D1D1D6"),
    Color.parseColor("#FF3B30"),
    Color.parseColor("#FFE5E3"),
    Color.parseColor("#34C759"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#1C1C1E"),
    Color.parseColor("#007AFF"),
    Color.parseColor("#FFFFFF"),
    Color.parseColor("#EFEFF4"),
    Color.parseColor("#8E8E93"),
    RadiusTokens(12, 10, 12, 18, 8, 14),
    SpacingTokens(16, 12, 8, 20),
    TypeTokens(17f, 16f, 12f, 11f),
    ShadowTokens(1, 6),
)
