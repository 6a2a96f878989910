/*
 * Extension functions on MainActivity that add chat rows (user prompts, system notes, errors, a
 * welcome intro), build the welcome card, ask the user a question in a dialog and toggle the
 * jump-to-bottom button. Each append goes through chatAdapter.add, whose trailing callback then
 * scrolls or aligns chatRec. appendUser removes the welcome row first. The functions share the
 * activity state messages, chatRows and scrollUserScrolled, plus the jumpFab fields
 * jumpFabAutoHidden and jumpFabHidePending.
 */
package io.github.dalvatro.nyral

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Delay in milliseconds before updateJumpFab's scheduled runnable hides the button.
 */
private const val JUMP_FAB_AUTO_HIDE_MS = 1500L

fun MainActivity.appendUser(content: String) {
    removeWelcomeIntro()
    // Time-gap tag above this bubble when the previous message is old enough.
    val prevTs = messages.getOrNull(messages.size - 2)?.ts
    val now = System.currentTimeMillis()
    // prevTs comes from index size - 2, so the last entry in messages is passed over as the prompt
    // itself. With fewer than two messages getOrNull gives null, so the first prompt always gets a
    // time tag.
    if (prevTs == null || now - prevTs >= TIME_TAG_GAP) {
        chatAdapter.add(ChatRow.TimeTag(now, formatTimeTag(now)))
    }
    // The row id is sessionBaseSeq plus the prompt's index in messages. The timestamp is read again,
    // so it can differ slightly from now.
    chatAdapter.add(ChatRow.User(sessionBaseSeq.toLong() + messages.size - 1, content, System.currentTimeMillis())) {
        // Sending a prompt jumps to the bottom regardless of prior scroll state.
        scrollUserScrolled = false
        chatRec.scrollToPosition(chatAdapter.itemCount - 1)
    }
}

fun MainActivity.appendSys(content: String) {
    // nextTempRowId supplies the row id. post defers alignment until the inserted row has been
    // laid out.
    chatAdapter.add(ChatRow.Sys(nextTempRowId(), content)) {
        chatRec.post(MainActivityRunnable(this@appendSys, 0))
    }
}

fun MainActivity.appendError(msg: String, detail: String = "") {
    chatAdapter.add(ChatRow.Error(nextTempRowId(), msg, detail)) {
        chatRec.post(MainActivityRunnable(this@appendError, 1))
    }
}

fun MainActivity.appendWelcomeIntro() {
    // Returns early if a Welcome row already exists, so repeated calls never stack welcome cards.
    if (chatRows?.isNotEmpty() == true && chatRows?.any { it is ChatRow.Welcome } == true) return
    chatAdapter.add(ChatRow.Welcome(nextTempRowId())) {
        chatRec.post(MainActivityRunnable(this@appendWelcomeIntro, 2))
    }
}

fun alignWelcomeTurn(act: MainActivity) {
    // Align only while the welcome row is still present.
    if (act.chatRows.any { it is ChatRow.Welcome }) MainActivityScrollKt.alignTurnToViewport(act)
}

fun MainActivity.removeWelcomeIntro() {
    // Removes only the first Welcome row found. Does nothing when chatRows is null or holds no
    // welcome row.
    chatRows?.find { it is ChatRow.Welcome }?.let { chatAdapter.remove(it) }
}

fun MainActivity.welcomeCardView(): View = object : LinearLayout(this) {
    // With an exact height, cap the bottom padding by the space left over after the children.
    private var naturalH = 0
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
            // naturalH is computed once and cached, so later changes to the children do not update
            // it. Children are measured with spec 0, which is UNSPECIFIED with size 0, so each
            // reports its wrap-content height.
            if (naturalH == 0) {
                var h = 0
                for (i in 0 until childCount) {
                    val c = getChildAt(i)
                    c.measure(0, 0)
                    // The cast holds because every child below is added with
                    // LinearLayout.LayoutParams, which extend MarginLayoutParams.
                    val lp = c.layoutParams as ViewGroup.MarginLayoutParams
                    h += c.measuredHeight + lp.topMargin + lp.bottomMargin
                }
                naturalH = h
            }
            val availH = View.MeasureSpec.getSize(heightMeasureSpec)
            // Example: with availH 700, naturalH 500 and dp(16) = 40, pad is 160. It is then
            // clamped to between 0 and dp(96).
            val pad = availH - naturalH - dp(16)
            setPadding(0, 0, 0, minOf(dp(96), maxOf(0, pad)))
        }
        // super measures the children with the padding just set, so the centred content moves up
        // by that amount.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}.apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    // Fallback bottom padding for a non-exact height.
    setPadding(0, 0, 0, dp(96))
    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
    addView(ImageView(this@welcomeCardView).apply {
        setImageResource(R.drawable.skull_mascot)
        layoutParams = LinearLayout.LayoutParams(dp(136), dp(136))
    })
    addView(TextView(this@welcomeCardView).apply {
        text = getString(R.string.welcome_title)
        textSize = 20f; setTextColor(Ui.TEXT); typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(24) }
    })
    addView(TextView(this@welcomeCardView).apply {
        text = getString(R.string.welcome_subtitle)
        textSize = 14f; setTextColor(Ui.SUB); gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(8) }
    })
}

// Settles a bubble at its final, fully visible position.
fun MainActivity.enterBubble(v: View) {
    // Deferred to a later pass of the main thread so the reset applies after the current frame's
    // work.
    v.post(ViewAnimTask(v, 1))
}

fun showBubble(v: View) {
    v.alpha = 1f
    v.translationY = 0f
}

fun MainActivity.showAskUserDialog(question: String, options: List<String>, allowCustom: Boolean, onPick: (String) -> Unit) {
    // The dismiss listener fires on every dismissal, including after a pick. This flag makes
    // onPick run exactly once, with the cancel text only when nothing was chosen.
    val answered = AtomicBoolean(false)
    val (dlg, content) = Ui.dialog(this, getString(R.string.ask_user_title), 0.75)
    dlg.setOnDismissListener(DismissDispatcher(answered, onPick, this, 0))
    content.addView(Ui.dialogText(this, question))
    for (opt in options) {
        val b = TextView(this).apply {
            text = opt; textSize = 15f
            gravity = Gravity.CENTER; isClickable = true
            setTextColor(Ui.PRIMARY)
            background = Ui.rounded(Ui.PRIMARY_LIGHT, 12, this@showAskUserDialog)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            Ui.press(this)
            // answered is set before dismiss because dismiss triggers the listener, which would
            // otherwise report a cancel as well.
            setOnClickListener(MainClickListener(answered, dlg, onPick, this@showAskUserDialog, opt))
        }
        content.addView(b, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
    }
    if (allowCustom) {
        val et = Ui.input(this, getString(R.string.ask_user_custom_hint))
        content.addView(et, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        // Centered submit button row
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0)
            addView(Ui.dialogCancelBtn(this@showAskUserDialog, getString(R.string.ask_user_submit)) {
                val s = et.text.trim()
                // Blank input after trimming shows a toast and keeps the dialog open.
                if (s.isEmpty()) { Toast.makeText(this@showAskUserDialog, getString(R.string.ask_user_empty), Toast.LENGTH_SHORT).show(); return@dialogCancelBtn }
                answered.set(true); dlg.dismiss(); onPick(getString(R.string.ask_user_typed, s))
            })
        })
    }
    dlg.show()
}

fun onAskUserDismiss(answered: AtomicBoolean, onPick: (String) -> Unit, act: MainActivity, d: DialogInterface) {
    if (!answered.get()) { answered.set(true); onPick(act.getString(R.string.ask_user_cancel)) }
}

fun onOptionClick(answered: AtomicBoolean, dlg: Dialog, onPick: (String) -> Unit, act: MainActivity, opt: String, v: View) {
    answered.set(true); dlg.dismiss(); onPick(act.getString(R.string.ask_user_pick, opt))
}

fun MainActivity.updateJumpFab() {
    // Does nothing when the button is absent.
    val btn = jumpFab ?: return
    // Shown only when the AI is idle, the list can scroll down and the FAB was not auto-hidden.
    val hasOverflow = !session.aiBusy && chatRec.canScrollVertically(1) && !jumpFabAutoHidden
    btn.visibility = if (hasOverflow) View.VISIBLE else View.GONE
    // Cancel any previously-scheduled auto-hide so a re-show resets the window.
    jumpFabHidePending?.let { btn.removeCallbacks(it) }
    jumpFabHidePending = null
    if (hasOverflow) {
        val r = ActivityRunnable(this, btn, 14)
        jumpFabHidePending = r
        // The runnable is posted on btn, so the removeCallbacks call on btn above can cancel it.
        btn.postDelayed(r, JUMP_FAB_AUTO_HIDE_MS)
    }
}

fun autoHideJumpFab(act: MainActivity, btn: TextView) {
    act.jumpFabHidePending = null
    // Conditions are checked again when the runnable fires. Hiding sets jumpFabAutoHidden,
    // which keeps later calls from showing the button while the flag stays set.
    if (!act.session.aiBusy && act.chatRec.canScrollVertically(1)) { act.jumpFabAutoHidden = true; btn.visibility = View.GONE }
}
