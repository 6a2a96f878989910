/*
 * The chat screen's side of the in-app browser. While the browser page is open the main column
 * stays on top with its chat list hidden, so the page shows between the title bar and the input
 * bar: adjustBrowserWindow fits the page's margins to that gap, and applyBrowserBarMode makes the
 * bars opaque over it (and restores the chat skin afterwards). Because the chat is hidden, a
 * caption pill above the input bar shows the reply's latest line (text, thinking or tool); tapping
 * it opens the caption panel with the reply so far. toggleBrowserPanel opens or closes the
 * page's hamburger panel.
 */
package io.github.dalvatro.nyral

import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The caption TextViews are found through these tags, because only their outer containers are kept
 * in fields.
 */
private const val CAPTION_TEXT_TAG = "nyral_caption_text"
private const val CAPTION_BODY_TAG = "nyral_caption_body"

/**
 * Does nothing until all three parts exist and have been laid out with non-zero heights.
 */
internal fun MainActivity.adjustBrowserWindow() {
    if (!browserPageIsInit() || !titleBarIsInit() || !inputBarIsInit()) return
    if (root.height <= 0 || titleBar.height <= 0 || inputBar.height <= 0) return
    // Example at density 3: with main.top 0 and titleBar.bottom 168, top = 168 + 18 = 186.
    val top = main.top + titleBar.bottom + dp(6)
    val bar = Rect(0, 0, inputBar.width, inputBar.height)
    // inputBar is nested, so its bounds are converted into root coordinates before measuring from
    // the root's bottom.
    root.offsetDescendantRectToMyCoords(inputBar, bar)
    // 网页底部伸到输入栏圆角下面，输入栏画在网页之上
    val bottom = (root.height - bar.top - dp(16)).coerceAtLeast(0)
    val page = browserPage.root
    val lp = page.layoutParams as? FrameLayout.LayoutParams ?: return
    // The layout params are reassigned only when a margin changed, so repeated calls don't request
    // a layout each time.
    if (lp.topMargin != top || lp.bottomMargin != bottom) {
        lp.topMargin = top
        lp.bottomMargin = bottom
        page.layoutParams = lp
    }
    // Places the caption pill 48dp above the input bar's top edge.
    browserCaption?.translationY = (bar.top - dp(40) - dp(8)).toFloat()
    captionPanel?.translationY = (top + dp(4)).toFloat()
}

/** 浏览器打开时顶/底栏改为不透明，关闭后恢复聊天皮肤；字幕随之显隐。 */
internal fun MainActivity.applyBrowserBarMode(on: Boolean) {
    if (on) {
        if (titleBarIsInit() && titleBarBgIsInit()) {
            titleBarBg.setColor(Ui.BG); titleBarBg.alpha = 255; titleBar.background = titleBarBg
        }
        if (inputBarIsInit() && inputBarBgIsInit()) {
            inputBarBg.setColor(Ui.BG); inputBarBg.alpha = 255; inputBar.background = inputBarBg
        }
        if (attachRowIsInit()) { attachRowBg.alpha = 255; attachRow.background = attachRowBg }
        if (inputIsInit()) input.background = inputPillBg(Ui.INPUT_BG)
        browserCaption?.visibility = View.VISIBLE
        refreshBrowserCaption()
    } else {
        // applyBarStyle restores the chat skin that the branch above overrode.
        applyBarStyle()
        browserCaption?.visibility = View.GONE
        hideCaptionPanel()
    }
}

internal fun MainActivity.buildBrowserCaptionUi() {
    val frame = FrameLayout(this).apply { visibility = View.GONE; clipChildren = false }
    frame.addView(TextView(this).apply {
        tag = CAPTION_TEXT_TAG
        textSize = 12f
        setTextColor(0xFFFFFFFF.toInt())
        maxLines = 1
        // Ellipsizing at the start keeps the end of the line, where the newest text is.
        ellipsize = android.text.TextUtils.TruncateAt.START
        gravity = Gravity.CENTER_VERTICAL
        maxWidth = resources.displayMetrics.widthPixels - dp(48)
        setPadding(dp(14), dp(6), dp(14), dp(6))
        background = rounded(dp(16), 0xCC202124.toInt())
        elevation = dp(4).toFloat()
        visibility = View.GONE
        setOnClickListener { showCaptionPanel() }
    }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    browserCaption = frame
}

internal fun MainActivity.buildCaptionPanelUi() {
    captionMask = View(this).apply {
        setBackgroundColor(0x66000000)
        visibility = View.GONE
        setOnClickListener { hideCaptionPanel() }
    }
    val card = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        background = rounded(dp(16), Ui.SURFACE)
        elevation = dp(8).toFloat()
    }
    card.addView(TextView(this).apply {
        text = TitleConfig.mainTitle()
        textSize = 13f; setTextColor(Ui.SUB)
        setPadding(0, 0, 0, dp(6))
    })
    // The reply body scrolls once it exceeds half the screen height.
    val scroll = Ui.MaxHeightScrollView(this, resources.displayMetrics.heightPixels / 2)
    scroll.addView(TextView(this).apply {
        tag = CAPTION_BODY_TAG
        textSize = 14f; setTextColor(Ui.TEXT)
        setLineSpacing(dp(2).toFloat(), 1.2f)
        setTextIsSelectable(true)
    }, FrameLayout.LayoutParams(-1, -2))
    card.addView(scroll, LinearLayout.LayoutParams(-1, -2))
    captionPanel = FrameLayout(this).apply {
        visibility = View.GONE
        setPadding(dp(12), 0, dp(12), 0)
        addView(card, FrameLayout.LayoutParams(-1, -2))
    }
}

/** 字幕：当前回复最新的一行（正文、思考片段或工具名）。 */
internal fun MainActivity.refreshBrowserCaption() {
    val tv = browserCaption?.findViewWithTag<TextView>(CAPTION_TEXT_TAG) ?: return
    val h = activeAiHolder
    // Only the last timeline event decides the line. Content text yields its last line:
    // "Hi\nthere\n" trims to "Hi\nthere" and gives "there". A thinking block yields a snippet of
    // its tail with newlines turned into spaces.
    val line = when (val ev = h?.timelineEvents?.lastOrNull()) {
        is AiBubbleHolder.ContentBlock -> ev.text.toString().trim().substringAfterLast('\n').trim()
        is AiBubbleHolder.ThinkingBlock -> h.snippet(AiBubbleLoadingKt.tailThinking(h, ev).replace("\n", " ").trim())
        is AiBubbleHolder.ToolBlock -> getString(R.string.tool_title, ev.name)
        else -> ""
    }
    tv.text = line
    // A blank line hides the pill but keeps the caption frame itself visible.
    tv.visibility = if (line.isBlank()) View.GONE else View.VISIBLE
    // While the panel is open it is refilled on every refresh, so it follows the streaming reply.
    if (captionPanel?.visibility == View.VISIBLE) fillCaptionPanel()
}

private fun MainActivity.fillCaptionPanel() {
    val body = captionPanel?.findViewWithTag<TextView>(CAPTION_BODY_TAG) ?: return
    val h = activeAiHolder
    // With no active reply, the panel shows the last stored assistant message, or nothing if there
    // is none. During a reply it shows the content, or the thinking text while the content is
    // still blank.
    val text = if (h == null) messages.lastOrNull { it.role == "assistant" }?.content.orEmpty()
    else h.contentSnapshot().ifBlank { thinkingSnapshot(h) }
    body.text = ModeConfig.stripChatProtocolPrefix(text)
}

private fun MainActivity.showCaptionPanel() {
    val panel = captionPanel ?: return
    fillCaptionPanel()
    // Positions the panel below the title bar before it fades in.
    adjustBrowserWindow()
    captionMask?.apply { alpha = 0f; visibility = View.VISIBLE; animate().alpha(1f).setDuration(180).start() }
    panel.alpha = 0f
    panel.visibility = View.VISIBLE
    panel.animate().alpha(1f).setDuration(180).start()
}

private fun MainActivity.hideCaptionPanel() {
    val panel = captionPanel ?: return
    // Returning when already hidden keeps repeated calls from restarting the fade.
    if (panel.visibility != View.VISIBLE) return
    captionMask?.visibility = View.GONE
    // The mask disappears at once, while the panel fades out over 150 ms and only then becomes
    // GONE.
    panel.animate().alpha(0f).setDuration(150).withEndAction { panel.visibility = View.GONE }.start()
}

/** 状态条「面板」按钮：开/合浏览页的汉堡面板。 */
internal fun MainActivity.toggleBrowserPanel() {
    // Does nothing unless the browser page exists and is open.
    if (!browserPageIsInit() || !browserPage.open) return
    if (browserPage.hamburgerOpen) browserPage.collapseHamburger()
    else root.post(MainActivityRunnable(this, 11))
}

fun expandBrowserHamburger(act: MainActivity) {
    // Does nothing when the page is missing, closed or already expanded, so repeated calls are
    // harmless.
    if (!act.browserPageIsInit() || !act.browserPage.open || act.browserPage.hamburgerOpen) return
    act.browserPage.expandHamburger()
}
