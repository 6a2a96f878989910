/*
 * Builds and updates the view of one Markdown text segment: a TextView in the AI bubble's text
 * style, rendered by Markwon under the shared render lock. The source last rendered is kept in
 * the view's tag, so an update with the same text (and the same streaming state) does nothing.
 * A segment created while the reply streams is tagged tag_cell_new, so the ink fade brings it in
 * as a whole.
 */
package io.github.dalvatro.nyral.render

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.github.dalvatro.nyral.BUBBLE_AI_TEXT
import io.github.dalvatro.nyral.R
import io.noties.markwon.Markwon

/** Markdown 文本段视图：新建与就地更新。 */
internal object TextSegmentView {

    fun create(context: Context, markwon: Markwon, renderLock: Any, text: String, maxWidthPx: Int, animate: Boolean): View {
        val tv = TextView(context).apply {
            textSize = 15f
            setLineSpacing(Dimens.INSTANCE.dp(context, 3).toFloat(), 1.45f)
            includeFontPadding = false
            setTextColor(BUBBLE_AI_TEXT)
            maxWidth = maxWidthPx
            movementMethod = LinkMovementMethod.getInstance()
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        render(tv, markwon, renderLock, text, animate)
        if (animate) tv.setTag(R.id.tag_cell_new, true)
        return tv
    }

    fun update(tv: TextView, markwon: Markwon, renderLock: Any, text: String, animate: Boolean) {
        render(tv, markwon, renderLock, text, animate)
    }

    private fun render(tv: TextView, markwon: Markwon, renderLock: Any, text: String, animate: Boolean) {
        // Streaming sources are marked with U+0001 so the final, non-streaming pass of the same
        // text renders once more, as TableFiller does for cells.
        val source = if (animate) "\u0001" + text else text
        if (tv.tag == source) return
        synchronized(renderLock) {
            markwon.setMarkdown(tv, CjkEmphasisFix.INSTANCE.fix(text))
        }
        tv.tag = source
    }
}
