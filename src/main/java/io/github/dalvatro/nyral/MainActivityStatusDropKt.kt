@file:JvmName("MainActivityStatusDropKt")
/*
 * Collapses the status drop panel by animating its layout height to zero and then detaching it.
 * statusDropToken lets a newer dismiss call silence any animation already running.
 */
package io.github.dalvatro.nyral

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

internal fun MainActivity.dismissStatusDrop(animate: Boolean) {
    val panel = statusDropPanel ?: return
    val lp = panel.layoutParams as? FrameLayout.LayoutParams ?: return
    // Each call bumps the token, so update and end callbacks from an older animator see a mismatch
    // and stop instead of resizing or removing the panel.
    statusDropToken++
    val token = statusDropToken
    val currentHeight = lp.height

    statusDropAnim?.cancel(); statusDropAnim = null
    if (!animate || (currentHeight <= 0)) { removeDropPanel(panel); return }

    val slowMul = TypewriterCenter.slowMul()
    // Base 180 ms scaled by the slow factor, e.g. 2.0 gives 360 ms; a factor of zero still yields
    // 1 ms.
    val duration = (slowMul * 180L).toLong().coerceAtLeast(1L)

    val anim = ValueAnimator.ofInt(currentHeight, 0).apply {
        this.duration = duration
        interpolator = DecelerateInterpolator()
        addUpdateListener { va ->
            if (token != statusDropToken) { va.cancel(); return@addUpdateListener }
            lp.height = va.animatedValue as Int
            panel.requestLayout()
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (token != statusDropToken) return
                removeDropPanel(panel)
            }
        })
    }
    anim.start()
    statusDropAnim = anim
}

internal fun MainActivity.removeDropPanel(panel: View) {
    if (panel.parent === chatArea) chatArea.removeView(panel)
    // Clears the references only if this panel is still the current one, so removing a stale panel
    // leaves a newer panel's state intact.
    if (statusDropPanel === panel) { statusDropPanel = null; statusDropAnchor = null }
    statusDropAnim = null
}
