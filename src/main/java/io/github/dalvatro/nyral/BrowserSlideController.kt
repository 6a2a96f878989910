/*
 * Finger gestures for the browser page, fed by the main root before DrawerDragController. At
 * touch-down it picks one mode and keeps it for the gesture: pull the closed page in from the
 * right edge, push the open page out from its left edge, or drag the hamburger panel in from the
 * right edge of the open page (or back out anywhere while it is open). Locking, rubber-free
 * tracking and the fling-or-halfway release follow the drawer's rules. The host sends events to
 * onIntercept first and to onTouch once onIntercept has returned true.
 */
package io.github.dalvatro.nyral

import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

class BrowserSlideController(private val act: MainActivity) {
    private companion object {
        private const val MODE_NONE = 0
        private const val MODE_OPEN = 1
        private const val MODE_CLOSE = 2
        private const val MODE_BURGER = 3
        private const val EDGE_DP = 32        // 聊天页右缘 (气泡行让出的 32dp)
        private const val CLOSE_EDGE_DP = 48  // 浏览页左缘
        private const val BURGER_EDGE_DP = 72 // 浏览页右缘 (已排除系统返回手势)
        private const val SLOPE = 0.7f
        private const val FLING_VX = 420f
    }

    private val slop = ViewConfiguration.get(act).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var mode = MODE_NONE
    private var dragging = false
    /** Hamburger progress at touch-down: 0 closed, 1 open. */
    private var startP = 0f
    private var tracker: VelocityTracker? = null

    val isDragging get() = dragging
    private val page get() = act.browserPage

    fun onIntercept(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> onDown(ev)
            MotionEvent.ACTION_MOVE -> if (mode != MODE_NONE && !dragging && tryLock(ev)) return true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> reset()
        }
        return false
    }

    fun onTouch(ev: MotionEvent): Boolean {
        if (!dragging) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(ev)
                dragTo(ev.rawX - downX)
            }
            MotionEvent.ACTION_UP -> {
                tracker?.addMovement(ev)
                tracker?.computeCurrentVelocity(1000)
                release(tracker?.xVelocity ?: 0f)
                reset()
            }
            MotionEvent.ACTION_CANCEL -> {
                // 取消: 回到手势开始时的状态
                when (mode) {
                    MODE_OPEN -> page.endDrag(false)
                    MODE_CLOSE -> page.endDrag(true)
                    MODE_BURGER -> settleBurger(startP > 0.5f)
                }
                reset()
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
        dragging = false
        val w = act.root.width
        val p = page
        startP = if (p.hamburgerOpen) 1f else 0f
        mode = when {
            // The token panel, the drawer and a running slide keep the browser gestures out.
            act.tokenMask.visibility == View.VISIBLE || act.drawerOpen || p.slideAnimating -> MODE_NONE
            p.hamburgerOpen -> MODE_BURGER
            p.open && downX >= w - act.dp(BURGER_EDGE_DP) -> MODE_BURGER
            p.open && downX <= act.dp(CLOSE_EDGE_DP) -> MODE_CLOSE
            !p.open && downX >= w - act.dp(EDGE_DP) -> MODE_OPEN
            else -> MODE_NONE
        }
    }

    private fun tryLock(ev: MotionEvent): Boolean {
        val dx = ev.rawX - downX
        val dy = ev.rawY - downY
        // Pulling in goes left; pushing out goes right.
        val correctDir = when (mode) {
            MODE_OPEN -> dx < 0f
            MODE_CLOSE -> dx > 0f
            else -> if (startP > 0.5f) dx > 0f else dx < 0f
        }
        if (!correctDir) return false
        if (abs(dx) <= slop) return false
        if (abs(dx) <= abs(dy) * SLOPE) return false
        dragging = true
        when (mode) {
            MODE_OPEN -> page.beginDrag(true)
            MODE_CLOSE -> page.beginDrag(false)
            else -> {
                act.hamburgerDragBase()
                page.beginHamburgerDrag()
            }
        }
        dragTo(dx)
        tracker?.addMovement(ev)
        return true
    }

    private fun dragTo(dx: Float) {
        if (mode == MODE_BURGER) page.setHamburgerProgress(startP - dx / getBurgerHideX(page))
        else page.dragSlideTo(dx)
    }

    private fun release(vx: Float) {
        val root = page.root
        val half = root.width / 2f
        when (mode) {
            MODE_OPEN -> page.endDrag(vx < -FLING_VX || (vx <= FLING_VX && root.translationX < half))
            MODE_CLOSE -> page.endDrag(!(vx > FLING_VX || (vx >= -FLING_VX && root.translationX > half)))
            MODE_BURGER -> {
                val p = 1f - page.hamburgerPanel.translationX / getBurgerHideX(page)
                settleBurger(vx < -FLING_VX || (vx <= FLING_VX && p > 0.5f))
            }
        }
    }

    private fun settleBurger(open: Boolean) {
        if (open) page.expandHamburger(true) else page.collapseHamburger()
        act.hamburgerDragEnd()
    }

    fun reset() {
        mode = MODE_NONE
        dragging = false
        tracker?.recycle()
        tracker = null
    }
}
