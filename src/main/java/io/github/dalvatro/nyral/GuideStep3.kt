/*
 * The guide's permission step: an intro, the summary line and progress bar, and the grouped
 * permission list that GuidePermsKt.refreshPerms fills into the activity's listBox. The root
 * entry needs to know whether the device is rooted and root was granted: runRootCheck probes that
 * on a worker thread (TargetRunnable 4) and applyRootState (ContextFlagRunnable 0) stores the
 * answer and rebuilds the list. "Enter" (GuideStepClickListener 3) ends the guide.
 */
package io.github.dalvatro.nyral

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

fun GuideActivity.buildStep3(c: LinearLayout, bottom: LinearLayout) {
    val act = this
    stepHeading(c, getString(R.string.guide_perm_intro), null)

    val summary = TextView(act).apply {
        textSize = 13f
        setTextColor(Ui.SUB)
        setPadding(0, dp(8), 0, dp(6))
    }
    act.permSummary = summary
    c.addView(summary)
    val bar = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        background = Ui.rounded(Ui.INPUT_BG, 3, act)
    }
    act.permProgressBar = bar
    c.addView(bar, LinearLayout.LayoutParams(-1, dp(6)))

    val list = Ui.card(act, 14).apply { setPadding(dp(4), dp(4), dp(4), dp(4)) }
    act.listBox = list
    c.addView(list, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
    GuidePermsKt.refreshPerms(act)

    // The probe may wait for a root manager's prompt, so it runs once, off the UI thread.
    val known = RootCheck.cachedRooted()
    if (known == null) Thread(TargetRunnable(4, act)).start()
    else if (act.rootGranted == 0 && known) applyRootState(act, true, true)

    buttonRow(bottom,
        Ui.lightBtn(act, getString(R.string.guide_back)) { GuideStepsKt.showStep(act, 2) },
        Ui.primaryBtn(act, getString(R.string.guide_perm_enter)) {}.apply {
            setOnClickListener(GuideStepClickListener(act, 3))
        })
}

/**
 * Worker thread: asks `su` for root (RootCheck caches the answer). A refused or failed `su` on a
 * device that has an su binary counts as rooted but not granted.
 */
fun runRootCheck(act: GuideActivity) {
    val granted = RootCheck.check()
    val rooted = granted || listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su")
        .any { File(it).exists() }
    act.runOnUiThread(ContextFlagRunnable(act, rooted, granted, 0))
}

/** Stores the root probe's answer (1 granted, -1 refused) and rebuilds the list. */
fun applyRootState(act: GuideActivity, rooted: Boolean, granted: Boolean) {
    act.deviceRooted = rooted
    act.rootGranted = if (granted) 1 else if (rooted) -1 else 0
    if (act.step == 3) GuidePermsKt.refreshPerms(act)
}

/** Enter the app. */
fun onEnterClick(act: GuideActivity, v: View) {
    act.finishGuide()
}
