/*
 * The app's two agreements, the privacy policy and the disclaimer: their titles and texts, and a
 * plain dialog that shows one of them with a "got it" button (DialogClickListener case 0 closes
 * it). The guide's first step shows the same texts in its read-to-confirm dialog (GuideDialogs)
 * and, once read, in this plain one.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** 隐私政策 / 免责声明。 */
object Agreements {
    const val PRIVACY = 0
    const val DISCLAIMER = 1

    fun title(ctx: Context, kind: Int): String =
        ctx.getString(if (kind == PRIVACY) R.string.guide_privacy else R.string.guide_disclaimer)

    fun body(ctx: Context, kind: Int): String =
        ctx.getString(if (kind == PRIVACY) R.string.agr_privacy else R.string.agr_disclaimer)

    /** Shows one agreement to read; the button only closes the dialog. */
    fun show(a: Activity, kind: Int) {
        val (dlg, content, footer) = Ui.dialogFixed(a, title(a, kind), 0.7)
        content.addView(bodyView(a, body(a, kind)))
        footer.addView(Ui.primaryBtn(a, a.getString(R.string.agr_got_it)) {}.apply {
            setOnClickListener(DialogClickListener(0, dlg))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(a, 12) })
        dlg.show()
    }

    internal fun bodyView(a: Activity, text: String): TextView = TextView(a).apply {
        this.text = text
        textSize = 14f
        setTextColor(Ui.TEXT)
        setLineSpacing(Ui.dp(a, 3).toFloat(), 1f)
    }

    @JvmStatic
    fun dismissAgreementDialog(dialog: Dialog, v: View) {
        dialog.dismiss()
    }
}
