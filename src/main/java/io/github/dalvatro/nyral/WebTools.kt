/*
 * Shared pieces of the web tools: the browser User-Agent that page fetches and downloads send, the
 * phrases that mark a login-expired page, and the site_auth entry point over WebFetchKt.
 */
package io.github.dalvatro.nyral

import android.content.Context

object WebTools {
    internal val UA: String =
        "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"

    // 页面含这些字样且请求带了站点 Cookie 时, 视为登录态失效
    internal val LOGIN_EXPIRED_HINTS: List<String> = listOf(
        "请登录", "请先登录", "重新登录", "登录已过期", "登录失效", "扫码登录",
        "please log in", "please sign in", "sign in to continue", "session expired", "login required",
    )

    /** site_auth: 站点 Cookie 的 list / set / del。 */
    fun siteAuth(context: Context, arg: String): String = WebFetchKt.webSiteAuth(context, arg)
}
