/*
 * Holds shared hint text for a closed browser and for user takeover.
 */
package io.github.dalvatro.nyral;

public final class BrowserPageKt {

    public static final String BROWSER_CLOSED_HINT = "浏览器已关闭, 请先用 browser(action=open) 打开目标页面";

    public static final String TAKEN_HINT = "用户已接管, 操作暂停。不要重试, 等用户交还后再继续";
}
