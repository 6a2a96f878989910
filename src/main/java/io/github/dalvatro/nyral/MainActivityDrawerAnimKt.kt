@file:JvmName("MainActivityDrawerAnimKt")
/*
 * Shrinks and lowers the main view while the hamburger drawer opens. Every path ends in
 * setMainSink, which stores the progress in mainSinkP, moves main and any open browser page, and
 * reshapes the bar corners. A close returns to hamburgerSinkBase, which animateHamburgerSink or
 * hamburgerDragBase records.
 */
package io.github.dalvatro.nyral

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.DecelerateInterpolator

internal fun MainActivity.animateHamburgerSink(open: Boolean, updateBase: Boolean = true) {
    // Cancelling first stops two animators writing mainSinkP at once; the old animator's end
    // callback clears the field before the new one is stored.
    hamburgerSinkAnimator?.cancel()
    val from = mainSinkP
    // Opening remembers the current level, so closing from a partly sunk state returns there
    // rather than to zero.
    if (open && updateBase) hamburgerSinkBase = mainSinkP
    val to = if (open) 1f else hamburgerSinkBase
    var cancelled = false
    hamburgerSinkAnimator = ValueAnimator.ofFloat(from, to).apply {
        duration = 240
        interpolator = DecelerateInterpolator(1.2f)
        addUpdateListener { setMainSink(it.animatedValue as Float) }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                hamburgerSinkAnimator = null
                // The tick fires only when an open runs to its end; a cancel also reaches
                // onAnimationEnd, hence the flag.
                if (!cancelled && open) root.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }
        })
        start()
    }
}

private fun MainActivity.applyBarCornerSink(sink: Float) {
    if (!titleBarBgIsInit()) return
    val r = dp(16).toFloat()
    val full = floatArrayOf(r, r, r, r, r, r, r, r)
    // 下沉时输入条底部两角保持圆角，否则为直角
    val sunk = if (sink > 0f) r else 0f
    // Radii go in pairs for top-left, top-right, bottom-right and bottom-left, so only the input
    // bar's bottom corners change.
    val sunkRadii = floatArrayOf(r, r, r, r, sunk, sunk, sunk, sunk)
    val titleBackground = titleBar.background
    // An installed BlurBarDrawable takes the radii; otherwise they go to the plain fallback
    // drawable.
    if (titleBackground is BlurBarDrawable) titleBackground.cornerRadii = full else titleBarBg.cornerRadii = full
    val inputBackground = inputBar.background
    if (inputBackground is BlurBarDrawable) inputBackground.cornerRadii = sunkRadii else inputBarBg.cornerRadii = sunkRadii
}

internal fun MainActivity.hamburgerDragBase() {
    hamburgerSinkAnimator?.cancel()
    main.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    // Only a drag that starts with the drawer closed records the base, so dragging an open drawer
    // keeps the earlier level.
    if (!browserPage.hamburgerOpen) hamburgerSinkBase = mainSinkP
}

internal fun MainActivity.hamburgerDragEnd() {
    main.setLayerType(View.LAYER_TYPE_NONE, null)
}

internal fun MainActivity.setMainSink(f: Float) {
    val v = f.coerceIn(0f, 1f)
    if (v == mainSinkP) return
    mainSinkP = v
    // At v = 1 the view scales to 0.88 and drops 24dp; at v = 0.5 it is 0.94 and 12dp.
    val s = 1f - 0.12f * v
    main.scaleX = s
    main.scaleY = s
    main.translationY = dp(24) * v
    main.invalidateOutline()
    if (browserPageIsInit() && browserPage.open) {
        browserPage.root.scaleX = s
        browserPage.root.scaleY = s
        browserPage.root.translationY = dp(24) * v
    }
    applyBarCornerSink(v)
}
