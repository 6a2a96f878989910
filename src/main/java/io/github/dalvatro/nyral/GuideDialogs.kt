/*
 * The guide's dialogs. showReadDialog shows an agreement in a fixed-height dialog whose "I have
 * read it" button works only once the text has been scrolled to its end (or fits without
 * scrolling); a confirmed read runs the caller's action once. showGuideInfo is a plain text dialog
 * with a close button. The buttons go through DialogClickListener2 (case 1, onDialogConfirmClick)
 * and DialogClickListener (case 2, dismissGuideDialog).
 */
package io.github.dalvatro.nyral

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import kotlin.jvm.internal.Ref

/** Shows agreement [kind] (Agreements.PRIVACY / DISCLAIMER); [onRead] runs when the user confirms. */
internal fun showReadDialog(act: GuideActivity, kind: Int, onRead: () -> Unit) {
    val (dlg, content, footer) = Ui.dialogFixed(act, Agreements.title(act, kind), 0.7)
    content.addView(Agreements.bodyView(act, Agreements.body(act, kind)))
    val reachedEnd = Ref.BooleanRef()
    val done = Ref.BooleanRef()
    val readBtn = Ui.primaryBtn(act, act.getString(R.string.guide_dlg_read)) {}.apply {
        alpha = 0.5f
        setOnClickListener(DialogClickListener2(reachedEnd, done, dlg, onRead))
    }
    val scroll = content.parent as ScrollView
    val check = {
        if (!reachedEnd.element && !scroll.canScrollVertically(1)) {
            reachedEnd.element = true
            readBtn.alpha = 1f
        }
    }
    scroll.setOnScrollChangeListener { _, _, _, _, _ -> check() }
    scroll.post { check() }
    footer.addView(readBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = act.dp(12) })
    footer.addView(Ui.dialogCancelBtn(act, act.getString(R.string.guide_dlg_cancel)) {}.apply {
        setOnClickListener(DialogClickListener(2, dlg))
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = act.dp(8) })
    dlg.show()
}

/** A title, a text and a close button. */
internal fun showGuideInfo(act: GuideActivity, title: String, text: String) {
    val (dlg, box) = Ui.dialog(act, title, 0.7)
    box.addView(Agreements.bodyView(act, text))
    box.addView(Ui.primaryBtn(act, act.getString(R.string.dialog_ok)) {}.apply {
        setOnClickListener(DialogClickListener(2, dlg))
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = act.dp(14) })
    dlg.show()
}

fun dismissGuideDialog(dialog: Dialog, v: View) {
    dialog.dismiss()
}

/**
 * The read dialog's confirm button: before the end of the text was reached it only asks the user
 * to read on; afterwards it closes the dialog and runs [onRead] once, however often it is tapped.
 */
fun onDialogConfirmClick(reachedEnd: Ref.BooleanRef, done: Ref.BooleanRef, dialog: Dialog, onRead: Function0<*>, v: View) {
    if (!reachedEnd.element) {
        Toast.makeText(dialog.context, dialog.context.getString(R.string.guide_dlg_read_go), Toast.LENGTH_SHORT).show()
        return
    }
    if (done.element) return
    done.element = true
    dialog.dismiss()
    onRead.invoke()
}
