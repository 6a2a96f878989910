/*
 * The AI's writes into the page: typing into element i, and uploading a file through element i.
 * runPageActionOnUi (posted by SettingsRowRunnable) is the UI half of both; br carries
 * [index, text or file uri, result]. An upload is staged on the page, then element i is tapped,
 * and the WebView's file chooser takes the staged file instead of opening a picker.
 */
package io.github.dalvatro.nyral

import android.net.Uri
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

fun BrowserPage.typeIndex(i: Int, t: String): String {
    indexError(i, "输入失败")?.let { return it }
    val br = arrayOf(i.toString(), t, "")
    if (!awaitUi(4000L) { SettingsRowRunnable(false, this, br, it, 2) }) return "输入失败: 页面 4 秒内无响应"
    return br[2]
}

/** p is an attachment (att://…) or a file name in the work folder. */
fun BrowserPage.uploadIndex(i: Int, p: String): String {
    indexError(i, "上传失败")?.let { return it }
    val uri = uploadUri(p) ?: return "上传失败: 未找到文件 $p (可用附件 att://… 或工作目录中的文件名)"
    val br = arrayOf(i.toString(), uri.toString(), "")
    if (!awaitUi(4000L) { SettingsRowRunnable(true, this, br, it, 2) }) return "上传失败: 页面 4 秒内无响应"
    if (br[2].isNotEmpty()) return br[2]
    val picked = CountDownLatch(1)
    uploadLatch = picked
    val click = clickIndex(i)
    val ok = try { picked.await(3000L, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) { false }
    uploadLatch = null
    pendingUpload = null
    return if (ok) "已把 $p 选入 [$i] 的文件框; 页面如需确认, 再点击其上传/提交按钮"
    else "上传失败: 点击 [$i] 后页面没有弹出文件选择($click), 请改选页面上的上传按钮"
}

/** UI half of typeIndex (flag false) and of staging an upload (flag true); br[2] gets the result. */
fun runPageActionOnUi(flag: Boolean, page: BrowserPage, br: Array<String>, latch: CountDownLatch) {
    val i = br[0].toIntOrNull() ?: -1
    val fail = if (flag) "上传失败: " else "输入失败: "
    if (page.web == null) {
        br[2] = fail + page.act.getString(R.string.br_click_view_not_ready)
        latch.countDown()
        return
    }
    if (flag) {
        page.bridge.evaluate(BrowserPageJsBridge.existsScript(i)) { r ->
            // An empty result tells uploadIndex to go on with the tap.
            if (r == true) page.pendingUpload = Uri.parse(br[1])
            else br[2] = fail + "未找到元素 [$i], 页面可能已变化, 请重新 scan"
            latch.countDown()
        }
        return
    }
    page.bridge.evaluate(BrowserPageJsBridge.typeScript(i, br[1])) { r ->
        br[2] = when (r) {
            "ok" -> "已在 [$i] 输入: " + br[1].take(60)
            "not_input" -> fail + "[$i] 不是输入框, 请选 input/textarea 类元素"
            "missing" -> fail + "未找到元素 [$i], 页面可能已变化, 请重新 scan"
            else -> fail + "页面脚本无结果(页面可能仍在加载)"
        }
        latch.countDown()
    }
}

private fun BrowserPage.indexError(i: Int, fail: String): String? {
    val n = elements.length()
    return when {
        n == 0 -> "$fail: 还没有元素编号, 请先 browser(action=scan)"
        i !in 0 until n -> "$fail: 序号 $i 超出范围(共 $n 个), 请重新 scan"
        else -> null
    }
}

private fun BrowserPage.uploadUri(p: String): Uri? {
    val s = p.trim()
    if (s.isEmpty()) return null
    if (s.startsWith("att://")) {
        val f = AttachmentStore.fileOf(act, s.removePrefix("att://")) ?: return null
        return if (f.isFile) Uri.fromFile(f) else null
    }
    return WorkDir.publicUri(act, s)
}
