@file:JvmName("MainActivityRawTextKt")
/*
 * Shows a message's full text in a selectable, monospaced dialog. makeCopyable adds a long-press
 * that reads the text at press time and passes it to openRawText. openRawText puts an optional
 * subtitle above a scrolling body in a rounded box sized to the screen.
 */
package io.github.dalvatro.nyral

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal fun MainActivity.makeCopyable(tv: TextView, textProvider: () -> String = { tv.text.toString() }) {
    tv.setOnLongClickListener(LongClickDispatcher(this, textProvider, 1))
}

fun onCopyLongClick(act: MainActivity, textProvider: () -> String, v: View): Boolean {
    // 打字机未完成时只有部分文字，直接拦截，不打开原文。
    val h = act.activeAiHolder
    // Returning false leaves the long-press unconsumed.
    if (h != null && h.hasActiveTypewriter()) return false
    act.openRawText(textProvider())
    return true
}

/**
 * subtitle defaults to activeRecallSource as read at call time; null or blank subtitles are left
 * out.
 */
internal fun MainActivity.openRawText(text: String, subtitle: String? = activeRecallSource) {
    val tv = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(Ui.TEXT)
        setTextIsSelectable(true)
        setHighlightColor(0x6633B5E5)
        setPadding(dp(16), dp(16), dp(16), dp(16))
        typeface = Typeface.MONOSPACE
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
    val content = ScrollView(this).apply { addView(tv) }
    val blurBg = GradientDrawable().apply {
        cornerRadius = dp(16).toFloat(); setColor(Ui.INPUT_BG)
    }
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = blurBg
    }
    subtitle?.trim()?.takeIf { it.isNotEmpty() }?.let { recall ->
        box.addView(TextView(this).apply {
            this.text = recall
            textSize = 12f
            // Keeps the text colour's RGB and replaces its alpha with 0x99, about 60% opacity.
            setTextColor((Ui.TEXT and 0x00FFFFFF) or 0x99000000.toInt())
            setPadding(dp(14), dp(10), dp(14), 0)
            maxLines = 2
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
    // Height 0 with weight 1 lets the scroll area fill whatever the subtitle leaves, so long text
    // scrolls inside the fixed window.
    box.addView(content, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
    ))
    val dialog = Dialog(this).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(box)
        // A transparent window background lets the box's 16dp rounded corners show.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.92f).toInt(),
            (resources.displayMetrics.heightPixels * 0.7f).toInt(),
        )
    }
    Ui.blurBehind(this, dialog)
    dialog.show()
}
