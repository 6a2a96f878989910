/*
 * Builds the browser page's WebView: settings, the client that tracks loading for waitLoaded and
 * keeps app-launching links out, the chrome client that reports progress and title and hands a
 * pending AI upload to the page's file chooser, and the touch gate. Until the user takes over, the
 * page belongs to the AI: a finger on it only brings up the 接管 pill.
 */
package io.github.dalvatro.nyral

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray

@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
internal fun createWeb(page: BrowserPage): WebView {
    val w = WebView(page.act)
    w.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        useWideViewPort = true
        loadWithOverviewMode = true
        builtInZoomControls = true
        displayZoomControls = false
        allowFileAccess = false
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        setSupportMultipleWindows(false)
    }
    // 第三方 Cookie 放行, 否则多数站点的跨域登录保存不下来
    CookieManager.getInstance().setAcceptThirdPartyCookies(w, true)
    w.setBackgroundColor(Color.WHITE)
    w.webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // 只在页内打开网页; intent:、weixin: 等唤起应用的链接不跟随
            val scheme = request.url.scheme?.lowercase() ?: return true
            return scheme != "http" && scheme != "https"
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            page.loading = true
            page.pageUrl = url ?: ""
            // A new document drops the numbering of the old one.
            page.elements = JSONArray()
            page.clearHighlight()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            page.loading = false
            page.pageUrl = url ?: ""
            page.pageTitle = view.title ?: ""
            page.bridge.onPageFinished()
            page.refreshHamburger()
            page.setAction(page.act.getString(R.string.br_opened, page.pageTitle.ifBlank { page.pageUrl }))
        }
    }
    w.webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            page.pageProgress = newProgress
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            page.pageTitle = title ?: ""
            page.refreshHamburger()
        }

        override fun onShowFileChooser(
            view: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // Only an upload the AI prepared is answered here; the page's own choosers fall back
            // to the WebView default.
            val u = page.pendingUpload ?: return false
            page.pendingUpload = null
            filePathCallback.onReceiveValue(arrayOf(u))
            page.uploadLatch?.countDown()
            return true
        }
    }
    w.setOnTouchListener(ActionTouchListener(0, page))
    return w
}

/**
 * Touch gate on the WebView. Taken over, or the AI's own tap: the page gets the event. Otherwise
 * the event is eaten and a lifted finger shows the 接管 pill.
 */
fun onPageTouch(page: BrowserPage, v: View, e: MotionEvent): Boolean {
    if (page.taken || page.aiTouch) return false
    if (e.actionMasked == MotionEvent.ACTION_UP) page.setBottomTakeoverVisible(true)
    return true
}

/** Reloads the page; the hamburger's 刷新 posts it through TargetRunnable. */
fun refreshWebView(w: WebView) {
    w.reload()
}
