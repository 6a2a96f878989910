/*
 * The guide's welcome step: app name and slogan, four feature points, the agreement line (a check
 * box and links to the privacy policy and the disclaimer) and a start button. The flags array is
 * the activity's agreeFlags: [0] agreed, [1] privacy read, [2] disclaimer read. The box can be
 * ticked only after both texts were read to the end in their dialogs; reading the second one ticks
 * it. Start moves to step 1 only when the box is ticked. Clicks go through GuideCheckClickListener
 * (0 box, 1 start) and AiBubbleActionClickListener case 9 (the links).
 */
package io.github.dalvatro.nyral

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

fun GuideActivity.buildStep0(c: LinearLayout, bottom: LinearLayout) {
    val act = this
    c.addView(TextView(act).apply {
        text = getString(R.string.guide_app_name)
        textSize = 28f
        setTypeface(Typeface.DEFAULT_BOLD)
        setTextColor(Ui.TEXT)
        setPadding(0, dp(24), 0, dp(4))
    })
    c.addView(TextView(act).apply {
        text = getString(R.string.guide_slogan)
        textSize = 14f
        setTextColor(Ui.SUB)
        setPadding(0, 0, 0, dp(16))
    })
    c.addView(featurePoint(R.drawable.ic_guide_chat, R.string.guide_f1_t, R.string.guide_point_chat_d))
    c.addView(featurePoint(R.drawable.ic_guide_tool, R.string.guide_f2_t, R.string.guide_f2_d))
    c.addView(featurePoint(R.drawable.ic_guide_folder, R.string.guide_f3_t, R.string.guide_point_file_d))
    c.addView(featurePoint(R.drawable.ic_guide_server, R.string.guide_f4_t, R.string.guide_f4_d))

    val flags = act.agreeFlags
    val box = checkBox(flags[0])
    val agreeRow = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(6), 0, dp(10))
        addView(box)
        addView(TextView(act).apply {
            text = getString(R.string.guide_agree_pre)
            textSize = 12f
            setTextColor(Ui.SUB)
            setPadding(dp(8), 0, 0, 0)
            isClickable = true
            setOnClickListener(GuideCheckClickListener(flags, act, 0))
        })
        addView(link(Agreements.PRIVACY) { markRead(act, 1, box) })
        addView(link(Agreements.DISCLAIMER) { markRead(act, 2, box) })
    }
    box.isClickable = true
    box.setOnClickListener(GuideCheckClickListener(flags, act, 0))
    bottom.addView(agreeRow)
    bottom.addView(Ui.primaryBtn(act, getString(R.string.guide_start)) {}.apply {
        setOnClickListener(GuideCheckClickListener(flags, act, 1))
    }, LinearLayout.LayoutParams(-1, dp(52)))
}

private fun GuideActivity.featurePoint(icon: Int, title: Int, desc: Int): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(dp(14), dp(12), dp(14), dp(12))
    background = Ui.rounded(Ui.SURFACE, 14, this@featurePoint)
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(8), 0, 0) }
    addView(ImageView(this@featurePoint).apply {
        setImageResource(icon)
        setColorFilter(Ui.PRIMARY)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }, LinearLayout.LayoutParams(dp(28), dp(28)))
    addView(LinearLayout(this@featurePoint).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(12), 0, 0, 0)
        addView(TextView(this@featurePoint).apply {
            text = getString(title); textSize = 15f; setTypeface(Typeface.DEFAULT_BOLD); setTextColor(Ui.TEXT)
        })
        addView(TextView(this@featurePoint).apply {
            text = getString(desc); textSize = 12f; setTextColor(Ui.SUB); setPadding(0, dp(2), 0, 0)
        })
    }, LinearLayout.LayoutParams(0, -2, 1f))
}

/**
 * An agreement title in the primary colour. It opens the read dialog until that agreement has
 * been read (flags [1] privacy, [2] disclaimer), then the plain one.
 */
private fun GuideActivity.link(kind: Int, onRead: () -> Unit): TextView = TextView(this).apply {
    val act = this@link
    text = "《" + Agreements.title(act, kind) + "》"
    textSize = 12f
    setTextColor(Ui.PRIMARY)
    isClickable = true
    setOnClickListener(AiBubbleActionClickListener({
        if (act.agreeFlags[kind + 1]) Agreements.show(act, kind) else showReadDialog(act, kind, onRead)
    }, 9))
}

/** Records agreement [index] as read; with both read, the box is ticked. */
private fun markRead(act: GuideActivity, index: Int, box: TextView) {
    act.agreeFlags[index] = true
    if (act.agreeFlags[1] && act.agreeFlags[2] && !act.agreeFlags[0]) {
        act.agreeFlags[0] = true
        act.styleCheckBox(box, true)
    }
}

/** An agreement link: runs its action (opening the read dialog). */
fun onLinkClick(action: Function0<*>, v: View) {
    action.invoke()
}

/**
 * The check box (or the text next to it): unticks freely; ticks only when both agreements were
 * read, otherwise says so.
 */
fun onAgreeClick(flags: BooleanArray, act: GuideActivity, v: View) {
    if (!flags[0] && !(flags[1] && flags[2])) {
        Toast.makeText(act, act.getString(R.string.guide_agree_unread), Toast.LENGTH_SHORT).show()
        return
    }
    flags[0] = !flags[0]
    val row = v.parent as? LinearLayout ?: return
    (row.getChildAt(0) as? TextView)?.let { act.styleCheckBox(it, flags[0]) }
}

/** Start: on to the provider step once the agreements are accepted. */
fun onFinishClick(flags: BooleanArray, act: GuideActivity, v: View) {
    if (!flags[0]) {
        Toast.makeText(act, act.getString(R.string.guide_agree_hint), Toast.LENGTH_SHORT).show()
        return
    }
    GuideStepsKt.showStep(act, 1)
}
