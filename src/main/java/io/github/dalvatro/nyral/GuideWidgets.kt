/*
 * Small views that the guide steps share: dp for the guide activity, step headings, the
 * two-button bottom row, the agree check box, and the chat/agent mode cards. A mode card click
 * goes through AiBubbleActionClickListener (case 10, onModeCardClick), which runs the card's
 * action: store the mode in ModeConfig and restyle both cards.
 */
package io.github.dalvatro.nyral

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

fun GuideActivity.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

/** Mode card click: runs the card's action. */
fun onModeCardClick(action: Function0<*>, v: View) {
    action.invoke()
}

/** A step's big title and its grey subtitle. */
internal fun GuideActivity.stepHeading(c: LinearLayout, title: String, sub: String?) {
    c.addView(TextView(this).apply {
        text = title
        textSize = 24f
        setTypeface(Typeface.DEFAULT_BOLD)
        setTextColor(Ui.TEXT)
        setPadding(0, dp(12), 0, dp(4))
    })
    if (sub != null) c.addView(TextView(this).apply {
        text = sub
        textSize = 13f
        setTextColor(Ui.SUB)
        setPadding(0, dp(6), 0, dp(6))
    })
}

/** Bottom row of a light (left) and a primary (right) button, each half the width. */
internal fun GuideActivity.buttonRow(bottom: LinearLayout, left: TextView, right: TextView) {
    bottom.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        left.textSize = 15f
        addView(left, LinearLayout.LayoutParams(0, dp(52), 1f))
        addView(Space(this@buttonRow), LinearLayout.LayoutParams(dp(10), 1))
        addView(right, LinearLayout.LayoutParams(0, dp(52), 1f))
    })
}

/** A rounded square that shows a tick when [on]. */
internal fun GuideActivity.styleCheckBox(box: TextView, on: Boolean) {
    box.text = if (on) "✓" else ""
    box.setTextColor(if (on) android.graphics.Color.WHITE else Ui.SUB)
    box.background = GradientDrawable().apply {
        cornerRadius = dp(5).toFloat()
        if (on) setColor(Ui.PRIMARY) else { setColor(0); setStroke(dp(1), Ui.SUB) }
    }
}

internal fun GuideActivity.checkBox(on: Boolean): TextView = TextView(this).apply {
    gravity = Gravity.CENTER
    textSize = 12f
    setTypeface(Typeface.DEFAULT_BOLD)
    layoutParams = LinearLayout.LayoutParams(dp(20), dp(20))
    styleCheckBox(this, on)
}

/**
 * Two cards, chat mode and agent mode, with the one stored in ModeConfig outlined; [box] is emptied
 * and refilled, so a click simply builds the cards again.
 */
internal fun GuideActivity.fillModeCards(box: LinearLayout) {
    box.removeAllViews()
    val chat = ModeConfig.chatMode()
    box.addView(modeCard(getString(R.string.guide_mode_agent_t), getString(R.string.guide_mode_agent_d), !chat) {
        ModeConfig.setChatMode(false); fillModeCards(box)
    })
    box.addView(modeCard(getString(R.string.guide_mode_chat_t), getString(R.string.guide_mode_chat_d), chat) {
        ModeConfig.setChatMode(true); fillModeCards(box)
    })
    box.addView(TextView(this).apply {
        text = getString(R.string.guide_mode_pick_tip)
        textSize = 11f
        setTextColor(Ui.SUB)
        setPadding(dp(2), dp(6), 0, 0)
    })
}

private fun GuideActivity.modeCard(title: String, desc: String, on: Boolean, pick: () -> Unit): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        background = GradientDrawable().apply {
            setColor(Ui.SURFACE); cornerRadius = dp(14).toFloat()
            setStroke(dp(if (on) 2 else 1), if (on) Ui.PRIMARY else Ui.STROKE)
        }
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(8), 0, 0) }
        addView(TextView(this@modeCard).apply {
            text = title; textSize = 15f; setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(if (on) Ui.PRIMARY else Ui.TEXT)
        })
        addView(TextView(this@modeCard).apply {
            text = desc; textSize = 12f; setTextColor(Ui.SUB); setPadding(0, dp(3), 0, 0)
        })
        isClickable = true
        Ui.press(this)
        setOnClickListener(AiBubbleActionClickListener(pick, 10))
    }
