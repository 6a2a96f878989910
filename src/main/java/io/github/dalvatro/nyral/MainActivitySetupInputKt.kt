@file:JvmName("MainActivitySetupInputKt")
/*
 * Builds the main screen's body and its input dock. The body is a vertical column whose weighted
 * upper region stacks the chat list with a floating jump-to-end pill. The dock column holds an
 * attachment preview strip above a rounded input bar, which combines a status row with a row made
 * of the text field (overlaid by a hold-to-speak bar), a mic/attach cell, and a cell where the
 * attach, send and stop buttons are stacked at the bottom. Every view is stored in a MainActivity
 * field, so chatRec and statusWrap must exist before this runs. The body and dock columns are kept
 * only as bodyWrap and dockContent, not added to any parent here.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

internal fun MainActivity.setupBodyAndInputArea() {
val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
bodyWrap = body
// chat list + ↓ pill: upper region
chatArea = FrameLayout(this)
chatArea.addView(chatRec, FrameLayout.LayoutParams(-1, -1))
    overlayHost = FrameLayout(this)
    overlayHost.addView(chatArea, FrameLayout.LayoutParams(-1, -1))
// A height of 0 with weight 1 makes overlayHost take all the vertical space the body's other
// children leave. The extra FrameLayout around chatArea gives room for layers drawn above the
// whole chat area.
body.addView(overlayHost, LinearLayout.LayoutParams(-1, 0, 1f))
// ↓ pill: scroll toward the end when can't follow
jumpFab = TextView(this).apply {
    text = "↓"
    textSize = 18f
    setTextColor(Color.WHITE)
    gravity = Gravity.CENTER
    background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // Keeps the RGB of Ui.PRIMARY and forces the alpha byte to 0xCC, so the pill is about 80%
        // opaque whatever alpha the theme color had.
        setColor((Ui.PRIMARY and 0x00FFFFFF) or 0xCC000000.toInt())
    }
    visibility = View.GONE
    elevation = dp(6).toFloat()
    setOnClickListener {
        // Resumes the active reply's typewriter before jumping, so the streamed text keeps
        // following the end after the scroll.
        activeAiHolder?.let { h -> h.resumeTypewriter() }
        MainActivityScrollKt.jumpToBottom(this@setupBodyAndInputArea)
        updateJumpFab()
    }
}
chatArea.addView(jumpFab, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END or Gravity.BOTTOM).apply {
    setMarginEnd(dp(16)); bottomMargin = dp(16)
})
val dockCol = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // With splitting off, a second finger cannot send touches to a different child while one touch
    // is in progress.
    isMotionEventSplittingEnabled = false
}
dockContent = dockCol
// attach preview row
attachPreviewWrap = HorizontalScrollView(this).apply {
    isHorizontalScrollBarEnabled = false
    visibility = View.GONE
}
attachPreviewRow = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    setPadding(dp(12), dp(8), dp(12), dp(8))
}
attachPreviewWrap.addView(attachPreviewRow, FrameLayout.LayoutParams(-2, -2))
dockCol.addView(attachPreviewWrap, LinearLayout.LayoutParams(-1, -2))
inputBar = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    isMotionEventSplittingEnabled = false
    setPadding(dp(8), dp(8), dp(8), dp(8))
    // only the top corners are rounded
    inputBarBg = GradientDrawable().apply { setColor(Ui.BG); cornerRadii = floatArrayOf(dp(16).toFloat(),dp(16).toFloat(),dp(16).toFloat(),dp(16).toFloat(),0f,0f,0f,0f) }
    background = inputBarBg
}
inputRowBar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
inputBar.addView(statusWrap, LinearLayout.LayoutParams(-1, dp(22)).apply { bottomMargin = dp(2) })
inputBar.addView(inputRowBar)
// Drops a single "\n" commit from the IME that follows an Enter key-down
input = object : EditText(this) {
    // Set by the key listener on an Enter key-down and cleared by the wrapped connection when it
    // drops the next newline commit.
    var downPassed = false
    override fun onCreateInputConnection(outAttrs: android.view.inputmethod.EditorInfo): android.view.inputmethod.InputConnection? {
        val ic = super.onCreateInputConnection(outAttrs) ?: return null
        val self = this
        return object : android.view.inputmethod.InputConnectionWrapper(ic, true) {
            override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
                val s = text?.toString() ?: ""
                // Both "\n" and "\r\n" count as the echoed newline. Any other commit passes
                // through and leaves the flag armed for a later newline.
                if ((s == "\n" || s == "\r\n") && self.downPassed) {
                    self.downPassed = false   // one-shot
                    return true
                }
                return super.commitText(text, newCursorPosition)
            }
        }
    }
}.also { et ->
    var lastEnterInsert = 0L; var nlCount = 0   // time of the last newline insert, current newline count
    et.hint = getString(R.string.ma_hint_input)
    et.textSize = 15f; et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
    et.setSingleLine(false); et.minLines = 1; et.maxLines = 4; et.setPadding(dp(16), dp(12), dp(16), dp(12)); et.background = inputPillBg(Ui.INPUT_BG); et.setTextColor(Ui.TEXT); et.setHintTextColor(Ui.SUB)
    et.setOnEditorActionListener(EditorActionDispatchListener(this, 1))
    et.imeOptions = EditorInfo.IME_ACTION_SEND
    et.setOnKeyListener { _, keyCode, event ->
        if (keyCode != KeyEvent.KEYCODE_ENTER) return@setOnKeyListener false
        when (event.action) {
            // Returning false lets the EditText insert the newline from the key event itself. The
            // armed flag then makes the wrapper swallow the duplicate "\n" that some keyboards
            // also commit.
            KeyEvent.ACTION_DOWN -> { et.downPassed = true; false }   // arm the wrapper, let the key through
            // Up and repeat Enter events are consumed, so only the key-down produces a newline.
            KeyEvent.ACTION_UP, KeyEvent.ACTION_MULTIPLE -> true
            else -> false
        }
    }
    // shows the keyboard unless the IME is already up
    et.setOnClickListener { v ->
        v.requestFocus()
        // When the keyboard is already up, focus alone is enough and showSoftInput is skipped.
        if (!imeTargetShown) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(v, 0)
        }
    }
    et.addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, b: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence?, b: Int, c: Int, a: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // For example, when "a\nb" becomes "a\nb\n" the count goes from 1 to 2 and the time is
            // stamped. Deleting a line lowers nlCount without stamping. A null Editable counts as
            // 0.
            val n = s?.count { ch: Char -> ch == '\n' } ?: 0
            // stamp only when a newline was added
            if (n > nlCount) lastEnterInsert = android.os.SystemClock.uptimeMillis()
            // updateInputMode runs after every edit, including ones that add no newline.
            nlCount = n; updateInputMode()
        }
    })
    // The params are FrameLayout ones because the field's parent is the FrameLayout inputCell.
    et.layoutParams = FrameLayout.LayoutParams(-1, -2)
}
// Input cell = [ et | speakBar (overlay) ]
val inputCell = FrameLayout(this).apply {
    // Width 0 with weight 1 gives the field cell whatever width remains after the two fixed 36dp
    // cells and their margins.
    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
    addView(input)
}
// model picker button
modelBtn = Button(this).apply {
    // The fill is white at alpha 0x59 (about 35%). The stroke keeps Ui.STROKE's RGB with alpha
    // 0x4D (about 30%).
    background = GradientDrawable().apply { setColor(0x59FFFFFF); cornerRadius = dp(16).toFloat(); setStroke(dp(1), (Ui.STROKE and 0x00FFFFFF) or 0x4D000000) }
    isAllCaps = false; minHeight = 0; minWidth = 0; setPadding(dp(12), 0, dp(12), 0); textSize = 12f
    // Long model names are cut in the middle and held to 110dp, so both ends of the name stay
    // visible.
    setTextColor(Ui.SUB); isSingleLine = true; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
    maxWidth = dp(110)
    layoutParams = LinearLayout.LayoutParams(-2, dp(32)).apply { marginEnd = dp(4) }
    setOnClickListener { MainUiModelPopupKt.showModelList(this@setupBodyAndInputArea) }; Ui.press(this)
}
// hold-to-speak bar
val speakBar = TextView(this).apply {
    text = getString(R.string.ma_hold_to_speak); textSize = 15f; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
    background = rounded(dp(22), Ui.SUB)
    setPadding(dp(16), dp(12), dp(16), dp(12))
    layoutParams = FrameLayout.LayoutParams(-1, -1)   // covers the input field
    visibility = View.GONE
    // The listener always returns true, so the bar consumes every touch and handleSpeakTouch sees
    // the full down/move/up sequence.
    setOnTouchListener(MainTouchListener(this@setupBodyAndInputArea, 1))
}
this.speakBar = speakBar
inputCell.addView(speakBar)
inputRowBar.addView(inputCell)
    // mic + attach cell
    val attachCell = FrameLayout(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(36), -1).apply { marginStart = dp(8) }
    }
    val micBtnL = Button(this).apply {
        text = ""; background = micIconBg(false, density = resources.displayMetrics.density); isAllCaps = false
        minHeight = 0; minWidth = 0; setPadding(0, 0, 0, 0)
        layoutParams = FrameLayout.LayoutParams(dp(36), dp(36), Gravity.BOTTOM).apply { bottomMargin = dp(12) }
        // Visibility is set once from the model selected when this runs.
        visibility = if (currentModelSupportsVoice()) View.VISIBLE else View.GONE
        setOnClickListener { toggleVoiceMode() }
    }
    micBtn = micBtnL
    attachCell.addView(micBtn)
val attBtn = ImageView(this).apply {
    setImageResource(R.drawable.ic_perm_lock); scaleType = ImageView.ScaleType.CENTER_INSIDE
    setPadding(dp(8), dp(8), dp(8), dp(8))
    background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(18).toFloat(); setStroke(dp(1), Ui.STROKE) }
    setColorFilter(Ui.PRIMARY)
    layoutParams = FrameLayout.LayoutParams(dp(36), dp(36), Gravity.BOTTOM).apply { bottomMargin = dp(12) }
    isFocusable = false
    // Starts hidden, unlike attachImgBtn, which uses the same icon and menu but is visible from
    // the start.
    visibility = View.GONE; setOnClickListener(MainClickListener2(this@setupBodyAndInputArea, this, 2))
}
    attachBtn2 = attBtn
    attachCell.addView(attachBtn2)
inputRowBar.addView(attachCell)
// attach, send and stop share attachWrap (gravity=BOTTOM)
attachWrap = FrameLayout(this).apply {
    layoutParams = LinearLayout.LayoutParams(dp(36), -1).apply { marginStart = dp(8) }
}
val attachImgBtn = ImageView(this).apply {
    setImageResource(R.drawable.ic_perm_lock); scaleType = ImageView.ScaleType.CENTER_INSIDE
    setPadding(dp(8), dp(8), dp(8), dp(8))
    background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(18).toFloat(); setStroke(dp(1), Ui.STROKE) }
    setColorFilter(Ui.PRIMARY)
    layoutParams = FrameLayout.LayoutParams(dp(36), dp(36), Gravity.BOTTOM).apply { bottomMargin = dp(12) }
    isFocusable = false
    setOnClickListener(MainClickListener2(this@setupBodyAndInputArea, this, 3))
}
attachBtn = attachImgBtn
attachWrap.addView(attachBtn)
val sendImgBtn = ImageView(this).apply {
    setImageResource(R.drawable.ic_send_skull); scaleType = ImageView.ScaleType.CENTER_INSIDE
    background = rounded(dp(16), Ui.PRIMARY)
    setPadding(dp(8), dp(8), dp(8), dp(8))
    layoutParams = FrameLayout.LayoutParams(dp(36), dp(36), Gravity.BOTTOM).apply { bottomMargin = dp(12) }
    visibility = View.GONE
    setOnClickListener(MainClickListener2(this@setupBodyAndInputArea, this, 1))
    Ui.press(this)
}
sendBtn = sendImgBtn
attachWrap.addView(sendBtn)
// Stop ■: first tap cancels softly, a repeat tap cancels hard
val stopImgBtn = ImageView(this).apply {
    setImageResource(R.drawable.lucide_square); scaleType = ImageView.ScaleType.CENTER_INSIDE
    setColorFilter(Color.WHITE)
    background = rounded(dp(18), Ui.PRIMARY)
    setPadding(dp(8), dp(8), dp(8), dp(8))
    visibility = View.GONE
    layoutParams = FrameLayout.LayoutParams(dp(36), dp(36), Gravity.BOTTOM).apply { bottomMargin = dp(12) }
    setOnClickListener {
        // The first tap asks LocalEngine for a normal cancel. Once cancelRequested reports true, a
        // further tap escalates to requestCancelHard. The alpha drops from 0.45 to 0.25 to show
        // which stage was reached.
        if (!LocalEngine.cancelRequested) {
            LocalEngine.requestCancel()
            stopBtn.alpha = 0.45f
            Log.i("Nyral", "stop clicked(soft)")
        } else {
            LocalEngine.requestCancelHard()
            stopBtn.alpha = 0.25f
            Log.i("Nyral", "stop clicked(hard, repeat)")
        }
    }
    Ui.press(this)
}
stopBtn = stopImgBtn
attachWrap.addView(stopBtn)
// memory indicator dot
memDot = View(this).apply { background = rounded(dp(3), Ui.SUB); layoutParams = FrameLayout.LayoutParams(dp(6), dp(6), Gravity.TOP or Gravity.START); alpha = 0f; visibility = View.GONE }
attachWrap.addView(memDot)
// Set only after memDot has been created and attached.
memDotReady = true
inputRowBar.addView(attachWrap)
}

fun onEditorAction(act: MainActivity, tv: TextView, actionId: Int, event: KeyEvent?): Boolean =
    if (actionId == EditorInfo.IME_ACTION_SEND) {
        act.onSend()
        true
    } else false

fun onSpeakTouch(act: MainActivity, v: View, e: MotionEvent): Boolean {
    act.handleSpeakTouch(e); return true
}

fun onSendButtonClick(act: MainActivity, btn: ImageView, v: View) {
    // haptic only when there is something to send
    if (act.input.text.toString().trim().isNotEmpty() || act.pendingAttachments.isNotEmpty()) {
        btn.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
    act.onSend()
}

fun onGateMenuTap(act: MainActivity, btn: ImageView, v: View) = act.showGateMenu(btn)

fun onGateMenuClick(act: MainActivity, btn: ImageView, v: View) = act.showGateMenu(btn)
