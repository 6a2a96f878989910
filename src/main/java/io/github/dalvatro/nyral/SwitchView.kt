/*
 * The app's on/off switch: a pill track in the theme's primary colour (on) or stroke colour (off)
 * with a white knob that slides between the ends. A tap toggles it and reaches the checked-change
 * listener; setting isChecked from code only moves the knob, so a screen can sync the switch with
 * its stored value without running the listener again. The listener takes either the new state or
 * the switch and the new state. Changes on screen are animated over 180 ms, other changes jump.
 */
package io.github.dalvatro.nyral

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Checkable

class SwitchView(context: Context) : View(context), Checkable {
    private var checked = false
    // 0 = knob at the off end, 1 = at the on end.
    private var progress = 0f
    private var anim: ValueAnimator? = null
    private var listener: ((SwitchView, Boolean) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val density = context.resources.displayMetrics.density

    init {
        isClickable = true
        isFocusable = true
    }

    companion object {
        /** Animator update step: takes the animated fraction as the knob position. */
        @JvmStatic
        fun updateProgressFromAnimator(v: SwitchView, a: ValueAnimator) {
            v.progress = a.animatedValue as Float
            v.invalidate()
        }
    }

    override fun isChecked(): Boolean = checked

    override fun setChecked(value: Boolean) {
        if (value == checked) return
        checked = value
        moveKnob(animate = isAttachedToWindow && isLaidOut)
    }

    override fun toggle() {
        isChecked = !checked
        listener?.invoke(this, checked)
    }

    override fun performClick(): Boolean {
        toggle()
        return super.performClick()
    }

    fun setOnCheckedChangeListener(l: (Boolean) -> Unit) { listener = { _, b -> l(b) } }

    fun setOnCheckedChangeListener(l: (SwitchView, Boolean) -> Unit) { listener = l }

    private fun moveKnob(animate: Boolean) {
        anim?.cancel()
        val target = if (checked) 1f else 0f
        if (!animate || !TypewriterCenter.sysAnimationsEnabled()) {
            progress = target
            invalidate()
            return
        }
        anim = ValueAnimator.ofFloat(progress, target).apply {
            duration = 180L
            interpolator = DecelerateInterpolator()
            addUpdateListener { updateProgressFromAnimator(this@SwitchView, it) }
            start()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((44 * density).toInt(), widthMeasureSpec),
            resolveSize((26 * density).toInt(), heightMeasureSpec),
        )
    }

    override fun onDetachedFromWindow() {
        anim?.cancel()
        anim = null
        progress = if (checked) 1f else 0f
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        // The track is the view's full height, capped so it stays a pill in a wide view.
        val trackH = minOf(h, w * 0.6f)
        val top = (h - trackH) / 2f
        rect.set(0f, top, w, top + trackH)
        paint.style = Paint.Style.FILL
        paint.color = blend(Ui.STROKE, Ui.PRIMARY, progress)
        canvas.drawRoundRect(rect, trackH / 2f, trackH / 2f, paint)
        val pad = 3 * density
        val r = trackH / 2f - pad
        val cx = pad + r + (w - 2 * (pad + r)) * progress
        paint.color = Color.WHITE
        canvas.drawCircle(cx, h / 2f, r, paint)
    }

    private fun blend(from: Int, to: Int, t: Float): Int = Color.argb(
        (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t).toInt(),
        (Color.red(from) + (Color.red(to) - Color.red(from)) * t).toInt(),
        (Color.green(from) + (Color.green(to) - Color.green(from)) * t).toInt(),
        (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t).toInt(),
    )
}
