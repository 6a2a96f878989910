/*
 * The small memory dot at the corner of the input bar's send cell. A turn starts with the engine
 * recalling memory before its first request, so the dot pulses (SEARCHING) from send until the
 * first streamed event, then holds still until the turn ends (HIDDEN fades it out): HIT in the
 * primary colour when the recall put memory into the turn, MISS muted when it found none. The
 * pulse animator is kept as the dot's tag and drives alpha through AnimatorDispatchListener kind 0.
 */
package io.github.dalvatro.nyral

import android.animation.ValueAnimator
import android.view.View

internal fun MainActivity.setMemDotState(state: MemDotState) {
    if (!memDotReady) return
    val dot = memDot
    val running = dot.tag as? ValueAnimator
    if (state == MemDotState.SEARCHING && running != null) return
    running?.cancel()
    dot.tag = null
    dot.animate().cancel()
    when (state) {
        MemDotState.HIDDEN -> {
            if (dot.visibility != View.VISIBLE) return
            dot.animate().alpha(0f).setDuration(200).withEndAction { if (dot.tag == null) dot.visibility = View.GONE }.start()
        }
        MemDotState.SEARCHING -> {
            dot.background = rounded(dp(3), Ui.SUB)
            dot.visibility = View.VISIBLE
            val anim = ValueAnimator.ofFloat(0.25f, 1f).apply {
                duration = 600
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener(AnimatorDispatchListener(this@setMemDotState, 0))
            }
            dot.tag = anim
            anim.start()
        }
        MemDotState.HIT, MemDotState.MISS -> {
            dot.background = rounded(dp(3), if (state == MemDotState.HIT) Ui.PRIMARY else Ui.SUB)
            dot.visibility = View.VISIBLE
            dot.alpha = if (state == MemDotState.HIT) 1f else 0.5f
        }
    }
}

fun updateMemDotAlpha(act: MainActivity, anim: ValueAnimator) {
    if (!act.memDotReady) return
    act.memDot.alpha = anim.animatedValue as Float
}
