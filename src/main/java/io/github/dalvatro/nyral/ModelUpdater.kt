/*
 * Shared state of the model download in ModelDownload.kt: the application context whose filesDir
 * keeps the parts, the last failure message, and the test that tells a lost network from other
 * errors (which picks the retry back-off). md5 gives the hex digest that every length-and-MD5 check
 * there compares.
 */
package io.github.dalvatro.nyral

import android.content.Context
import java.io.File
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.UnknownHostException
import java.security.MessageDigest

object ModelUpdater {
    /** Application context; without it the part path is skipped. Set by NyralApp at the start. */
    @Volatile var app: Context? = null

    /** 最近一次下载失败的原因，供界面显示。 */
    @Volatile var lastError: String = ""

    /** 断网类错误（DNS 失败、连不上、无路由），沿 cause 链查找。 */
    fun isOffline(e: Throwable): Boolean {
        var t: Throwable? = e
        var depth = 0
        while (t != null && depth++ < 8) {
            if (t is UnknownHostException || t is NoRouteToHostException || t is ConnectException) return true
            if (t is SocketException && t.message?.contains("unreachable", ignoreCase = true) == true) return true
            t = t.cause
        }
        return false
    }
}

/** 文件 MD5，小写十六进制。 */
internal fun md5(f: File): String {
    val md = MessageDigest.getInstance("MD5")
    f.inputStream().use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
    }
    return md.digest().joinToString("") { "%02x".format(it) }
}
