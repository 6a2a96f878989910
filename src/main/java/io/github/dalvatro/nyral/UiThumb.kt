/*
 * Shared state of the chat list's media thumbnails. sScrolling is set by the chat list's scroll
 * listener while it moves and sBatchLoad while a history batch is being bound; video bubbles and
 * thumbnail refreshes hold back while either is set. A key is pending while UiThumbBg builds its
 * thumbnail; registerThumbRefresh queues a callback that runs on the main thread once that key is
 * finished (built or given up), deferred until the list is idle.
 */
package io.github.dalvatro.nyral

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

@Volatile var sScrolling: Boolean = false
@Volatile var sBatchLoad: Boolean = false

/** Keys whose thumbnail job is queued or running. */
internal val thumbPendingKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

private val thumbRefreshCallbacks = HashMap<String, MutableList<() -> Unit>>()
private val thumbMain = Handler(Looper.getMainLooper())
// How long a refresh waits before looking again while the list is scrolling or batch loading.
private const val REFRESH_RETRY_MS = 120L

/** 该附件的视频缩略图是否仍在生成中。 */
fun String.isThumbPending(): Boolean = this in thumbPendingKeys

/**
 * Runs cb on the main thread when the thumbnail for key is finished. A key that is no longer
 * pending gets cb right away (posted), so a job that ends between the caller's check and this
 * call is not missed.
 */
fun registerThumbRefresh(key: String, cb: () -> Unit) {
    val queued = synchronized(thumbRefreshCallbacks) {
        if (key in thumbPendingKeys) { thumbRefreshCallbacks.getOrPut(key) { ArrayList() }.add(cb); true } else false
    }
    if (!queued) thumbMain.post { cb() }
}

/** Called by the thumbnail job when key is done; runs its callbacks once the list is idle. */
internal fun fireThumbRefresh(key: String) {
    val cbs = synchronized(thumbRefreshCallbacks) { thumbRefreshCallbacks.remove(key) } ?: return
    thumbMain.post(object : Runnable {
        override fun run() {
            if (sScrolling || sBatchLoad) { thumbMain.postDelayed(this, REFRESH_RETRY_MS); return }
            for (cb in cbs) runCatching { cb() }
        }
    })
}
