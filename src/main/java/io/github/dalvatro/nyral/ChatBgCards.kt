/*
 * The bar and bubble cards of the chat background page: chips for the bar look (opaque, blurred
 * picture, see-through) with an opacity slider for the see-through look, and the bubble
 * transparency slider. slider is the labelled 0..100 SeekBar that the page's cards share.
 */
@file:JvmName("ChatBgCardsKt")
package io.github.dalvatro.nyral

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * Builds the bar-look group: a label, then a card holding the chip row and the opacity slider. It
 * assigns effectBox and barAlphaBox on the activity, so refreshBarModeChips and any other reader
 * of those fields depends on this having run first.
 */
internal fun ChatBackgroundActivity.buildEffectCard(content: LinearLayout) {
    content.addView(Ui.groupLabel(this, getString(R.string.cb_group_effect)))
    val card = Ui.card(this).apply { setPadding(dp(12), dp(12), dp(12), dp(12)) }
    val labels = arrayOf(getString(R.string.cb_bar_none), getString(R.string.cb_bar_blur), getString(R.string.cb_bar_alpha))
    effectBox = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    // Each chip's tag is its index in labels, and refreshBarModeChips maps that tag through
    // BAR_MODES, so labels must stay in the same order as BAR_MODES. Width 0 with weight 1 makes
    // the three chips share the row equally, and -2 is WRAP_CONTENT.
    labels.forEachIndexed { i, label ->
        effectBox.addView(TextView(this).apply {
            text = label
            textSize = 14f
            gravity = Gravity.CENTER
            tag = i
            setPadding(dp(8), dp(8), dp(8), dp(8))
            // The chip does not mark itself. onBarModeClick stores the mode for this index and
            // then asks the activity to refresh, which redraws every chip from the stored value.
            setOnClickListener { onBarModeClick(this@buildEffectCard, ChatBackgroundActivity.BAR_MODES, i, it) }
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = dp(8) })
    }
    card.addView(effectBox)
    // The slider starts at the stored value. Each user move writes "bar_alpha" at once through
    // apply(), which updates the in-memory prefs and saves asynchronously; no refresh is
    // triggered.
    barAlphaBox = slider(this, getString(R.string.cb_bar_alpha_title), ChatBackgroundActivity.loadBarAlpha(this)) {
        ChatBackgroundActivity.prefs(this).edit().putInt("bar_alpha", it).apply()
    }
    card.addView(barAlphaBox)
    content.addView(card)
}

/**
 * Uses the same pattern as the bar card, with one slider that writes "msg_alpha". The card's top
 * inset is only 4 dp because slider adds its own 10 dp of top padding.
 */
internal fun ChatBackgroundActivity.buildMsgAlphaCard(content: LinearLayout) {
    content.addView(Ui.groupLabel(this, getString(R.string.cb_group_msg_alpha)))
    val card = Ui.card(this).apply { setPadding(dp(12), dp(4), dp(12), dp(12)) }
    card.addView(slider(this, getString(R.string.cb_group_msg_alpha), ChatBackgroundActivity.loadMsgAlpha(this)) {
        ChatBackgroundActivity.prefs(this).edit().putInt("msg_alpha", it).apply()
    })
    content.addView(card)
}

/** Marks the chip of the stored bar look. */
internal fun refreshBarModeChips(act: ChatBackgroundActivity) {
    val mode = ChatBackgroundActivity.loadBarMode(act)
    // Walks every child of effectBox and skips any that is not a TextView with an Int tag. For
    // example, if the stored mode equals BAR_MODES[1], only the chip tagged 1 is marked as
    // selected.
    for (i in 0 until act.effectBox.childCount) {
        val chip = act.effectBox.getChildAt(i) as? TextView ?: continue
        val idx = chip.tag as? Int ?: continue
        Ui.chip(chip, ChatBackgroundActivity.BAR_MODES.getOrNull(idx) == mode, act)
    }
}

/** Bar look chip tap: stores modes[index]. */
fun onBarModeClick(act: ChatBackgroundActivity, modes: Array<String>, index: Int, v: View) {
    // An index outside modes returns without writing or refreshing.
    val mode = modes.getOrNull(index) ?: return
    ChatBackgroundActivity.prefs(act).edit().putString("bar_mode", mode).apply()
    // The refresh runs after apply(), which has already updated the in-memory prefs, so it reads
    // the new mode.
    act.refreshUi()
}

/** A title with the current percentage and a 0..100 slider; onChange gets each value the user sets. */
internal fun slider(act: ChatBackgroundActivity, title: String, value: Int, onChange: (Int) -> Unit): LinearLayout =
    LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, act.dp(10), 0, 0)
        val valueTv = TextView(act).apply { textSize = 13f; setTextColor(Ui.SUB); text = "$value%" }
        addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The title takes width 0 with weight 1, which pushes the percentage text to the right
            // end of the row.
            addView(TextView(act).apply { text = title; textSize = 14f; setTextColor(Ui.TEXT) },
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(valueTv)
        })
        addView(SeekBar(act).apply {
            max = 100
            // Clamps the starting position into 0..100.
            progress = value.coerceIn(0, 100)
            progressTintList = ColorStateList.valueOf(Ui.PRIMARY)
            thumbTintList = ColorStateList.valueOf(Ui.PRIMARY)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // This callback also fires when progress is set from code. The label always
                // follows the value, but onChange runs only for user moves, so setting progress
                // from code writes no prefs.
                override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                    valueTv.text = "$p%"
                    if (fromUser) onChange(p)
                }
                override fun onStartTrackingTouch(sb: SeekBar) {}
                override fun onStopTrackingTouch(sb: SeekBar) {}
            })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = act.dp(4) })
    }
