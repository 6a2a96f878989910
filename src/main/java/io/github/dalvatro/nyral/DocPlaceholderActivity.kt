/*
 * Builds a static help page entirely in code, with no layout XML. onCreate first initializes
 * several config singletons. It then uses the Ui helper for the status bar, page root and title
 * bar, and fills a vertical column with two labeled cards: a notice card with title, body and
 * hint, and a usage card. The column sits in a scroll view that takes the height left below the
 * title bar.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** 文档占位页：展示重要提示与用法说明。 */
class DocPlaceholderActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each config object is initialized with this activity as context before any Ui helper is
        // called.
        ApiConfig.init(this)
        MemoryApiConfig.init(this)
        TitleConfig.init(this)
        PersonaConfig.init(this)
        AvatarConfig.init(this)

        val U = Ui
        U.statusBar(this)
        val root = U.pageRoot(this)
        root.addView(U.titleBar(this, getString(R.string.doc_title)))

        // Padding goes through dp so spacing scales with screen density; at density 3.0, 16
        // becomes 48 px.
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        content.addView(U.groupLabel(this, getString(R.string.doc_important)))
        content.addView(U.card(this).apply {
            addView(TextView(this@DocPlaceholderActivity).apply {
                text = getString(R.string.doc_hallucination_title)
                textSize = 15f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(U.TEXT)
                setPadding(dp(8), dp(4), dp(8), dp(4))
            })
            addView(TextView(this@DocPlaceholderActivity).apply {
                text = getString(R.string.doc_hallucination_body)
                textSize = 14f
                setTextColor(U.TEXT)
                setLineSpacing(dp(3).toFloat(), 1f)
                setPadding(dp(8), dp(0), dp(8), dp(2))
            })
            addView(U.hint(this@DocPlaceholderActivity, getString(R.string.doc_verify_hint)))
        })
        content.addView(U.groupLabel(this, getString(R.string.doc_usage)))
        content.addView(U.card(this).apply {
            addView(TextView(this@DocPlaceholderActivity).apply {
                text = getString(R.string.doc_placeholder)
                textSize = 15f
                setTextColor(U.TEXT)
                setPadding(dp(8), dp(4), dp(8), dp(4))
            })
        })
        // A height of 0 with weight 1 gives the scroll view all vertical space left after the
        // title bar. isFillViewport stretches short content to at least that height.
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Color.TRANSPARENT)
            addView(content)
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)
    }

    /**
     * Converts dp to pixels by multiplying by display density and truncating toward zero; dp(12)
     * at density 2.625 gives 31.5, which becomes 31.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
}
