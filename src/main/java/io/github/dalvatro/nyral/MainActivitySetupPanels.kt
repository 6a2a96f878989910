/*
 * Builds the main activity's layered UI and wires the browser layer's callbacks. The pieces are
 * the bottom dock with its input card and attachment row, the side drawer, the browser segment in
 * the status bar, the token panel and the hamburger panel. Most views go into root, a FrameLayout,
 * where later children draw above earlier ones, so the order of addView calls sets the stacking.
 * The functions share views through MainActivity fields. The browser callbacks read browserBarSeg
 * and browserBarTakeover, so setupBrowserBar must have run before the browser page opens or
 * closes.
 */
package io.github.dalvatro.nyral

import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Value in dp, converted with dp() and set as the drawer mask's elevation.
 */
private const val DRAWER_MASK_ELEVATION_DP = 12

/**
 * Adds whichever caption layers exist, in this order: the 40dp caption bar, then the full-screen
 * mask, then the wrap-content panel. The panel therefore draws above the mask, and the mask above
 * the caption bar. A null layer is skipped.
 */
private fun mountBrowserCaptionLayers(a: MainActivity) {
    a.buildBrowserCaptionUi()
    a.browserCaption?.let { a.root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, a.dp(40))) }
    a.buildCaptionPanelUi()
    a.captionMask?.let { a.root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)) }
    a.captionPanel?.let { a.root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)) }
}


fun MainActivity.setupAttachPanelAndSideDrawer() {
    val a = this
    // dockContent 单容器（输入卡 + 附件条）
    a.dockContent.addView(a.inputBar)

    // 附件条：圆角仅在底部两侧
    a.attachRow = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(a.dp(12), 0, a.dp(12), a.dp(8))
        a.attachRowBg = GradientDrawable().apply {
            setColor(Ui.BG)
            val r = a.dp(16).toFloat()
            // The radii come in x/y pairs for the top-left, top-right, bottom-right and
            // bottom-left corners. The four zeros keep the top edge square so the row joins the
            // input card above it.
            cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
        }
        background = a.attachRowBg
    }
    // 相机/相册/文件入口等分宽度；模型不支持对应能力时点击弹出 toast 提示
    val camera = a.createAttachEntry(R.drawable.ic_upload_camera) {
        // Capabilities are read at click time, so a model change after setup takes effect without
        // rebuilding the row.
        if ("image" in ApiConfig.modelCapabilities(ApiConfig.providerId(), ApiConfig.model())) MainActivityPickersKt.launchCamera(a)
        else Toast.makeText(a, a.getString(R.string.mui_toast_cap_unsupported), Toast.LENGTH_SHORT).show()
    }
    // modelBtn goes in first and sits at the start of the row. Each entry is 0 wide with weight 1,
    // so the entries share the remaining width equally.
    a.attachRow.addView(a.modelBtn)
    a.attachCameraEntry = camera
    a.attachRow.addView(camera)
    val album = a.createAttachEntry(R.drawable.ic_upload_image) {
        val caps = ApiConfig.modelCapabilities(ApiConfig.providerId(), ApiConfig.model())
        // The album accepts a model with either the image or the video capability.
        if ("image" in caps || "video" in caps) MainActivityPickersKt.pickMedia(a)
        else Toast.makeText(a, a.getString(R.string.mui_toast_cap_unsupported), Toast.LENGTH_SHORT).show()
    }
    a.attachAlbumEntry = album
    a.attachRow.addView(album)
    // The file entry has no capability check and always opens the file picker.
    a.attachRow.addView(a.createAttachEntry(R.drawable.ic_upload_file) { MainActivityPickersKt.pickFile(a) })
    a.dockContent.addView(a.attachRow)
    // Runs after every entry exists and attachCameraEntry and attachAlbumEntry are set.
    a.refreshAttachRowCapability()
    a.refreshGateButtons()

    // 安全模式变化时在主线程刷新闸门按钮
    val modeListener: (String) -> Unit = { a.runOnUiThread(MainActivityRunnable(a, 8)) }
    a.gateModeListener = modeListener
    SecurityConfig.addModeListener(modeListener)

    // dockContent（输入卡 + 附件条）挂到底部浮层
    a.dockContent.elevation = a.dp(6).toFloat()
    a.overlayHost.addView(a.dockContent, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    // On every dock layout change, padShrinkAllowed is true only while applyBottomOcclusion(0)
    // runs, and pendingBottomPad is reset to -1 just before that call.
    a.dockContent.addOnLayoutChangeListener(MainLayoutChangeListener(a, 4))

    // A height of 0 with weight 1 makes bodyWrap fill whatever height main has left.
    a.main.addView(a.bodyWrap, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

    // 侧边抽屉：遮罩 + 面板
    a.drawerMask = View(a).apply { setBackgroundColor(0xFF000000.toInt()); alpha = 0f; visibility = View.GONE; clipToOutline = true; outlineProvider = object : ViewOutlineProvider() { override fun getOutline(view: View, outline: Outline) { outline.setRoundRect(0, 0, view.width, view.height, a.drawerRadiusPx().toFloat()) } }; elevation = a.dp(DRAWER_MASK_ELEVATION_DP).toFloat(); setOnClickListener { a.closeDrawer() } }
    a.root.addView(a.drawerMask, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    a.buildDrawer()
    // After it is added, the panel is moved to index 0 so it draws beneath every other child of
    // root.
    a.root.addView(a.drawerPanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START))
    // 侧边栏保持在底层，不要遮住输入栏
    if (a.root.indexOfChild(a.drawerPanel) != 0) { a.root.removeView(a.drawerPanel); a.root.addView(a.drawerPanel, 0) }
}

/**
 * Each entry is 40dp tall and weighted 1. Its icon box is 32dp with 7dp padding on each side,
 * which leaves an 18dp glyph tinted Ui.SUB.
 */
private fun MainActivity.createAttachEntry(iconRes: Int, onClick: () -> Unit) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    isClickable = true
    setPadding(0, dp(4), 0, dp(4))
    layoutParams = LinearLayout.LayoutParams(0, dp(40), 1f)
    Ui.press(this)
    setOnClickListener(AiBubbleActionClickListener(onClick, 13))
    addView(ImageView(this@createAttachEntry).apply {
        setImageResource(iconRes)
        setColorFilter(Ui.SUB)
        setPadding(dp(7), dp(7), dp(7), dp(7))
        layoutParams = LinearLayout.LayoutParams(dp(32), dp(32))
    })
}
/**
 * Builds a two-button segment, panel and takeover, hidden until the browser opens. A weighted
 * spacer pushes it to the end of statusWrap.
 */
fun MainActivity.setupBrowserBar() {
    val a = this
    a.browserBarSeg = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Keeps the RGB of Ui.PRIMARY and replaces its alpha with 0x33, about 20% opacity.
        background = GradientDrawable().apply { setColor((Ui.PRIMARY and 0x00FFFFFF) or 0x33000000); cornerRadius = a.dp(11).toFloat() }
        clipToOutline = true
        visibility = View.GONE
        layoutParams = LinearLayout.LayoutParams(-2, -1)
    }
    a.browserBarPanel = TextView(a).apply {
        text = a.getString(R.string.browser_panel)
        textSize = 11f
        setTextColor(Ui.PRIMARY)
        gravity = Gravity.CENTER
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        includeFontPadding = false
        setPadding(a.dp(12), 0, a.dp(12), 0)
        minWidth = a.dp(40)
        setOnClickListener { a.toggleBrowserPanel() }
        Ui.press(this)
        layoutParams = LinearLayout.LayoutParams(-2, -1)
    }
    a.browserBarTakeover = TextView(a).apply {
        text = a.getString(R.string.browser_takeover)
        textSize = 11f
        setTextColor(0xFFFFFFFF.toInt())
        gravity = Gravity.CENTER
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        includeFontPadding = false
        background = GradientDrawable().apply { setColor(Ui.PRIMARY) }
        setPadding(a.dp(12), 0, a.dp(12), 0)
        minWidth = a.dp(40)
        // Only toggles takeover. The label is updated in onTakeoverChange.
        setOnClickListener { a.browserPage.toggleTakeover() }
        Ui.press(this)
        layoutParams = LinearLayout.LayoutParams(-2, -1)
    }
    a.browserBarSeg.addView(a.browserBarPanel)
    a.browserBarSeg.addView(a.browserBarTakeover)
    // statusSpacer 占满剩余宽度，浏览器分段按钮排在其后
    a.statusSpacer = View(a).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) }
    a.statusWrap.addView(a.statusSpacer)
    a.statusWrap.addView(a.browserBarSeg)
}

/**
 * browserPage.root is added before main, so main draws above the browser page. The caption layers
 * are mounted afterwards and draw above both.
 */
fun MainActivity.setupBrowserLayerAndCallbacks() {
    val a = this
    a.root.addView(a.browserPage.root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END))
    a.root.addView(a.main)
    MainActivitySecuritySheetKt.ensureSecuritySheetHost(a)
    // Posting defers the first security-row sync until chatRec's queue runs.
    a.chatRec.post(MainActivityRunnable(a, 17))
    mountBrowserCaptionLayers(a)
    a.browserPage.onPreOpen = {
        a.setChatFloatMode(true)
        a.browserPage.setBottomTakeoverVisible(false)
        a.adjustBrowserWindow()
    }
    // Before closing, cancels chatRec animations, hides the status bar, restores the welcome intro
    // when there are no messages, and fades the caption out over 280ms.
    a.browserPage.onPreClose = {
        a.chatRec.animate().cancel()
        a.statusWrap.visibility = View.GONE
        a.chatRec.visibility = View.VISIBLE
        if (a.messages.isEmpty()) a.appendWelcomeIntro()
        a.browserCaption?.animate()?.alpha(0f)?.setDuration(280)?.setInterpolator(DecelerateInterpolator(1.2f))?.start()
    }
    a.browserPage.onOpenChange = { open ->
        if (open) {
            a.removeWelcomeIntro()
            a.setChatFloatMode(true)
            a.browserPage.setBottomTakeoverVisible(false)
            // The label follows the current takeover state whenever the page opens.
            a.browserBarTakeover.text = a.getString(if (a.browserPage.taken) R.string.browser_giveback else R.string.browser_takeover)
            a.browserBarSeg.visibility = View.VISIBLE
            a.statusWrap.visibility = View.VISIBLE
            a.adjustBrowserWindow()
            // Matches the browser page to main's sink. For example, mainSinkP 0.5 gives a scale of
            // 1 − 0.5 × 0.12 = 0.94 and a downward shift of 12dp.
            if (a.mainSinkP > 0f) {
                val scale = 1f - a.mainSinkP * 0.12f
                a.browserPage.root.scaleX = scale
                a.browserPage.root.scaleY = scale
                a.browserPage.root.translationY = a.mainSinkP * a.dp(24).toFloat()
            }
        } else {
            a.setChatFloatMode(false)
            a.main.visibility = View.VISIBLE
            a.chatRec.visibility = View.VISIBLE
            a.browserPage.setBottomTakeoverVisible(false)
            if (a.messages.isEmpty()) a.appendWelcomeIntro()
        }
    }
    // INVISIBLE rather than GONE, so chatRec keeps its layout space while hidden.
    a.browserPage.onTakeoverChange = { taken ->
        a.chatRec.visibility = if (taken || a.browserPage.open) View.INVISIBLE else View.VISIBLE
        a.browserBarTakeover.text = a.getString(if (taken) R.string.browser_giveback else R.string.browser_takeover)
        a.browserPage.setBottomTakeoverVisible(false)
    }
    a.browserPage.onHamburgerChange = { _ -> a.browserPage.setBottomTakeoverVisible(false) }

    // Refits the browser window whenever the input bar's size changes, but only while the page is
    // open.
    a.inputBar.addOnLayoutChangeListener(MainLayoutChangeListener(a, 3))
}

fun refreshSecurityRows(a: MainActivity) {
    MainActivitySecurityRowsKt.syncSecurityRows(a, SecurityUi.snapshot())
}

fun onEntryClick(onClick: () -> Unit, v: View) {
    onClick()
}

fun onAttachPanelLayoutChange(a: MainActivity, v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
    a.padShrinkAllowed = true
    a.pendingBottomPad = -1
    a.applyBottomOcclusion(0)
    a.padShrinkAllowed = false
}

fun onBrowserRootLayoutChange(a: MainActivity, v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
    if (a.browserPage.open) a.adjustBrowserWindow()
}

fun onHamburgerLayoutChange(a: MainActivity, v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
    val root = a.browserPage.root
    if (root.isAttachedToWindow && r - l > 0 && b > 0) { try { root.systemGestureExclusionRects = listOf(Rect(r - l - a.dp(72), 0, r - l, b)) } catch (_: Exception) {} }
}

/**
 * Resets main's bottom margin, cancels running fades and sets alpha back to 1, so a fade cut short
 * cannot leave statusWrap or the caption transparent. It then swaps visibility between the chat
 * list and the browser status items.
 */
private fun MainActivity.setChatFloatMode(on: Boolean) {
    (main.layoutParams as FrameLayout.LayoutParams).bottomMargin = 0
    // Assigning the same params object back makes the view request a new layout with the changed
    // margin.
    main.layoutParams = main.layoutParams
    statusWrap.animate().cancel()
    browserCaption?.animate()?.cancel()
    statusWrap.alpha = 1f
    browserCaption?.alpha = 1f
    chatRec.visibility = if (on) View.INVISIBLE else View.VISIBLE
    browserBarSeg.visibility = if (on) View.VISIBLE else View.GONE
    statusWrap.visibility = if (on) View.VISIBLE else View.GONE
    statusModel.visibility = if (on) View.GONE else View.VISIBLE
    statusCtx.visibility = if (on) View.GONE else View.VISIBLE
    applyBrowserBarMode(on)
}

fun MainActivity.setupTokenAndHamburgerPanels() {
    // The transparent full-screen mask catches outside taps and hides the token panel.
    tokenMask = View(this).apply { setBackgroundColor(0); visibility = View.GONE; setOnClickListener { this@setupTokenAndHamburgerPanels.hideTokenPanel() } }
    root.addView(tokenMask, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    root.addView(buildTokenPanel(), FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
    // 汉堡层从浏览页搬到 root：蒙版全屏 + 面板居中
    browserPage.root.removeView(browserPage.hamburgerMask)
    // Moving the hamburger views to root puts them above everything added to root earlier. The
    // panel is 300dp wide and 78% of the display height, centred.
    browserPage.root.removeView(browserPage.hamburgerPanel)
    root.addView(browserPage.hamburgerMask, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    root.addView(browserPage.hamburgerPanel, FrameLayout.LayoutParams(dp(300), resources.displayMetrics.heightPixels * 78 / 100, Gravity.CENTER))
    // A centred panel of width P on a display of width W has its left edge at (W − P)/2. Adding (P
    // + W)/2 moves that edge to W, just off the right side. For example, with W 1080 and P 900 the
    // shift is 990, which puts the left edge at 90 + 990 = 1080.
    browserPage.hamburgerPanel.translationX = (dp(300) + resources.displayMetrics.widthPixels) / 2f
    // 右缘 72dp 排除系统返回手势
    browserPage.root.addOnLayoutChangeListener(MainLayoutChangeListener(this, 2))
}
