package io.github.dalvatro.nyral

import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.LinkResolverDef
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.RenderProps
import io.noties.markwon.SpanFactory
import io.noties.markwon.core.CoreProps
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.core.spans.LinkSpan
import org.commonmark.node.BlockQuote
import org.commonmark.node.Code
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link

/**
 * Markwon plugin that sets up the span factories and theme, using the activity's display density.
 */
class MainActivityMarkwonPlugin(private val activity: MainActivity) : AbstractMarkwonPlugin() {
    /**
     * Pixel sizes are dp values times density, truncated to Int; at density 2.75, for example, 4
     * gives 11 px and 12 gives 33 px.
     */
    override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
        // Code block (rounded background)
        val codeBlockFactory = SpanFactory { configuration, _ ->
            RoundedCodeBlockSpan(configuration.theme(), activity.resources.displayMetrics.density)
        }
        // Fenced and indented code blocks share one factory instance, so both render the same way.
        builder.setFactory(FencedCodeBlock::class.java, codeBlockFactory)
        builder.setFactory(IndentedCodeBlock::class.java, codeBlockFactory)

        // Inline code
        builder.setFactory(Code::class.java) { _, _ ->
            RoundedCodeSpan(Ui.SURFACE, (4 * activity.resources.displayMetrics.density).toInt())
        }

        // Blockquote
        builder.setFactory(BlockQuote::class.java) { _, _ ->
            arrayOf(
                QuoteBarSpan(MdSpannable.quoteBarColor, (4 * activity.resources.displayMetrics.density).toInt(), (12 * activity.resources.displayMetrics.density).toInt()),
                ForegroundColorSpan(Ui.SUB)
            )
        }

        // Link (att:// + regular)
        builder.setFactory(Link::class.java, MarkwonSpanFactory())
    }

    private class MarkwonSpanFactory : SpanFactory {
        override fun getSpans(configuration: MarkwonConfiguration, props: RenderProps): Any {
            // A missing destination becomes the empty string, which takes the regular-link branch.
            val destination = props.get(CoreProps.LINK_DESTINATION) ?: ""

            return if (destination.startsWith("att://")) {
                AttLinkSpan(destination.removePrefix("att://"))
            } else {
                LinkSpan(configuration.theme(), destination, LinkResolverDef())
            }
        }
    }

    override fun configureTheme(builder: MarkwonTheme.Builder) {
        builder.codeBackgroundColor(Ui.SURFACE)
        builder.codeBlockBackgroundColor(Ui.SURFACE)
        // The six multipliers map to heading levels 1 through 6, and level 6 stays at body size.
        builder.headingTextSizeMultipliers(floatArrayOf(1.5f, 1.35f, 1.2f, 1.1f, 1.05f, 1.0f))
        builder.headingTypeface(Typeface.DEFAULT_BOLD)
    }
}
