@file:JvmName("MainActivityKeyboardInsetsKt")
/*
 * Keeps the chat body sized to the space above the soft keyboard. When the keyboard opens,
 * bodyWrap switches from weight layout to a fixed pixel height that shrinks as the keyboard grows,
 * and when it closes the weight layout comes back. The insets listener handles settled insets and
 * the insets animation callback follows the keyboard frame by frame. Both share the closure locals
 * below and MainActivity fields such as imeShown, inImeAnim and bodyWrapFullH. onPrepare sets
 * inImeAnim so the listener skips its height sync during an animation, and onEnd clears it and
 * rechecks one frame later.
 */
package io.github.dalvatro.nyral

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlin.reflect.KProperty

// ── 键盘 insets ──────────────────────────────────────────────────────────────

fun MainActivity.setupKeyboardInsets() {
    // Without fitting, the window draws behind the system bars and the keyboard, so every bar and
    // keyboard offset must be applied by hand from the insets below.
    window.setDecorFitsSystemWindows(false)
    // These locals are captured by the closures below and keep their values across callbacks.
    // Those that the deferred end-of-animation check (applyEndImeState) also reads sit in Ref
    // holders it is handed.
    val floatingImeRef = Ref.BooleanRef()
    var floatingIme by floatingImeRef
    var imeScrollListener: RecyclerView.OnScrollListener? = null
    val imeAnimatorRef = Ref.ObjectRef<ValueAnimator?>()
    var imeAnimator by imeAnimatorRef
    // 最近一次 insets 回调中的 IME 高度
    var lastImeH = 0
    val prevCompressHRef = Ref.IntRef()
    var prevCompressH by prevCompressHRef  // 最近一次写入的 bodyWrap 压缩高度
    // IME 动画开始时的系统栏下边距
    var animSbBottom = 0
    val animStartImeHRef = Ref.IntRef()
    var animStartImeH by animStartImeHRef
    // 记录 onProgress 最后一次回调的 IME 高度，供 onEnd 判断
    val lastProgressImeHRef = Ref.IntRef()
    var lastProgressImeH by lastProgressImeHRef

    fun smoothRestoreBodyWrap() = restoreBodyWrap(this, imeAnimatorRef, prevCompressHRef)

    root.setOnApplyWindowInsetsListener { _, insets ->
        val sb = insets.getInsets(android.view.WindowInsets.Type.systemBars())
        // Bar padding is set by hand because the decor no longer fits system windows.
        main.setPadding(0, sb.top, 0, sb.bottom)
        drawerPanelOrNull()?.setPadding(0, sb.top, 0, sb.bottom)

        val imeH = insets.getInsets(android.view.WindowInsets.Type.ime()).bottom
        lastImeH = imeH
        // 浮窗跟随当前 IME 高度
        FloatingIme.applyAll(imeH, sb.bottom)
        // 目标显示状态：仅由 insets 决定（imeH>80dp 视为键盘显示）
        imeTargetShown = imeH > dp(80)

        // 键盘高度记录：只在键盘真正展开时更新（imeH>80dp）
        if (imeH > dp(80)) MainActivityImeKt.setImeHeightVal(this, imeH)

        val lp = bodyWrap.layoutParams as LinearLayout.LayoutParams
        if (imeH > dp(80)) {
            // 恢复动画正在运行则跳过
            val running = imeAnimator?.let { it.isRunning } ?: false
            // While a restore animation runs, the insets pass through with no layout change.
            if (running) return@setOnApplyWindowInsetsListener insets
            // This is the first-show path when onPrepare did not already mark the keyboard shown.
            if (!imeShown) {
                // 首次显示：把 bodyWrap 固定为完整高度
                val loc0 = IntArray(2); titleBar.getLocationInWindow(loc0)
                // The recorded clean height is used when it exceeds 200dp. Otherwise the height is
                // measured from the title bar bottom to the root bottom minus the bar margin, with
                // a 60dp floor.
                val fullH = if (bodyWrapFullClean > dp(200)) bodyWrapFullClean
                                else maxOf(root.height - animSbBottom - (loc0[1] + titleBar.height), dp(60))
                bodyWrapFullH = fullH
                if (chatRec.scrollState != RecyclerView.SCROLL_STATE_IDLE) chatRec.stopScroll()
                floatingIme = false
                imeFollowBottom = MainActivityScrollKt.imeWasAtBottom(this)
                lp.weight = 0f
                lp.height = bodyWrapFullH
                bodyWrap.layoutParams = lp
                prevCompressH = bodyWrapFullH
            }
            imeShown = true

            if (!inImeAnim) {
                // 非动画期间同步 IME 高度
                imeHeightField = imeH
                imeHeightPending = imeH
                // 按当前 IME 高度计算键盘上方可用的 bodyWrap 高度
                val loc1 = IntArray(2); titleBar.getLocationInWindow(loc1)
                val tbBot = loc1[1] + titleBar.height
                // The keyboard part above the nav bar is taken off the full height, e.g. clean
                // 1800, imeH 900, sb.bottom 120 gives 1800 - 780 = 1020.
                val target = (if (bodyWrapFullClean > dp(200)) bodyWrapFullClean
                             else root.height - sb.bottom - tbBot) - maxOf(imeH - sb.bottom, 0)
                val minH = dp(60)
                val lpNow = bodyWrap.layoutParams as LinearLayout.LayoutParams
                // The height is kept at least 60dp so the body never collapses.
                val safeH = if (target < minH) minH else target
                prevCompressH = safeH  // 无论高度是否变化都更新
                if (lpNow.height != safeH) {
                    lpNow.height = safeH
                    bodyWrap.layoutParams = lpNow
                }
                MainActivityScrollKt.imeLiftToBottom(this)
            }
        } else if (imeShown && !inImeAnim) {
            imeShown = false
            imeScrollListener?.let { chatRec.removeOnScrollListener(it) }
            imeScrollListener = null
            // In floating mode only translations moved; otherwise the height itself must be
            // restored.
            if (floatingIme) {
                // 键盘隐藏：输入栏与附件预览动画回到原位
                floatingIme = false
                inputBar.animate().translationY(0f).setDuration(180).setInterpolator(DecelerateInterpolator()).start()
                if (attachPreviewWrap.visibility == View.VISIBLE) {
                    attachPreviewWrap.animate().translationY(0f).setDuration(180).setInterpolator(DecelerateInterpolator()).start()
                }
            } else {
                val isAnimating = imeAnimator?.isRunning ?: false
                if (!isAnimating) {
                    smoothRestoreBodyWrap()
                }
            }
            // Dropping focus keeps the input from holding focus once the keyboard has closed.
            if (input.isFocused) input.clearFocus()
        }
        insets
    }

    window.decorView.setWindowInsetsAnimationCallback(
        object : android.view.WindowInsetsAnimation.Callback(
            android.view.WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP
        ) {
            override fun onPrepare(animation: android.view.WindowInsetsAnimation) {
                // Bar-only animations are ignored; only IME animations drive this logic.
                if (animation.typeMask and android.view.WindowInsets.Type.ime() == 0) return
                inImeAnim = true
                // Missing insets or an exception give 0, so the margin and start height never
                // fail.
                animSbBottom = try { window.decorView.rootWindowInsets?.getInsets(android.view.WindowInsets.Type.systemBars())?.bottom ?: 0 } catch (e: Exception) { 0 }
                animStartImeH = try { window.decorView.rootWindowInsets?.getInsets(android.view.WindowInsets.Type.ime())?.bottom ?: 0 } catch (e: Exception) { 0 }
                // 动画开始时键盘已展开且高度不低于记录值时同步 IME 高度
                if (animStartImeH > dp(80) && animStartImeH + dp(24) >= imeHeightField) {
                    MainActivityImeKt.setImeHeightVal(this@setupKeyboardInsets, animStartImeH)
                }
                // 以下仅在键盘从隐藏开始显示时执行
                if (animStartImeH > dp(80)) return
                if (chatRec.scrollState != RecyclerView.SCROLL_STATE_IDLE) chatRec.stopScroll()
                imeFollowBottom = MainActivityScrollKt.imeWasAtBottom(this@setupKeyboardInsets)
                imeShown = true
                val loc0 = IntArray(2); titleBar.getLocationInWindow(loc0)
                val fullH = if (bodyWrapFullClean > dp(200)) bodyWrapFullClean
                                else maxOf(root.height - animSbBottom - (loc0[1] + titleBar.height), dp(60))
                bodyWrapFullH = fullH
                floatingIme = false
                imeAnimator?.cancel(); imeAnimator = null
                val lpStart = bodyWrap.layoutParams as LinearLayout.LayoutParams
                lpStart.weight = 0f; lpStart.height = bodyWrapFullH
                bodyWrap.layoutParams = lpStart
                // 重置压缩基准
                prevCompressH = bodyWrapFullH
            }
            override fun onProgress(insets: android.view.WindowInsets,
                runningAnimations: MutableList<android.view.WindowInsetsAnimation>): android.view.WindowInsets {
                // Non-IME animations pass through unchanged.
                if (runningAnimations.isEmpty()) return insets
                val isImeAnim = runningAnimations.any {
                    it.typeMask and android.view.WindowInsets.Type.ime() != 0
                }
                if (!isImeAnim) return insets
                val imeH = insets.getInsets(android.view.WindowInsets.Type.ime()).bottom
                val sb = insets.getInsets(android.view.WindowInsets.Type.systemBars())
                FloatingIme.applyAll(imeH, sb.bottom)
                lastProgressImeH = imeH
                if (imeShown) {
                    val loc = IntArray(2); titleBar.getLocationInWindow(loc)
                    val tbBot = loc[1] + titleBar.height
                    // 完整高度减去超出动画开始时系统栏下边距的 IME 高度
                    val rawH = bodyWrapFullH - maxOf(imeH - animSbBottom, 0)
                    val actH = maxOf(rawH, dp(60))
                    val lp2 = bodyWrap.layoutParams as LinearLayout.LayoutParams
                    // It is updated even when the height is unchanged, so the stored base matches
                    // the latest frame.
                    prevCompressH = actH  // 无条件更新
                    if (lp2.height != actH) {
                        lp2.height = actH
                        bodyWrap.layoutParams = lp2
                    }
                    MainActivityScrollKt.imeLiftToBottom(this@setupKeyboardInsets)
                }
                return insets
            }
            override fun onEnd(animation: android.view.WindowInsetsAnimation) {
                if (animation.typeMask and android.view.WindowInsets.Type.ime() == 0) return
                inImeAnim = false
                // inImeAnim is cleared first so the listener can sync heights again right away.
                imeFollowBottom = false
                // The 16 ms delay lets the final insets land before rootWindowInsets is read.
                root.postDelayed(MainKeyboardInsetsTask(this@setupKeyboardInsets, lastProgressImeHRef, animStartImeHRef, floatingImeRef, imeAnimatorRef, prevCompressHRef), 16)
            }
        }
    )

    // weight 布局且 bodyWrap 占 root 高度 75% 以上时记录其完整高度
    bodyWrap.addOnLayoutChangeListener(MainLayoutChangeListener(this, 0))
}

fun captureBodyWrapHeight(a: MainActivity, v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
    val lp = a.bodyWrap.layoutParams as LinearLayout.LayoutParams
    // Only weight layout taller than 75% of root is recorded, e.g. above 1800 px on a 2400 px
    // root, so compressed heights never overwrite the base.
    if (lp.weight > 0f && a.root.height > 0 &&
        a.bodyWrap.height > (a.root.height * 0.75f).toInt()) {
        a.bodyWrapFullClean = a.bodyWrap.height
    }
}

// 将 bodyWrap 平滑恢复为 weight=1 布局
fun restoreBodyWrap(act: MainActivity, imeAnimatorRef: Ref.ObjectRef<ValueAnimator?>, prevCompressHRef: Ref.IntRef) {
    with(act) {
        var imeAnimator by imeAnimatorRef
        var prevCompressH by prevCompressHRef
        val existing = imeAnimator
        // A running restore is left alone so it isn't restarted from a half-way height.
        if (existing?.isRunning == true) return
        val lp = bodyWrap.layoutParams as LinearLayout.LayoutParams
        // A weight of 1 means bodyWrap is already in normal weight layout.
        if (lp.weight == 1f) return
        // Small gaps snap without animation, e.g. full 1500 px and current 1490 px with dp(8)
        // about 21 px restores at once.
        if (bodyWrapFullH - lp.height <= dp(8)) {
            lp.height = 0; lp.weight = 1f
            bodyWrap.layoutParams = lp
            prevCompressH = bodyWrapFullH
            MainActivityScrollKt.imeLiftToBottom(this)
            return
        }
        val from = lp.height
        imeAnimator?.cancel()
        ValueAnimator.ofInt(from, bodyWrapFullH).apply {
            duration = 60
            interpolator = DecelerateInterpolator()
            addUpdateListener { a ->
                val lp2 = bodyWrap.layoutParams as LinearLayout.LayoutParams
                val h = a.animatedValue as Int
                lp2.height = h; bodyWrap.layoutParams = lp2
                prevCompressH = h
            }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    val lp2 = bodyWrap.layoutParams as LinearLayout.LayoutParams
                    // Going back to height 0 with weight 1 lets LinearLayout share out the free
                    // space again, and prevCompressH returns to the full height.
                    lp2.height = 0; lp2.weight = 1f
                    bodyWrap.layoutParams = lp2
                    prevCompressH = bodyWrapFullH
                    // 仅当 animator 仍是本次动画时才清空引用
                    if (imeAnimator === animation) imeAnimator = null
                    MainActivityScrollKt.imeLiftToBottom(act)
                }
            })
            start()
            // The reference is stored after start() so the isRunning check at the top sees this
            // animator.
            imeAnimator = this
        }
    }
}

/**
 * The check that runs one frame after an IME animation ends: restores the layout when the keyboard
 * ended hidden, small while the input lacks focus, or crossed down through 240dp.
 */
fun applyEndImeState(
    act: MainActivity, lastProgressImeHRef: Ref.IntRef, animStartImeHRef: Ref.IntRef, floatingImeRef: Ref.BooleanRef,
    imeAnimatorRef: Ref.ObjectRef<ValueAnimator?>, prevCompressHRef: Ref.IntRef,
) {
    with(act) {
        val lastProgressImeH by lastProgressImeHRef
        val animStartImeH by animStartImeHRef
        var floatingIme by floatingImeRef
        if (imeShown && !inImeAnim) {
            val finalH = try { window.decorView.rootWindowInsets?.getInsets(android.view.WindowInsets.Type.ime())?.bottom ?: 0 } catch (e: Exception) { 0 }
            // This is true when the animation started above 240dp but its last frame
            // was at or below 240dp.
            val crossBigBoundary = lastProgressImeH <= dp(240) && animStartImeH > dp(240)
            val hidden = finalH <= dp(80)
            val dismissedWhileUnfocused = !input.isFocused && finalH <= dp(240)
            val scriptTransient = crossBigBoundary && finalH <= dp(240)
            // Any one case restores the layout, e.g. finalH at or below 80dp counts as
            // hidden, and so does a keyboard at or below 240dp while the input lacks
            // focus.
            if (hidden || dismissedWhileUnfocused || scriptTransient) {
                if (floatingIme) {
                    floatingIme = false
                    inputBar.translationY = 0f
                    if (attachPreviewWrap.visibility == View.VISIBLE) attachPreviewWrap.translationY = 0f
                }
                restoreBodyWrap(act, imeAnimatorRef, prevCompressHRef)
                imeShown = false
                if (input.isFocused) input.clearFocus()
            }
        }
    }
}

private operator fun Ref.IntRef.getValue(thisRef: Any?, p: KProperty<*>): Int = element
private operator fun Ref.IntRef.setValue(thisRef: Any?, p: KProperty<*>, v: Int) { element = v }
private operator fun Ref.BooleanRef.getValue(thisRef: Any?, p: KProperty<*>): Boolean = element
private operator fun Ref.BooleanRef.setValue(thisRef: Any?, p: KProperty<*>, v: Boolean) { element = v }
private operator fun <T> Ref.ObjectRef<T>.getValue(thisRef: Any?, p: KProperty<*>): T = element
private operator fun <T> Ref.ObjectRef<T>.setValue(thisRef: Any?, p: KProperty<*>, v: T) { element = v }
