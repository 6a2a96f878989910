/*
 * The two root-only switch rows of the settings screen. System animations: on sets the three
 * global animation scales to 1, off to 0, through su on a worker thread; the result comes back on
 * the UI thread (SettingsRowRunnable kind 0 → invokeAnimLambda), which reverts the switch and says
 * why when it failed. Slow-motion ball: turning it on first probes root on a worker thread
 * (ActionRunnable kind 3 → invokeSlowBallLambda); the answer comes back through
 * SettingsRowRunnable kind 1 → invokeSlowBallResult, which shows the ball (SlowBall) or reverts
 * the switch. Turning it off closes the ball at once.
 */
package io.github.dalvatro.nyral

import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

private fun animScale(act: SettingsActivity): Float = try {
    Settings.Global.getFloat(act.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
} catch (_: Exception) { 1f }

/** A settings row with a switch at its end; tapping the row flips the switch. */
internal fun switchRow(act: SettingsActivity, icon: Int, title: String, sw: SwitchView): View =
    settingsRow(act, icon, title, null).apply {
        addView(sw, LinearLayout.LayoutParams(Ui.dp(act, 44), Ui.dp(act, 26)).apply { marginStart = Ui.dp(act, 12) })
        setOnClickListener(CallbackClickListener(sw, 5))
    }

private fun suSetAnimScale(scale: Float): Boolean = try {
    val p = ProcessBuilder("su", "-c",
        "settings put global window_animation_scale $scale; " +
            "settings put global transition_animation_scale $scale; " +
            "settings put global animator_duration_scale $scale")
        .redirectErrorStream(true).start()
    p.inputStream.readBytes()
    p.waitFor() == 0
} catch (_: Exception) { false }

internal fun buildAnimScaleRow(act: SettingsActivity): View {
    val sw = Ui.switch(act)
    sw.isChecked = animScale(act) > 0f
    sw.setOnCheckedChangeListener { on ->
        Thread({
            val ok = RootCheck.check() && suSetAnimScale(if (on) 1f else 0f)
            act.runOnUiThread(SettingsRowRunnable(act, ok, sw, act))
        }, "nyral-anim-scale").start()
    }
    act.refreshers.add { sw.isChecked = animScale(act) > 0f }
    return switchRow(act, R.drawable.lucide_gauge, act.getString(R.string.settings_anim_scale), sw)
}

/** UI thread: the animation scale was set (ok) or not; the switch follows what the system reports. */
fun invokeAnimLambda(act: SettingsActivity, ok: Boolean, sw: SwitchView, host: SettingsActivity) {
    TypewriterCenter.initFromSystem(act)
    if (!ok) {
        val res = if (RootCheck.cachedRooted() == false) R.string.settings_anim_scale_noroot else R.string.settings_anim_scale_fail
        Toast.makeText(host, host.getString(res), Toast.LENGTH_SHORT).show()
    }
    sw.isChecked = animScale(act) > 0f
}

internal fun buildSlowBallRow(act: SettingsActivity): View {
    val sw = Ui.switch(act)
    sw.isChecked = SlowBall.isEnabled(act)
    sw.setOnCheckedChangeListener { on ->
        if (on) Thread(ActionRunnable(act, act, sw, 3), "nyral-slowball-root").start()
        else SlowBall.setEnabled(act, false)
    }
    act.refreshers.add { sw.isChecked = SlowBall.isEnabled(act) }
    return switchRow(act, R.drawable.lucide_eye, act.getString(R.string.settings_slow_ball), sw)
}

/** Worker thread (ActionRunnable kind 3): probes root, then hands the answer to the UI thread. */
fun invokeSlowBallLambda(act: SettingsActivity, host: SettingsActivity, sw: SwitchView) {
    val rooted = RootCheck.check()
    host.runOnUiThread(SettingsRowRunnable(rooted, act, host, sw, 1))
}

/**
 * UI thread: with root the ball is switched on; it needs the overlay permission, whose settings
 * page is opened when it is missing. Otherwise the switch goes back off.
 */
fun invokeSlowBallResult(act: SettingsActivity, rooted: Boolean, sw: SwitchView, host: SettingsActivity) {
    if (!rooted) {
        Toast.makeText(host, host.getString(R.string.settings_slow_ball_noroot), Toast.LENGTH_SHORT).show()
        sw.isChecked = false
        return
    }
    if (!Settings.canDrawOverlays(act)) {
        Toast.makeText(host, host.getString(R.string.settings_slow_ball_fail), Toast.LENGTH_SHORT).show()
        sw.isChecked = false
        PermActions.INSTANCE.openOverlay(act)
        return
    }
    SlowBall.setEnabled(act, true)
}
