/*
 * Builds the guide's provider-picking step: a heading, one selectable card per preset provider, a
 * row that opens a "more providers" dialog, and Back/Next buttons. The activity keeps four
 * parallel lists (providers, cards, titles, subtitles) that share indexes. buildStep1 clears them,
 * fills providerList, and then calls providerCard once per provider, which appends to the view
 * lists in the same order. Tapping a card stores the provider in selectedProvider and calls
 * refreshProviderSel, which walks the lists by index to restyle every card.
 */
package io.github.dalvatro.nyral

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

fun GuideActivity.buildStep1(c: LinearLayout, bottom: LinearLayout) {
    val activity = this
    val U = Ui

    c.addView(TextView(activity).apply {
        text = activity.getString(R.string.guide_step_provider_title)
        textSize = 24f
        setTypeface(Typeface.DEFAULT_BOLD)
        setTextColor(U.TEXT)
        setPadding(0, activity.dp(12), 0, activity.dp(4))
    })
    c.addView(TextView(activity).apply {
        text = activity.getString(R.string.guide_step_provider_sub)
        textSize = 13f
        setTextColor(U.SUB)
        setPadding(0, activity.dp(6), 0, activity.dp(6))
    })

    // providerCard appends to these lists, so without clearing them, building the step again would
    // leave stale views at the front and shift every index away from providerList.
    activity.providerList.clear()
    activity.providerCardViews.clear()
    activity.providerTitleViews.clear()
    activity.providerSubViews.clear()
    // Only preset providers are offered. Their order here fixes the index each card is paired with
    // in refreshProviderSel.
    activity.providerList.addAll(ApiConfig.providers().filter { it.isPreset })
    activity.providerList.forEach { c.addView(activity.providerCard(it)) }

    c.addView(LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(activity.dp(16), activity.dp(14), activity.dp(14), activity.dp(14))
        background = U.rounded(U.SURFACE, 16, activity)
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, activity.dp(10), 0, 0) }
        isClickable = true
        U.press(this)
        // The whole row is clickable and opens the confirm dialog, so users whose provider is not
        // preset can leave the guide from here.
        setOnClickListener { showMoreProviderDialog(activity, it) }
        addView(TextView(activity).apply {
            text = activity.getString(R.string.guide_more_provider)
            textSize = 15f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(U.TEXT)
        })
        addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f))
        addView(TextView(activity).apply {
            text = "›"
            textSize = 22f
            setTextColor(U.SUB)
        })
    })

    bottom.addView(LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(U.lightBtn(activity, activity.getString(R.string.guide_back)) { GuideStepsKt.showStep(activity, 0) }.apply {
            textSize = 15f
            layoutParams = LinearLayout.LayoutParams(0, activity.dp(52), 1f)
        })
        addView(Space(activity), LinearLayout.LayoutParams(activity.dp(10), 1))
        addView(U.primaryBtn(activity, activity.getString(R.string.guide_next)) {
            // Next never advances without a selection. It shows a short toast instead, so step 2
            // can rely on selectedProvider being set.
            if (activity.selectedProvider == null) {
                Toast.makeText(activity, activity.getString(R.string.guide_provider_pick_hint), Toast.LENGTH_SHORT).show()
            } else {
                GuideStepsKt.showStep(activity, 2)
            }
        }.apply { layoutParams = LinearLayout.LayoutParams(0, activity.dp(52), 1f) })
    })
}

/**
 * Confirming dismisses the dialog and then ends the whole guide through finishGuide. Cancel only
 * closes the dialog and leaves the user on this step.
 */
fun showMoreProviderDialog(activity: GuideActivity, view: View) {
    val U = Ui
    val (dlg, cards) = U.dialog(activity, activity.getString(R.string.guide_more_provider_desc))
    cards.addView(U.primaryBtn(activity, activity.getString(R.string.dialog_ok)) { dlg.dismiss(); activity.finishGuide() }.apply {
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, activity.dp(12), 0, 0) }
    })
    cards.addView(U.dialogCancelBtn(activity, activity.getString(R.string.dialog_cancel)) { dlg.dismiss() }.apply {
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, activity.dp(10), 0, 0) }
    })
    dlg.show()
}

/**
 * Builds one card and registers its card, title and subtitle views at the end of the three view
 * lists. Callers must therefore create cards in providerList order.
 */
fun GuideActivity.providerCard(p: ApiConfig.Provider): LinearLayout {
    val activity = this
    val H = Ui
    val card = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14))
        // This initial 1dp stroke-colored border matches the unselected style that
        // refreshProviderSel applies.
        background = GradientDrawable().apply { setColor(H.SURFACE); cornerRadius = activity.dp(16).toFloat(); setStroke(activity.dp(1), H.STROKE) }
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, activity.dp(10), 0, 0) }
    }

    val title = TextView(activity).apply {
        text = p.label; textSize = 16f; setTypeface(Typeface.DEFAULT_BOLD); setTextColor(H.TEXT)
    }
    val sub = TextView(activity).apply {
        text = p.defaultBase; textSize = 12f; setTextColor(H.SUB); setPadding(0, activity.dp(4), 0, 0)
    }

    // Starts as an empty outlined circle. The 11dp radius on a 22dp square makes it round, and
    // refreshProviderSel fills it when selected.
    val radio = View(activity).apply {
        background = H.roundedBorder(H.STROKE, 11, 1, activity)
        layoutParams = LinearLayout.LayoutParams(activity.dp(22), activity.dp(22))
    }

    val row = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        val textCol = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(sub)
        }
        addView(textCol, LinearLayout.LayoutParams(0, -2, 1f))
        addView(radio)
    }

    card.addView(row)
    // The radio dot is kept in the card's tag so refreshProviderSel can restyle it.
    card.tag = radio
    card.isClickable = true
    H.press(card)
    card.setOnClickListener { selectProviderCard(activity, p, it) }

    activity.providerCardViews.add(card)
    activity.providerTitleViews.add(title)
    activity.providerSubViews.add(sub)
    return card
}

/**
 * Selection is single-choice: storing one provider and restyling all cards clears the highlight on
 * the previously chosen card.
 */
fun selectProviderCard(activity: GuideActivity, provider: ApiConfig.Provider, view: View) {
    activity.selectedProvider = provider
    activity.refreshProviderSel()
}

fun GuideActivity.refreshProviderSel() {
    val activity = this
    val H = Ui
    // Cards are matched by provider id, not by object identity. Example: with three cards and the
    // provider at index 1 selected, card 1 gets a 2dp PRIMARY stroke and a filled dot. Cards 0 and
    // 2 revert to a 1dp STROKE border and an outlined dot.
    activity.providerCardViews.forEachIndexed { i, card ->
        val on = activity.providerList.getOrNull(i)?.id == activity.selectedProvider?.id
        (card as LinearLayout).background = GradientDrawable().apply {
            setColor(H.SURFACE); cornerRadius = activity.dp(16).toFloat()
            setStroke(activity.dp(if (on) 2 else 1), if (on) H.PRIMARY else H.STROKE)
        }
        (card.tag as? View)?.background = if (on) H.rounded(H.PRIMARY, 11, activity)
            else H.roundedBorder(H.STROKE, 11, 1, activity)
        // Text colors are set to the same values whether or not the card is selected. Only the
        // border and dot show selection.
        activity.providerTitleViews.getOrNull(i)?.setTextColor(H.TEXT)
        activity.providerSubViews.getOrNull(i)?.setTextColor(H.SUB)
    }
}
