/*
 * Holds the app's shared look: fixed spacing, radius and font-size constants plus theme colors
 * kept in volatile fields. The colors are seeded from DefaultTheme when the object is created and
 * replaced together by applyTheme, which also pushes matching colors into MdSpannable. Java
 * callers use Ui.INSTANCE, whose getters and setters read and write these same fields. Two view
 * helpers live here too: a span that draws a glowing dot and a scroll view with a height cap.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.style.ReplacementSpan
import android.widget.ScrollView

/** There is only one instance, so the color state it holds is global. */
object Ui {
    /**
     * Spacing steps rise by 4 from SP1 to SP6, and the R_ and FS_ groups below follow the same
     * small-to-large order.
     */
    const val SP1 = 4
    const val SP2 = 8
    const val SP3 = 12
    const val SP4 = 16
    const val SP5 = 20
    const val SP6 = 24
    const val R_SM = 8
    const val R_MD = 12
    const val R_LG = 16
    const val FS_CAP = 11.0f
    const val FS_SM = 13.0f
    const val FS_BASE = 15.0f
    const val FS_LG = 17.0f
    const val USER_FOLD_LINES = 6

    /**
     * Volatile, so a color set on one thread is seen by the next read on any thread; each field
     * stands alone, with no consistency across the group. Colors start out from the default theme
     * until applyTheme is called.
     */
    @Volatile var BG: Int = DefaultTheme.bg
    @Volatile var PRIMARY: Int = DefaultTheme.primary
    @Volatile var PRIMARY_LIGHT: Int = DefaultTheme.primaryLight
    @Volatile var TEXT: Int = DefaultTheme.text
    @Volatile var SUB: Int = DefaultTheme.sub
    @Volatile var DIVIDER: Int = DefaultTheme.divider
    @Volatile var INPUT_BG: Int = DefaultTheme.inputBg
    @Volatile var STROKE: Int = DefaultTheme.stroke
    @Volatile var DANGER: Int = DefaultTheme.danger
    @Volatile var DANGER_LIGHT: Int = DefaultTheme.dangerLight
    @Volatile var SURFACE: Int = DefaultTheme.surface

    /** GREEN and OK are never written and are not changed by applyTheme. */
    val GREEN: Int = -16718218
    val OK: Int = -13318311

    /**
     * Scales a dp count by the screen density and truncates toward zero: 3 at density 1.5 gives
     * 4.5, returned as 4.
     */
    fun dp(a: Activity, value: Int): Int = (value.toFloat() * a.resources.displayMetrics.density).toInt()

    /**
     * Copies every theme color in the same order as the initial values, then updates MdSpannable;
     * only later reads see the new values.
     */
    fun applyTheme(t: AppTheme) {
        BG = t.bg
        PRIMARY = t.primary
        PRIMARY_LIGHT = t.primaryLight
        TEXT = t.text
        SUB = t.sub
        DIVIDER = t.divider
        INPUT_BG = t.inputBg
        STROKE = t.stroke
        DANGER = t.danger
        DANGER_LIGHT = t.dangerLight
        SURFACE = t.surface
        MdSpannable.headingColor = t.text
        MdSpannable.linkColor = t.primary
        val sub = t.sub
        // The quote bar reuses SUB's red, green and blue at alpha 89 of 255, about 35% opacity.
        MdSpannable.quoteBarColor = Color.argb(89, Color.red(sub), Color.green(sub), Color.blue(sub))
    }

    /** Sizes are given in dp and converted here; the trailing gap is always 1 dp. */
    fun centerDot(a: Activity, color: Int, sizeDp: Int): CenterDotSpan =
        CenterDotSpan(color, dp(a, sizeDp), dp(a, 1))

    // Draws a dot with a translucent glow, centered vertically in the line.
    class CenterDotSpan(private val color: Int, private val sizePx: Int, private val gapPx: Int) : ReplacementSpan() {
        // The core radius is half of sizePx and the glow radius is 1.5 times that, so sizePx 8
        // gives coreR 4 and glowR 6.
        private val coreR: Float = sizePx.toFloat() / 2.0f
        private val glowR: Float = coreR * 1.5f
        // The glow uses the same hue at alpha 110 of 255, about 43% opacity.
        private val glowColor: Int = Color.argb(110, Color.red(color), Color.green(color), Color.blue(color))

        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            // Centers on the midpoint of the line's top and bottom rather than on the baseline y.
            val centerY = (top + bottom).toFloat() / 2.0f
            // Shifting by glowR puts the glow circle's left edge at the span's start x.
            val cx = x + glowR
            val savedColor = paint.color
            paint.isAntiAlias = true
            // The glow is drawn first so the opaque core lands on top of it.
            paint.color = glowColor
            canvas.drawCircle(cx, centerY, glowR, paint)
            paint.color = color
            canvas.drawCircle(cx, centerY, coreR, paint)
            // The paint is shared with the surrounding text, so its color is put back.
            paint.color = savedColor
        }

        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            // Width is the glow diameter plus the gap, truncated: glowR 6 and gap 2 give 14 px. fm is
            // left untouched, so line height does not change.
            return (glowR * 2.0f).toInt() + gapPx
        }
    }

    class MaxHeightScrollView(context: Context, private val maxHeight: Int) : ScrollView(context) {
        // Caps the measured height at maxHeight.
        public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            val size = MeasureSpec.getSize(heightMeasureSpec)
            // Mode 0 is UNSPECIFIED, and Integer.MIN_VALUE is the AT_MOST flag, so with no parent
            // limit the view may grow up to maxHeight.
            var spec = heightMeasureSpec
            if (mode == 0) {
                spec = MeasureSpec.makeMeasureSpec(maxHeight, Int.MIN_VALUE)
            } else if (size > maxHeight) {
                spec = MeasureSpec.makeMeasureSpec(maxHeight, Int.MIN_VALUE)
            }
            super.onMeasure(widthMeasureSpec, spec)
        }
    }
}
