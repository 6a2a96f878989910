/*
 * Adds touch, entrance and system-bar effects as extensions on Ui. press and fadeScaleShow run
 * ViewPropertyAnimator scale and alpha animations. statusBar paints both bars with Ui.SURFACE and
 * chooses icon contrast from its brightness.
 */
@file:JvmName("UiAnimKt")

package io.github.dalvatro.nyral

import android.app.Activity
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

/** Tactile press shrink; springs back with an overshoot on release. */
fun Ui.press(v: View) = v.setOnTouchListener(ActionTouchListener(3, v))

fun pressTouch(v: View, touched: View, event: MotionEvent): Boolean {
    when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            // Cancelling first lets rapid taps restart from the current scale.
            v.animate().cancel()
            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(120).start()
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
            v.animate().cancel()
            v.animate().scaleX(1f).scaleY(1f).setDuration(200)
                .setInterpolator(OvershootInterpolator(2.2f)).start()
        }
    }
    // Returning false leaves the event unconsumed, so click handling on v still runs.
    return false
}

/** Fade + scale-in for dialogs, popups, and overlays. */
fun Ui.fadeScaleShow(v: View, from: Float = 0.92f, duration: Long = 250L) {
    // Posted so width and height are measured before the pivot is centred.
    v.post {
        v.pivotX = v.width / 2f
        v.pivotY = v.height / 2f
        v.scaleX = from
        v.scaleY = from
        v.alpha = 0f
        v.animate().scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(duration)
            .setInterpolator(DecelerateInterpolator(2.2f))
            .start()
    }
}

fun Ui.statusBar(a: Activity) {
    a.window.statusBarColor = Ui.SURFACE
    a.window.navigationBarColor = Ui.SURFACE
    // Averages the RGB channels: white gives 255 and requests dark icons.
    val light = (Color.red(Ui.SURFACE) + Color.green(Ui.SURFACE) + Color.blue(Ui.SURFACE)) / 3 >= 128
    var flags = 0
    if (light) {
        flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }
    // Assigns rather than ORs, so other visibility flags are cleared.
    a.window.decorView.systemUiVisibility = flags
}
