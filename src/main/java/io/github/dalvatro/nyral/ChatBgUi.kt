/*
 * The background card of the chat background page: a row of option cards (the plain page
 * colour, the seven gradient presets and the custom picture entry) with the current choice
 * outlined, and the wash slider shown while a custom picture is in use.
 */
@file:JvmName("ChatBgUiKt")
package io.github.dalvatro.nyral

import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Tag of the custom picture entry. It is a String, so it cannot match the Int ids carried by the
 * other cards.
 */
private const val CUSTOM_TAG = "custom"

/**
 * Builds the row in a fixed order: the plain card with id -1, one card per PRESETS entry with ids
 * 0..size-1, then the custom entry last. refreshCustomCard relies on the custom entry being the
 * last child. Preset i is labelled with i+1, so preset 0 shows as 预设1. This method also assigns
 * optionRow and washBox.
 */
internal fun ChatBackgroundActivity.buildBackgroundCard(content: LinearLayout) {
    content.addView(Ui.groupLabel(this, getString(R.string.cb_group_preset)))
    val card = Ui.card(this).apply { setPadding(dp(8), dp(12), dp(8), dp(12)) }
    optionRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    optionRow.addView(optionCard(-1, getString(R.string.cb_original), GradientDrawable().apply { setColor(Ui.BG) }))
    ChatBackgroundActivity.PRESETS.forEachIndexed { i, colors ->
        optionRow.addView(optionCard(i, "预设${i + 1}", GradientDrawable(GradientDrawable.Orientation.TL_BR, colors)))
    }
    optionRow.addView(customCard())
    // Wrapping the row in a horizontal scroll view keeps every card reachable when the row is
    // wider than the card.
    card.addView(HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(optionRow)
    })
    // Each user move writes "wash" at once.
    washBox = slider(this, getString(R.string.cb_wash_title), ChatBackgroundActivity.loadWash(this)) {
        ChatBackgroundActivity.prefs(this).edit().putInt("wash", it).apply()
    }
    card.addView(washBox)
    content.addView(card)
}

/**
 * Shared layout for every option: a 56×84 dp swatch above a label. The tag identifies the option,
 * and refreshOptionCards reads child 0 as the swatch and child 1 as the label.
 */
private fun ChatBackgroundActivity.swatchBox(label: String, tagValue: Any, swatch: View): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        tag = tagValue
        setPadding(dp(4), 0, dp(4), 0)
        addView(swatch, LinearLayout.LayoutParams(dp(56), dp(84)))
        addView(TextView(this@swatchBox).apply {
            text = label
            textSize = 12f
            setTextColor(Ui.SUB)
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, 0)
        })
    }

private fun ChatBackgroundActivity.optionCard(id: Int, label: String, bg: GradientDrawable): LinearLayout {
    // Sets the radius on the drawable that was passed in. refreshOptionCards later mutates that
    // same background to draw the outline.
    bg.cornerRadius = dp(10).toFloat()
    val swatch = View(this).apply { background = bg }
    return swatchBox(label, id, swatch).also { box -> box.setOnClickListener { onBackgroundOptionClick(this, id, it) } }
}

private fun ChatBackgroundActivity.customCard(): LinearLayout {
    // An inSampleSize of 8 decodes at one eighth of the width and height, so a 4000×3000 picture
    // becomes 500×375. A missing file, a null decode or a thrown exception all fall back to the
    // "+" placeholder.
    val f = File(filesDir, ChatBackgroundActivity.CUSTOM_FILE)
    val thumb = if (f.isFile) runCatching {
        BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = 8 })
    }.getOrNull() else null
    val swatch: View = if (thumb != null) ImageView(this).apply {
        setImageBitmap(thumb)
        // The inset leaves room for the selection outline drawn by the background.
        setPadding(dp(2), dp(2), dp(2), dp(2))
        scaleType = ImageView.ScaleType.CENTER_CROP
        clipToOutline = true
        // Both swatch variants get a GradientDrawable background, so refreshOptionCards can draw a
        // stroke on either one.
        background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Ui.INPUT_BG) }
    } else TextView(this).apply {
        text = "+"
        textSize = 24f
        gravity = Gravity.CENTER
        setTextColor(Ui.SUB)
        background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(Ui.INPUT_BG) }
    }
    // A tap goes to ChatBackgroundActivity.onPickImageClick instead of onBackgroundOptionClick.
    return swatchBox(getString(R.string.cb_custom_entry), CUSTOM_TAG, swatch).also { box ->
        box.setOnClickListener { ChatBackgroundActivity.onPickImageClick(this, it) }
    }
}

/** Rebuilds the custom entry (the last card) so it shows the newly saved picture. */
internal fun ChatBackgroundActivity.refreshCustomCard() {
    // Removes the last child only when it is tagged as the custom entry, then appends a fresh one
    // that decodes the file again. Repeated calls therefore leave a single custom entry at the
    // end.
    val last = optionRow.childCount - 1
    if (last >= 0 && optionRow.getChildAt(last).tag == CUSTOM_TAG) optionRow.removeViewAt(last)
    optionRow.addView(customCard())
}

/** Outlines the card of the current choice. */
internal fun refreshOptionCards(act: ChatBackgroundActivity) {
    // Selection rules: type "custom" selects the custom entry. Type "preset" selects the card
    // whose Int tag equals the stored preset; for example, preset 3 selects the card tagged 3. Any
    // other type selects the plain card.
    val type = ChatBackgroundActivity.loadType(act)
    val preset = ChatBackgroundActivity.loadPreset(act)
    for (i in 0 until act.optionRow.childCount) {
        val box = act.optionRow.getChildAt(i) as? LinearLayout ?: continue
        // Branch order matters here: -1 is also an Int, so it has to be tested before the is Int
        // branch.
        val selected = when (val t = box.tag) {
            CUSTOM_TAG -> type == "custom"
            -1 -> type != "preset" && type != "custom"
            is Int -> type == "preset" && preset == t
            else -> false
        }
        // mutate() keeps the stroke change from reaching other drawables that share the same
        // state. A selected card gets a 2 dp PRIMARY stroke and a PRIMARY label; every other card
        // gets a 1 dp STROKE outline and a SUB label.
        val swatch = box.getChildAt(0) ?: continue
        (swatch.background as? GradientDrawable)?.let { d ->
            (d.mutate() as GradientDrawable).setStroke(if (selected) act.dp(2) else act.dp(1), if (selected) Ui.PRIMARY else Ui.STROKE)
        }
        (box.getChildAt(1) as? TextView)?.setTextColor(if (selected) Ui.PRIMARY else Ui.SUB)
    }
}

/** Option card tap: id -1 is the plain page colour, 0..6 a gradient preset. */
fun onBackgroundOptionClick(act: ChatBackgroundActivity, id: Int, v: View) {
    // Both branches write through this one editor. A preset id is clamped into the PRESETS range,
    // so id 9 with 7 presets is stored as 6.
    val e = ChatBackgroundActivity.prefs(act).edit()
    if (id < 0) {
        e.putString("type", "none").apply()
        Toast.makeText(act, act.getString(R.string.cb_toast_restored), Toast.LENGTH_SHORT).show()
    } else {
        e.putString("type", "preset").putInt("preset", id.coerceIn(0, ChatBackgroundActivity.PRESETS.size - 1)).apply()
        Toast.makeText(act, act.getString(R.string.cb_toast_preset), Toast.LENGTH_SHORT).show()
    }
    // Refreshes after apply(), so the outline and the sliders read the new choice.
    act.refreshUi()
}

