/*
 * Keeps bottom sheets that float over the chat (such as the security sheet) above the soft
 * keyboard. register adds a view and lifts it to the current keyboard height at once; applyAll
 * is fed every IME inset change and lifts all registered views by the keyboard height above the
 * navigation bar (through the bottom margin when the view has one, else translation).
 * isInsideVisibleContent tells the chat's tap-outside handler whether a screen point falls on a
 * shown floating view, so tapping a sheet's field does not close the keyboard.
 */
package io.github.dalvatro.nyral

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object FloatingIme {
    private val views = ArrayList<WeakReference<View>>()
    private var lift = 0
    // The margin each view had before any lift; weak, so dropped sheets are not kept.
    private val baseMargins = WeakHashMap<View, Int>()

    @JvmStatic
    fun register(v: View) {
        synchronized(views) {
            views.removeAll { it.get() == null || it.get() === v }
            views.add(WeakReference(v))
        }
        applyTo(v, lift)
    }

    @JvmStatic
    fun unregister(v: View) {
        synchronized(views) { views.removeAll { it.get() == null || it.get() === v } }
        applyTo(v, 0)
        baseMargins.remove(v)
    }

    /** imeH is the IME inset, navBottom the system bar inset it already covers. */
    @JvmStatic
    fun applyAll(imeH: Int, navBottom: Int) {
        lift = maxOf(imeH - navBottom, 0)
        for (v in live()) applyTo(v, lift)
    }

    @JvmStatic
    fun isInsideVisibleContent(x: Int, y: Int): Boolean {
        val r = Rect()
        val loc = IntArray(2)
        for (v in live()) {
            if (!v.isShown) continue
            v.getLocationOnScreen(loc)
            r.set(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
            if (r.contains(x, y)) return true
        }
        return false
    }

    private fun live(): List<View> = synchronized(views) {
        views.removeAll { it.get() == null }
        views.mapNotNull { it.get() }
    }

    private fun applyTo(v: View, px: Int) {
        val lp = v.layoutParams as? ViewGroup.MarginLayoutParams
        if (lp != null) {
            val base = baseMargins.getOrPut(v) { lp.bottomMargin }
            if (lp.bottomMargin != base + px) { lp.bottomMargin = base + px; v.layoutParams = lp }
        } else {
            v.translationY = -px.toFloat()
        }
    }
}
