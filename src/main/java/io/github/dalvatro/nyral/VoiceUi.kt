/*
 * Builds the voice-reading card on the settings screen. It has an on/off switch row, a row of
 * speed chips and a row of read-length chips. Every control writes straight to VoiceConfig and
 * then redraws itself from VoiceConfig, not from local state. Because of that, the stored value is
 * always what the chips and the subtitle show. The subtitle is rebuilt after the switch or the
 * speed changes, since it shows only those two settings.
 */
package io.github.dalvatro.nyral

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Joins the on/off label with the rate to one decimal, so a stored rate of 1.2 gives the off/on
 * string followed by " · 1.2x".
 */
private fun voiceSubText(activity: SettingsActivity) =
    activity.getString(if (VoiceConfig.INSTANCE.enabled(activity)) R.string.settings_voice_on else R.string.settings_voice_off) +
            " · " + String.format("%.1fx", VoiceConfig.INSTANCE.rate(activity))

internal fun buildVoiceCard(activity: SettingsActivity): View {
    val card = Ui.card(activity)
    val sub = Ui.itemSub(activity, voiceSubText(activity))
    val switch = Ui.switch(activity)
    switch.isChecked = VoiceConfig.INSTANCE.enabled(activity)
    // The listener is attached after the initial isChecked, so it never fires for that setup.
    switch.setOnCheckedChangeListener { _, checked ->
        if (checked == VoiceConfig.INSTANCE.enabled(activity)) return@setOnCheckedChangeListener
        VoiceConfig.INSTANCE.setEnabled(activity, checked)
        // Switching off also cuts any speech already in progress.
        if (!checked) VoiceSpeaker.stop()
        sub.text = voiceSubText(activity)
    }
    card.addView(LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12), Ui.dp(activity, 12))
        addView(LinearLayout(activity).apply {
            // Zero width with weight 1 makes the text column fill the spare width, which pushes
            // the switch to the right edge.
            orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            addView(Ui.itemTitle(activity, activity.getString(R.string.settings_voice_read))); addView(sub)
        })
        addView(switch)
    })
    card.addView(Ui.divider(activity, 12))
    // The title gets weight 1, and so does each chip added later, so they split the width equally:
    // with three chips the title takes a quarter.
    fun row(title: String): LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8)); addView(Ui.itemTitle(activity, title), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
    // Each chip is paired with its rate so a refresh can restyle every chip against the stored
    // value.
    val rates = floatArrayOf(0.8f, 1.0f, 1.2f); val rateChips = arrayListOf<Pair<Float, TextView>>()
    // Uses exact float equality, so a stored rate that is not exactly 0.8, 1.0 or 1.2 highlights
    // no chip.
    fun refreshRate() = rateChips.forEach { (r, c) -> Ui.chip(c, VoiceConfig.INSTANCE.rate(activity) == r, activity) }
    card.addView(row(activity.getString(R.string.settings_voice_rate)).apply {
        rates.forEach { rr ->
            val c = TextView(activity).apply { text = String.format("%.1fx", rr); gravity = Gravity.CENTER; setOnClickListener { VoiceConfig.INSTANCE.setRate(activity, rr); refreshRate(); sub.text = voiceSubText(activity) } }
            rateChips += rr to c; addView(c, LinearLayout.LayoutParams(0, Ui.dp(activity, 36), 1f).apply { setMargins(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), 0) })
        }
    }); refreshRate(); card.addView(Ui.divider(activity, 12))
    // A limit of 0 means the full text is read.
    val limits = listOf(60 to activity.getString(R.string.settings_voice_limit_short), 150 to activity.getString(R.string.settings_voice_limit_para), 0 to activity.getString(R.string.settings_voice_limit_full))
    // Same value-to-chip pairing as the rate row; a stored limit that matches none of 60, 150 or 0
    // leaves every chip unselected.
    val limitChips = arrayListOf<Pair<Int, TextView>>()
    fun refreshLimit() = refreshLimitChips(activity, limitChips)
    card.addView(row(activity.getString(R.string.settings_voice_limit)).apply {
        // A limit tap does not touch the subtitle, since the subtitle does not show the limit.
        limits.forEachIndexed { i, (v, label) -> val c = TextView(activity).apply { text = label; gravity = Gravity.CENTER; setOnClickListener(MultiClickListener(i, activity, limitChips, 3)) }; limitChips += v to c; addView(c, LinearLayout.LayoutParams(0, Ui.dp(activity, 36), 1f).apply { setMargins(Ui.dp(activity, 4), 0, Ui.dp(activity, 4), 0) }) }
    }); refreshLimit()
    return card
}

private fun refreshLimitChips(activity: SettingsActivity, chips: List<Pair<Int, TextView>>) =
    chips.forEach { (v, c) -> Ui.chip(c, VoiceConfig.INSTANCE.readLimit(activity) == v, activity) }

/** Tap on the read-length chip at index (MultiClickListener default kind): stores its limit. */
fun onReadLimitChipClicked(activity: SettingsActivity, index: Int, chips: ArrayList<Pair<Int, TextView>>, v: View) {
    VoiceConfig.INSTANCE.setReadLimit(activity, chips[index].first)
    refreshLimitChips(activity, chips)
}
