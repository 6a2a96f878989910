/*
 * Drives the drawer from a single progress value, drawerP, which is 0 when closed and 1 when open
 * and is shared by finger dragging and the spring animation. animateDrawerTo integrates a
 * critically damped spring on each Choreographer frame, then writes drawerP and calls
 * renderDrawer. renderDrawer turns the clamped progress into translation, scale, dim alpha, bar
 * colors and content parallax for the main view, background layer, mask and an open browser page.
 * Only one animation runs at a time, because each start cancels the callback held in drawerFrame.
 * When the spring settles, settleDrawer either plays a haptic tick or hides the panel and mask.
 */
package io.github.dalvatro.nyral

import android.graphics.Color
import android.view.Choreographer
import android.view.HapticFeedbackConstants
import android.view.View
import kotlin.math.abs

// 抽屉开合: 单一进度状态 drawerP, 跟手拖动与弹簧动画共用.

// 抽屉内容跟随进度平移的视差率 (× 抽屉宽度)
private const val PARALLAX = 0.14f
// 主视图缩放: 完全打开时横向缩小到 (1 − SHRINK);
// 纵向位移补回一半缩量 (SHRINK_Y / 2), 上下各内缩一半, 顶部再多留 TOP_DP
private const val SHRINK = 0.04f
private const val SHRINK_Y = 0.04f
// 完全打开时主视图顶部额外下移的量 (dp)
private const val TOP_DP = 16
// 完全打开时的圆角半径 (dp)
private const val RADIUS_DP = 22
// 遮罩最大不透明度
private const val DIM_ALPHA = 0.28f
// spring 参数: 临界阻尼弹簧
private const val OMEGA = 18f      // 固有角频率 (1/s)
private const val SETTLE_P = 0.002f // drawerP 残差 → 判稳停止
private const val SETTLE_V = 0.05f  // 位置速度 (1/s) → 判稳停止
private const val MAX_V = 12f       // 起始速度上限: 12 抽屉宽度/s
private const val MAX_DT = 0.032f   // dt 上限: 掉帧时积分不爆
private const val SUBSTEPS = 4      // 半隐式 Euler 子步: 大 dt 下保持稳定
/**
 * The single pending frame callback. It is non-null only while a spring is running, and
 * cancelDrawerAnim relies on that.
 */
private var drawerFrame: Choreographer.FrameCallback? = null

/**
 * 把抽屉弹簧动画到打开/关闭. startVelocity 为水平速度 (px/s), 默认 0.
 */
fun MainActivity.animateDrawerTo(open: Boolean, startVelocity: Float = 0f) {
    cancelDrawerAnim()
    // drawerOpen is set to the target at once, so it shows where the drawer is heading, not where
    // it is now.
    drawerOpen = open
    val target = if (open) 1f else 0f
    // The panel and mask are shown even when closing, since they must stay visible until the
    // spring settles and settleDrawer hides them.
    prepareDrawerOpen()
    var p = drawerP
    // Pixel velocity becomes progress per second. With a width of 300 px, a 420 px/s fling gives
    // 1.4, and anything above 12 widths per second is clamped.
    var v = (startVelocity / DRAWER_WIDTH).coerceIn(-MAX_V, MAX_V)
    var lastNs = 0L
    val frame = object : Choreographer.FrameCallback {
        override fun doFrame(nowNs: Long) {
            // The first frame has no earlier timestamp, so its dt is zero and it only renders the
            // start position.
            if (lastNs == 0L) lastNs = nowNs
            val dt = ((nowNs - lastNs) / 1_000_000_000f).coerceIn(0f, MAX_DT)
            lastNs = nowNs
            // Each frame's dt, capped at 32 ms, is split into four steps of semi-implicit Euler;
            // velocity is updated before position to keep the steps stable.
            val h = dt / SUBSTEPS
            repeat(SUBSTEPS) {
                // A damping of 2·OMEGA is exactly critical for a stiffness of OMEGA², so the exact
                // motion reaches the target without oscillating.
                val a = -OMEGA * OMEGA * (p - target) - 2f * OMEGA * v // 临界阻尼
                v += a * h
                p += v * h
            }
            drawerP = p
            renderDrawer()
            // Both the residual and the velocity must be small; stopping on position alone could
            // freeze a drawer that is still moving through the target.
            if (abs(p - target) < SETTLE_P && abs(v) < SETTLE_V) {
                drawerP = target       // 锁定精确终值
                renderDrawer()
                drawerFrame = null
                settleDrawer(open)
            } else {
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
    }
    drawerFrame = frame
    Choreographer.getInstance().postFrameCallback(frame)
}

/** 停掉进行中的开合动画 */
fun MainActivity.cancelDrawerAnim() {
    drawerFrame?.let { Choreographer.getInstance().removeFrameCallback(it) }
    drawerFrame = null
}

/** 圆角半径随开合进度插值 */
fun MainActivity.drawerRadiusPx(): Float =
    dp(RADIUS_DP) * drawerP.coerceIn(0f, 1f)

/** 显示抽屉面板和遮罩, 并按当前进度渲染 */
fun MainActivity.prepareDrawerOpen() {
    drawerPanel.visibility = View.VISIBLE
    drawerMask.visibility = View.VISIBLE
    renderDrawer()
}

fun MainActivity.renderDrawer() {
    val t = drawerP.coerceIn(0f, 1f)
    val width = DRAWER_WIDTH
    val shift = t * width
    val top = dp(TOP_DP) * t
    val scaleX = 1f - t * SHRINK
    // Subtracting the top inset as a fraction of height takes the TOP_DP gap out of the view's
    // height instead of pushing its bottom down. Example: at t 1 with height 2000, if dp(16) is
    // 48, then scaleX is 0.96 and scaleY is 0.96 − 0.024 = 0.936.
    val scaleY = scaleX - top / main.height
    // Continuing the example, shiftY is 40 + 48 = 88, so the scaled view spans 88 to 1960 and
    // leaves 40 px below.
    val shiftY = main.height * SHRINK_Y * t / 2f + top

    // 系统栏: 抽屉露出时透明, 关闭时用 SURFACE
    @Suppress("DEPRECATION")
    val barColor = if (t > 0f) Color.TRANSPARENT else Ui.SURFACE
    // Each color is written only when it changes, so frames with no change skip the window update.
    if (window.statusBarColor != barColor) window.statusBarColor = barColor
    if (window.navigationBarColor != barColor) window.navigationBarColor = barColor
    // 抽屉露出时关掉导航栏对比度遮罩, 让透明导航栏保持透明
    @Suppress("DEPRECATION")
    window.isNavigationBarContrastEnforced = t == 0f

    // 主视图: 缩放并右移
    main.pivotX = 0f
    main.pivotY = 0f
    bgLayer.pivotX = 0f
    bgLayer.pivotY = 0f
    drawerMask.pivotX = 0f
    drawerMask.pivotY = 0f
    // With pivots at the top-left corner, translation and scale compose so that the left edge sits
    // exactly at shift, which is the drawer width at full open.
    main.translationX = shift
    main.translationY = shiftY
    main.scaleX = scaleX
    main.scaleY = scaleY
    main.invalidateOutline()
    // 背景层跟主体同步位移缩放
    bgLayer.translationX = shift
    bgLayer.translationY = shiftY
    bgLayer.scaleX = scaleX
    bgLayer.scaleY = scaleY
    bgLayer.invalidateOutline()
    // A browser page that is running its own slide is left alone, so this does not fight that
    // slide's translation.
    if (browserPageIsInit() && browserPage.open && !browserPage.slideAnimating) {
        browserPage.root.pivotX = 0f
        browserPage.root.pivotY = 0f
        browserPage.root.translationX = shift
        browserPage.root.translationY = shiftY
        browserPage.root.scaleX = scaleX
        browserPage.root.scaleY = scaleY
    }
    // 抽屉内容随进度轻微滑入、淡入、放大
    drawerBody?.let {
        // Drawer content starts 14% of the width to the left, 45% opaque and 3.5% smaller, and
        // reaches its rest position, full opacity and full size at t 1.
        it.translationX = -width * PARALLAX * (1f - t)
        it.alpha = 0.45f + 0.55f * t
        val sessScale = 1f - 0.035f * (1f - t) // 最大缩 3.5%, 完全打开时恰好满尺寸
        it.scaleX = sessScale
        it.scaleY = sessScale
    }
    // 遮罩跟主体同步位移缩放
    drawerMask.translationX = shift
    drawerMask.translationY = shiftY
    drawerMask.scaleX = scaleX
    drawerMask.scaleY = scaleY

    // The mask dims to at most 28% at full open, and because it shares the main view's transform
    // it stays aligned over the shrunken main view.
    drawerMask.alpha = t * DIM_ALPHA
    drawerMask.invalidateOutline()
}

private fun MainActivity.settleDrawer(open: Boolean) {
    if (open) {
        root.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    } else {
        // The panel and mask are hidden only after a close settles; an open settle leaves them
        // visible.
        drawerPanel.visibility = View.GONE
        drawerMask.visibility = View.GONE
    }
}
