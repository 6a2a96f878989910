/*
 * Reveals streamed chat text block by block, like a typewriter, one frame at a time. Each frame
 * calls stepBlock with a nanosecond timestamp. It picks a characters-per-second rate from the
 * block length, the recent streaming rate held in a ring buffer, and a cap that grows with the
 * backlog. It turns that rate into whole code points, then renders them either through the
 * throttled segment applier or straight into the block's TextView. Once a finished block is fully
 * shown, segFinal or finishTypeRender finalizes it, and the ink fade and brighten animations
 * soften newly shown or dimmed text.
 */
package io.github.dalvatro.nyral

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import io.github.dalvatro.nyral.AiBubbleHolder.ContentBlock
import kotlin.math.min

/**
 * Base rate in characters per second grows in steps with total length, so a 100-character block
 * starts at 320.
 */
internal fun AiBubbleHolder.typeSpeed(len: Int): Int = when {
    len <= 15 -> 80; len <= 40 -> 160; len <= 80 -> 240; len <= 160 -> 320; else -> 480
}

private fun lerpD(a: Double, b: Double, t: Double) = a + (b - a) * t
/**
 * Clamped Hermite curve 3t² − 2t³ of x's position between a and b, so the midpoint gives 0.5.
 */
private fun smoothStep(x: Int, a: Int, b: Int): Double {
    val t = ((x - a).toDouble() / (b - a)).coerceIn(0.0, 1.0); return t * t * (3 - 2 * t)
}

/**
 * Caps the rate by how much text is still hidden, so a large backlog drains faster. For example,
 * rem = 104 is midway between 48 and 160, giving 60 + (240 − 60) × 0.5 = 150. Above 320 hidden
 * characters the cap is 600, or 960 when the text is over 6000 characters.
 */
private fun catchUpCap(rem: Int, long: Boolean): Double = when {
    rem <= 48 -> 60.0
    rem <= 160 -> lerpD(60.0, if (long) 480.0 else 240.0, smoothStep(rem, 48, 160))
    else -> lerpD(if (long) 480.0 else 240.0, if (long) 960.0 else 600.0, smoothStep(rem, 160, 320))
}

/**
 * Returns true while the block needs more frames and false once it has been finalized.
 */
internal fun AiBubbleHolder.stepBlock(b: ContentBlock, now: Long): Boolean {
    val len = b.text.length
    val segMode = b.segApplier != null && !b.isTable && !ModeConfig.chatPlainText()
    // Keeps lastFrameNs current during a takeover so the first dt after resuming is not huge.
    if (userTakeover) { b.lastFrameNs = now; return true }
    if (b.shownLen >= len) {
        b.lastFrameNs = now
        if (b.done) {
            if (segMode) { segFinal(b); return false }
            finishTypeRender(b); return false
        }
        if (segMode) segApply(b, now, false)
        return true
    }
    // The first frame assumes a 1/60 s interval.
    val dt = if (b.lastFrameNs == 0L) 1.0 / 60 else (now - b.lastFrameNs) / 1e9
    b.lastFrameNs = now
    val rem = len - b.shownLen
    val cap = catchUpCap(rem, len > 6000)
    val rate = if (b.done) {
        // On the first frame after the stream ends, the live rate is clamped into [16, cap] and
        // recorded as the starting rate.
        if (b.doneAtNs == 0L) { b.doneAtNs = now; b.doneRate0 = if (b.lastRate > 0) b.lastRate.coerceIn(16.0, cap) else cap }
        // Eases from that starting rate to the cap over 0.8 s.
        val p = ((now - b.doneAtNs) / 8e8).coerceIn(0.0, 1.0)
        lerpD(b.doneRate0, cap, p * p * (3 - 2 * p))
    } else {
        val peak = instRate()
        // The fast path applies only when the measured rate is known, below 60, and at most 300
        // characters remain.
        val fastRate = peak > 0 && peak < 60 && rem <= 300
        var base = typeSpeed(len).toDouble()
        // Scales the base by 0.25 at a peak of 12 or less, up to 1.8 at 80 or more. A peak of 46
        // gives 0.25 + 0.5 × 1.55 = 1.025.
        if (peak > 0) base *= (0.25 + ((peak - 12) / 68.0).coerceIn(0.0, 1.0) * 1.55)
        // Aims to show the backlog within one average delta gap. For example, 100 characters with
        // a 0.5 s gap gives 200, then the cap applies. Gaps of 0.2 s or less use 85% of the peak
        // instead.
        val r = if (fastRate) { val g = avgDeltaGap(); min(if (g > 0.2) rem / g else peak * 0.85, cap).coerceAtLeast(3.0) } else {
            // If no delta has arrived for over 200 ms, the base slows to 35%.
            val bb = if (lastDeltaNs != 0L && now - lastDeltaNs > 200_000_000L) base * 0.35 else base
            min(bb, cap).coerceAtLeast(16.0)
        }
        r
    }
    if (!b.done) b.lastRate = rate
    // Adds ±20% jitter so the typing does not look mechanical.
    var speed = rate * (0.8 + Math.random() * 0.4)
    val hostView = b.segApplier?.container ?: b.view
    if (hostView != null && hostView.isLaidOut) {
        val r = Rect()
        hostView.getGlobalVisibleRect(r)
        if (r.height() > 0) b.everVisible = true
        // Scrolled out of sight after having been seen: reveal the rest at once
        if (r.height() == 0 && b.everVisible) speed = 1e9
    }
    // The fractional budget carries across frames. At speed 90 and dt 1/60, 1.5 accrues, one
    // character is shown and 0.5 is kept.
    charBudget += speed * dt
    var chars = charBudget.toInt(); if (chars >= 1) charBudget -= chars
    // If nothing has advanced for one character's time, with a minimum of 8 ms, one character is
    // forced out.
    val oneCharNs = (1e9 / speed).toLong(); val stallNs = if (oneCharNs < 8_000_000L) 8_000_000L else oneCharNs
    if (chars < 1 && b.shownLen < len && now - b.lastAdvanceNs > stallNs) { chars = 1; charBudget = 0.0 }
    // Advance by whole code points so a surrogate pair is never split.
    var end = b.shownLen
    while (chars > 0 && end < len) {
        val cp = Character.charCount(b.text.codePointAt(end))
        end += cp; chars -= cp
    }
    val n = end - b.shownLen
    // This is false when segApply is throttled, so the ink fade waits for a real render.
    val advanced = n > 0 && run {
        b.shownLen = end; b.lastAdvanceNs = now
        if (segMode) segApply(b, now, false) else { b.view?.let { it.text = suppressCards(this, b.text.substring(0, b.shownLen)); keepBubbleWidth(b, it) }; true }
    }
    if (n > 0 && advanced) startInkFade(b, n)
    if (b.shownLen >= len && b.done) {
        if (segMode) { segFinal(b); return false }
        finishTypeRender(b); return false
    }
    return true
}

/**
 * Averages the last instFill gaps, walking backward from instHead through the instDts ring;
 * returns 0 when the ring is empty.
 */
internal fun AiBubbleHolder.avgDeltaGap(): Double {
    if (instFill == 0) return 0.0; var s = 0.0; val n = instFill
    for (k in 0 until n) { val i = (instHead - 1 - k + instDts.size) % instDts.size; s += instDts[i] }
    return s / n
}

/**
 * Divides total characters by total time over the same ring entries, falling back to modelRate
 * when the ring is empty or the time is zero.
 */
internal fun AiBubbleHolder.instRate(): Double {
    if (instFill == 0) return modelRate
    var ch = 0.0; var dt = 0.0; val n = instFill
    for (k in 0 until n) { val i = (instHead - 1 - k + instChars.size) % instChars.size; ch += instChars[i]; dt += instDts[i] }
    return if (dt > 0) ch / dt else modelRate
}

/**
 * Posted so the width is read after layout. minimumWidth only grows, up to maxW, so the bubble
 * never narrows as text reflows.
 */
internal fun AiBubbleHolder.keepBubbleWidth(b: ContentBlock, v: View) {
    v.post(ActionRunnable(v, b, this, 4))
}

fun applyBubbleWidth(v: View, b: ContentBlock, h: AiBubbleHolder) {
    val w = v.width; if (w > b.maxShownW) { b.maxShownW = min(w, h.maxW); v.minimumWidth = b.maxShownW }
}

internal fun AiBubbleHolder.segApply(b: ContentBlock, now: Long, force: Boolean): Boolean {
    val l = b.segApplier ?: return false
    // Applies at most once per 32 ms unless forced.
    if (!force && now - b.lastSegApplyNs < 32_000_000L) return false
    b.lastSegApplyNs = now
    val e = min(b.shownLen, b.text.length); if (e <= 0) return false
    return l.apply(suppressCards(this, ModeConfig.stripChatProtocolPrefix(b.text.substring(0, e))), true)
        .also { l.container?.let { c -> keepBubbleWidth(b, c) } }
}

internal fun AiBubbleHolder.segFinal(b: ContentBlock) {
    stopInkFade(b); val l = b.segApplier ?: return
    val stripped = ModeConfig.stripChatProtocolPrefix(b.text.toString())
    // The text is not blank but nothing remains after the prefix, so the container is removed, the
    // applier released, and the block marked finished.
    if (stripped.isEmpty() && !b.text.isBlank()) {
        (l.container?.parent as? ViewGroup)?.removeView(l.container); l.release(); b.segApplier = null; b.typeActive = false; b.typeFinishedRender = true; b.revealed = true; return
    }
    l.apply(stripped, false); l.container?.let { keepBubbleWidth(b, it) }
    b.typeActive = false; b.typeFinishedRender = true; b.revealed = true
}

/**
 * Scales the HSV value by factor and keeps the original alpha.
 */
internal fun AiBubbleHolder.dimColor(color: Int, factor: Float): Int {
    val hsv = FloatArray(3); Color.colorToHSV(color, hsv); hsv[2] *= factor
    return Color.HSVToColor(Color.alpha(color), hsv)
}

/**
 * Interpolates each ARGB channel linearly. A channel going from 0x20 to 0xA0 at t = 0.5 gives
 * 0x60.
 */
internal fun AiBubbleHolder.blendColor(from: Int, to: Int, t: Float): Int {
    val a = ((from ushr 24) and 0xFF) + (((((to ushr 24) and 0xFF) - ((from ushr 24) and 0xFF)) * t).toInt())
    val r = ((from ushr 16) and 0xFF) + (((((to ushr 16) and 0xFF) - ((from ushr 16) and 0xFF)) * t).toInt())
    val g = ((from ushr 8) and 0xFF) + (((((to ushr 8) and 0xFF) - ((from ushr 8) and 0xFF)) * t).toInt())
    val bl = (from and 0xFF) + ((((to and 0xFF) - (from and 0xFF)) * t).toInt())
    return (a shl 24) or (r shl 16) or (g shl 8) or bl
}

/**
 * Animates the background and text from their dimmed colors back to the base colors. A cancel
 * snaps both to base, and either ending clears dimmed.
 */
internal fun AiBubbleHolder.brightenBlock(b: ContentBlock, tv: TextView) {
    b.dimAnim?.cancel()
    val bg = b.dimBg; val dbg = dimColor(b.dimBaseBg, b.dimFactor); val dt = dimColor(b.dimBaseText, b.dimFactor)
    val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = b.brightenMs; interpolator = DecelerateInterpolator(1.5f)
        addUpdateListener {
            val t = it.animatedValue as Float
            if (bg != null) bg.setColor(blendColor(dbg, b.dimBaseBg, t))
            tv.setTextColor(blendColor(dt, b.dimBaseText, t))
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(a: Animator) { b.dimAnim = null; b.dimmed = false }
            override fun onAnimationCancel(a: Animator) { if (bg != null) bg.setColor(b.dimBaseBg); tv.setTextColor(b.dimBaseText); b.dimAnim = null; b.dimmed = false }
        })
    }
    b.dimAnim = anim
    anim.start()
}

private const val INK_MS = 140L

/**
 * Fades the alpha of up to the 12 newest characters from 0.28 to 1 over INK_MS, across every view
 * the applier touched.
 */
internal fun AiBubbleHolder.startInkFade(b: ContentBlock, nChars: Int) {
    val l = b.segApplier
    val views = l?.touchedViews()?.toList() ?: (b.view?.let { listOf(it) } ?: emptyList())
    if (!TypewriterCenter.sysAnimationsEnabled() || views.isEmpty()) return
    // A fade already in progress is not restarted when more characters arrive.
    if (b.inkAnim?.isRunning == true) return
    b.inkAnim?.cancel()
    val cap = minOf(nChars, 12)
    val anim = ValueAnimator.ofFloat(0.28f, 1f).apply {
        duration = INK_MS; interpolator = DecelerateInterpolator(1.5f)
        addUpdateListener { InkFadeKt.applyInkAlpha(views, cap, it.animatedValue as Float) }
        addListener(object : AnimatorListenerAdapter() {
            private fun clearInk() { InkFadeKt.applyInkAlpha(views, cap, 1f) }
            override fun onAnimationCancel(a: Animator) { clearInk(); if (b.inkAnim === a) b.inkAnim = null }
            override fun onAnimationEnd(a: Animator) { clearInk(); if (b.inkAnim === a) b.inkAnim = null }
        })
    }
    b.inkAnim = anim
    anim.start()
}

/** Cancels the running ink animation; its cancel listener restores full alpha. */
internal fun AiBubbleHolder.stopInkFade(b: ContentBlock) { b.inkAnim?.let { b.inkAnim = null; it.cancel() } }

internal fun AiBubbleHolder.freezeTypewriter() { userTakeover = true }

/**
 * Flushes every active, unfinished block to its full length. Direct-view blocks get their text and
 * are finished if done; segment blocks are finalized on their next stepBlock.
 */
internal fun AiBubbleHolder.resumeTypewriter() {
    userTakeover = false
    for (b in contentBlocks)
        if (!b.typeFinishedRender && b.typeActive && b.shownLen < b.text.length)
            { b.shownLen = b.text.length; b.lastFrameNs = 0L
                if (b.segApplier == null) { b.view?.let { it.text = suppressCards(this, b.text.toString()); keepBubbleWidth(b, it) }
                    if (b.done) finishTypeRender(b) } }
}

/**
 * For blocks with a nonzero base background, sets it to 0, recolors the background, and cancels
 * any dim animation.
 */
internal fun AiBubbleHolder.refreshMsgAlpha() {
    for (b in contentBlocks) if (b.dimBaseBg != 0) { b.dimBaseBg = 0; b.dimBg?.setColor(dimColor(b.dimBaseBg, b.dimFactor)); b.dimAnim?.cancel() }
}

internal fun AiBubbleHolder.finishTypeRender(b: ContentBlock) {
    // Stops the ink fade even when the block is already finished, so that check comes second.
    stopInkFade(b)
    if (b.typeFinishedRender) return
    b.typeFinishedRender = true; b.typeActive = false; b.view?.let { tv ->
        // Nothing left after the protocol prefix: remove the block rather than render it empty
        val strippedLen = ModeConfig.stripChatProtocolPrefix(b.text.toString()).trim().length
        if (strippedLen == 0 && b.text.isNotBlank()) { (tv.parent as? ViewGroup)?.removeView(tv); return }
        // Plain-text mode writes the text directly; otherwise the text is finalized through the
        // segment container.
        if (ModeConfig.chatPlainText()) tv.setChatPlainText(b.text.toString())
        else if (ensureSegContainer(b) != null) segFinal(b)
        if (b.dimmed) brightenBlock(b, tv)
    }
}
