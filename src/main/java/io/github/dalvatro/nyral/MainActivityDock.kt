/*
 * The input dock (input card plus attach row) floats over the bottom of the chat list.
 * applyBottomOcclusion keeps the list's bottom padding equal to the dock height plus extra, so
 * the last message can scroll clear of it, and lifts the jump-to-end pill the same way. Shrinking
 * the padding is only allowed while padShrinkAllowed is set (the dock's own layout pass);
 * otherwise the request is parked in pendingBottomPad.
 */
package io.github.dalvatro.nyral

import android.widget.FrameLayout

internal fun MainActivity.applyBottomOcclusion(extra: Int) {
    val want = dockContent.height + extra + dp(12)
    val cur = chatRec.paddingBottom
    if (want == cur) return
    if (want < cur && !padShrinkAllowed) {
        pendingBottomPad = extra
        return
    }
    val atBottom = !chatRec.canScrollVertically(1)
    chatRec.setPadding(chatRec.paddingLeft, chatRec.paddingTop, chatRec.paddingRight, want)
    jumpFab?.let { fab ->
        (fab.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.bottomMargin = want
            fab.layoutParams = lp
        }
    }
    // 原本停在底部时，留白变大后仍让最后一条完整露出
    if (atBottom && want > cur && !scrollUserScrolled) chatRec.post { chatRec.scrollBy(0, want - cur) }
}
