/*
 * Shared body of every theme: an id, a name string and the 18 colours in the order the theme
 * singletons pass them (bg, surface, primary, primaryLight, text, sub, divider, inputBg, stroke,
 * danger, dangerLight, accent, bubbleAi, bubbleAiText, bubbleUser, bubbleUserText, thinkBg,
 * thinkText), followed by the radius, spacing, type and shadow tokens. Corner methods default to
 * AppTheme's factors; a theme overrides them when its shapes differ.
 */
package io.github.dalvatro.nyral

abstract class BaseTheme(
    private val themeId: Int,
    private val themeNameRes: Int,
    private val bgColor: Int,
    private val surfaceColor: Int,
    private val primaryColor: Int,
    private val primaryLightColor: Int,
    private val textColor: Int,
    private val subColor: Int,
    private val dividerColor: Int,
    private val inputBgColor: Int,
    private val strokeColor: Int,
    private val dangerColor: Int,
    private val dangerLightColor: Int,
    private val accentColor: Int,
    private val bubbleAiColor: Int,
    private val bubbleAiTextColor: Int,
    private val bubbleUserColor: Int,
    private val bubbleUserTextColor: Int,
    private val thinkBgColor: Int,
    private val thinkTextColor: Int,
    private val radiusTokens: RadiusTokens,
    private val spacingTokens: SpacingTokens,
    private val typeTokens: TypeTokens,
    private val shadowTokens: ShadowTokens,
) : AppTheme {
    override fun getId(): Int = themeId
    override fun getNameRes(): Int = themeNameRes
    override fun getBg(): Int = bgColor
    override fun getSurface(): Int = surfaceColor
    override fun getPrimary(): Int = primaryColor
    override fun getPrimaryLight(): Int = primaryLightColor
    override fun getText(): Int = textColor
    override fun getSub(): Int = subColor
    override fun getDivider(): Int = dividerColor
    override fun getInputBg(): Int = inputBgColor
    override fun getStroke(): Int = strokeColor
    override fun getDanger(): Int = dangerColor
    override fun getDangerLight(): Int = dangerLightColor
    override fun getAccent(): Int = accentColor
    override fun getBubbleAi(): Int = bubbleAiColor
    override fun getBubbleAiText(): Int = bubbleAiTextColor
    override fun getBubbleUser(): Int = bubbleUserColor
    override fun getBubbleUserText(): Int = bubbleUserTextColor
    override fun getThinkBg(): Int = thinkBgColor
    override fun getThinkText(): Int = thinkTextColor
    override fun getRadius(): RadiusTokens = radiusTokens
    override fun getSpacing(): SpacingTokens = spacingTokens
    override fun getTypography(): TypeTokens = typeTokens
    override fun getShadow(): ShadowTokens = shadowTokens

    override fun cardCorner(f: Float): Float = AppTheme.DefaultImpls.cardCorner(this, f)
    override fun inputCorner(f: Float): Float = AppTheme.DefaultImpls.inputCorner(this, f)
    override fun bubbleCorner(f: Float): Float = AppTheme.DefaultImpls.bubbleCorner(this, f)
    override fun btnCorner(f: Float): Float = AppTheme.DefaultImpls.btnCorner(this, f)
}
