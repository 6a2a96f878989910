/*
 * Decides at touch-down whether a gesture may open the drawer from the left edge or close a drawer
 * that is already open, then tests each move for direction, touch slop and horizontal dominance
 * before taking the gesture over. Once it has taken over, each move maps total finger travel to
 * drawer progress, measured from the progress at touch-down, with rubber-band resistance past
 * either end. On release, fling velocity or the halfway point picks the target. The host must send
 * events to onIntercept first, and to onTouch once onIntercept returns true. Mode, dragging and
 * the velocity tracker carry across calls until reset.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import kotlin.math.abs

/**
 * 系统级边缘拖拽.
 *
 * 三个规则:
 * 1. 会开抽屉 (左缘) 或会关闭已开抽屉 (任意位置) 才处理.
 * 2. 同一 pointer gesture 从 Down 到 Up/Cancel 不切换模式.
 * 3. 超过 touchSlop 且水平占优 (|dx| > |dy| * 0.7) 立即锁定 horizontal, 不等"纯横向".
 */
class DrawerDragController(private val act: MainActivity) {
    private companion object {
        private const val MODE_NONE = 0
        private const val MODE_OPEN = 1
        private const val MODE_CLOSE = 2
        private const val EDGE_DP = 48
        private const val SLOPE = 0.7f   // 水平位移须超过垂直位移的这个倍数
        private const val FLING_VX = 420f // 快速轻扫的速度门槛 (px/s)
        private const val OVER_MAX = 0.18f // 跟手越界的橡皮筋上限
    }

    private val slop = ViewConfiguration.get(act).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    /**
     * Chosen once in onDown and kept for the whole gesture; MODE_NONE makes onIntercept ignore
     * every later move.
     */
    private var mode = MODE_NONE
    private var dragging = false
    /**
     * Progress and open state captured at touch-down, so moves are relative to where the drawer
     * was, and a cancel can restore the original state.
     */
    private var startP = 0f
    private var startOpen = false
    private var tracker: VelocityTracker? = null

    val isDragging get() = dragging
    private val w get() = act.DRAWER_WIDTH

    /** true = 本次 gesture 归抽屉拖拽, 消费事件. */
    fun onIntercept(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { onDown(ev) }
            MotionEvent.ACTION_MOVE -> {
                // Only a gesture that has a mode and is not yet locked is tested; after locking,
                // this branch is skipped and the host should deliver moves to onTouch.
                if (mode != MODE_NONE && !dragging) {
                    if (tryLock(ev)) return true   // 接管; 后续 MOVE/UP 走 onTouch
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> { reset() }
        }
        return false
    }

    /** 接管后的 MOVE / UP / CANCEL. true = 已处理. */
    fun onTouch(ev: MotionEvent): Boolean {
        if (!dragging) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(ev)
                // Total travel since touch-down rather than the per-move delta, so progress is
                // always startP plus dx divided by the width and does not drift.
                val dx = ev.rawX - downX
                dragTo(dx)
                return true
            }
            MotionEvent.ACTION_UP -> {
                tracker?.addMovement(ev)
                // Units of 1000 give pixels per second, the same unit as FLING_VX.
                tracker?.computeCurrentVelocity(1000)
                val vx = tracker?.xVelocity ?: 0f
                release(vx)
                reset()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // 取消: 回到拖拽开始时的开合状态
                act.animateDrawerTo(startOpen)
                reset()
                return true
            }
        }
        return true
    }

    private fun onDown(ev: MotionEvent) {
        tracker?.recycle()
        tracker = VelocityTracker.obtain()
        tracker!!.addMovement(ev)
        downX = ev.rawX
        downY = ev.rawY
        startP = act.drawerP
        startOpen = act.drawerOpen
        dragging = false
        mode = when {
            // A visible token mask or an open browser page disables drawer gestures. An open
            // drawer can be closed from any x. Otherwise only a touch-down within 48 dp of the
            // left edge can open it.
            act.tokenMask.visibility == View.VISIBLE -> MODE_NONE
            act.browserPage.open -> MODE_NONE
            act.drawerOpen -> MODE_CLOSE
            downX <= act.dp(EDGE_DP) -> MODE_OPEN
            else -> MODE_NONE
        }
    }

    private fun tryLock(ev: MotionEvent): Boolean {
        val dx = ev.rawX - downX
        val dy = ev.rawY - downY
        // Opening needs rightward travel and closing needs leftward travel; the wrong direction
        // stays unlocked and can still lock later if the finger turns.
        val correctDir = (if (mode == MODE_OPEN) dx > 0f else dx < 0f)
        if (!correctDir) return false
        if (abs(dx) <= slop) return false                 // 未过触摸阈值
        // Example: dx 30 px and dy 40 px gives 30 <= 28, which is false, so the gesture locks;
        // with dy 50 it gives 30 <= 35, which counts as vertical.
        if (abs(dx) <= abs(dy) * SLOPE) return false      // 垂直占优
        dragging = true
        // Stopping a running spring first keeps it from overwriting drawerP while the finger
        // drives it.
        act.cancelDrawerAnim()
        if (mode == MODE_OPEN) {
            (act.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(act.window.decorView.windowToken, 0)
            act.refreshSessionList()
            act.prepareDrawerOpen()
        }
        // Applies the travel already made, so the drawer jumps to the finger instead of lagging
        // behind it by the slop.
        dragTo(dx)
        tracker?.addMovement(ev)
        return true
    }

    private fun dragTo(dx: Float) {
        act.drawerP = rubber(startP + dx / w)
        act.renderDrawer()
    }

    private fun release(vx: Float) {
        val target = when {
            // A fling faster than 420 px/s decides the direction whatever the position; slower
            // releases snap to whichever side of 0.5 the drawer is on.
            vx > FLING_VX -> true
            vx < -FLING_VX -> false
            else -> act.drawerP > 0.5f
        }
        act.animateDrawerTo(target, vx)
    }

    private fun rubber(p: Float): Float = when {
        // An overshoot x maps to x·0.18/(x+0.18), which approaches 0.18 but never reaches it; an
        // overshoot of 0.18 gives 0.09 past the end.
        p < 0f -> -(-p * OVER_MAX / (-p + OVER_MAX))
        p > 1f -> 1f + (p - 1f) * OVER_MAX / ((p - 1f) + OVER_MAX)
        else -> p
    }

    fun reset() {
        mode = MODE_NONE
        dragging = false
        tracker?.recycle()
        tracker = null
    }
}
