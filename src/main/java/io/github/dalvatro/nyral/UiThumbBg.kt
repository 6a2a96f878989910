/*
 * Video thumbnails built in the background. decodeVideoThumbnailBg answers from the memory cache
 * or the disk cache (cacheDir/vthumb) and otherwise queues a ThumbJob on one low-priority worker
 * and returns null; the key (the attachment's file name) is pending until the job ends, and the
 * callbacks registered in UiThumb then re-render the bubbles. A job tries its rounds in order on
 * the worker: round 0 grabs a frame with MediaMetadataRetriever, round 1 decodes one with
 * MediaCodec. When both fail, round 2 runs on the main thread: a muted ExoPlayer (holding an
 * ExoGate slot) renders the video into a small SurfaceView laid off-screen over the activity, and
 * its first frame is copied out with PixelCopy, or the attempt is cancelled after a few seconds.
 * A key whose every round failed is not tried again in this process, so its bubble stays a file
 * card.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

private const val THUMB_TAG = "UiThumb"
private const val LAST_WORKER_ROUND = 1
// How long the ExoPlayer round may wait for its first frame.
private const val EXO_TIMEOUT_MS = 4000L

private val thumbMem = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 24).toInt()) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
}
private val thumbFailed: MutableSet<String> = ConcurrentHashMap.newKeySet()
private val thumbWorker = Executors.newSingleThreadExecutor { r ->
    Thread(r, "nyral-thumb").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
}
@Volatile private var thumbDir: File? = null
private val thumbMainHandler = Handler(Looper.getMainLooper())
// The generation of each key's running ExoPlayer round; a step of an older one is ignored.
private val exoGen = ConcurrentHashMap<String, String>()

// The disk name carries the video's size, so a different file under the same key gets its own.
private fun thumbFileOf(dir: File, key: String, f: File): File = File(dir, "${key}_${f.length()}.jpg")

private fun dirOf(ctx: Context): File = File(ctx.applicationContext.cacheDir, "vthumb").also { thumbDir = it }

// Without a context yet, the chat screen's cache dir is used.
private fun knownDir(): File? = thumbDir ?: MainActivity.instance?.let { dirOf(it) }

/**
 * Returns the thumbnail of video f when one is cached (memory, then disk), else queues a job
 * for it and returns null. density sets the size a disk thumbnail is decoded at.
 */
fun decodeVideoThumbnailBg(f: File, density: Float, act: Activity): Bitmap? {
    val key = f.name
    thumbMem.get(key)?.let { if (!it.isRecycled) return it }
    loadDiskThumb(dirOf(act), key, f, (480 * density).toInt())?.let { return it }
    if (key in thumbFailed || !f.isFile) return null
    if (thumbPendingKeys.add(key)) {
        // The activity goes into the job because the ExoPlayer round needs its window.
        val job = ThumbJob(act, f, key, 0)
        thumbWorker.execute(TargetRunnable(13, job))
    }
    return null
}

/** Cached thumbnail of f (memory or disk) without starting a job; null when there is none. */
fun peekVideoThumb(f: File): Bitmap? {
    thumbMem.get(f.name)?.let { if (!it.isRecycled) return it }
    val dir = knownDir() ?: return null
    return loadDiskThumb(dir, f.name, f, 1440)
}

private fun loadDiskThumb(dir: File, key: String, f: File, targetPx: Int): Bitmap? {
    val tf = thumbFileOf(dir, key, f)
    if (!tf.isFile) return null
    return try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(tf.absolutePath, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= targetPx.coerceAtLeast(240)) sample *= 2
        BitmapFactory.decodeFile(tf.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?.also { thumbMem.put(key, it) }
    } catch (e: Exception) {
        Log.w(THUMB_TAG, "读取缩略图缓存失败 $key: ${e.message}")
        null
    }
}

/**
 * Runs a job's worker rounds from job.round on until one gives a frame; when none does, hands
 * the job to the ExoPlayer round on the main thread.
 */
fun runThumbJob(job: ThumbJob) {
    var bmp: Bitmap? = null
    try {
        var round = job.round
        while (bmp == null && round <= LAST_WORKER_ROUND) {
            bmp = buildThumb(job.ctx, job.f, job.key, round)
            round++
        }
    } catch (e: Exception) {
        Log.w(THUMB_TAG, "缩略图任务异常 ${job.key}: ${e.message}")
    }
    if (bmp != null) finishThumbJob(job, bmp)
    else thumbMainHandler.post { startExoRound(job) }
}

/** Caches and saves a result (or records the failure), then ends the key's pending state. */
private fun finishThumbJob(job: ThumbJob, bmp: Bitmap?) {
    if (bmp != null) {
        thumbMem.put(job.key, bmp)
        if (Looper.myLooper() == Looper.getMainLooper()) thumbWorker.execute(ActionRunnable(job.ctx, job.key, job.f, 15))
        else saveThumb(job.key, job.ctx, job.f)
    } else {
        thumbFailed.add(job.key)
        Log.w(THUMB_TAG, "视频缩略图全部失败 ${job.key}")
    }
    thumbPendingKeys.remove(job.key)
    fireThumbRefresh(job.key)
}

// Round 2 setup, on the main thread. Without a live activity or a free ExoGate slot the job ends
// as failed.
private fun startExoRound(job: ThumbJob) {
    val act = (job.ctx as? Activity)?.takeIf { !it.isFinishing && !it.isDestroyed }
        ?: MainActivity.instance?.takeIf { !it.isFinishing && !it.isDestroyed }
    val bg = act?.window?.decorView as? ViewGroup
    if (act == null || bg == null || !ExoGate.INSTANCE.tryAcquire(job)) { finishThumbJob(job, null); return }
    val gen = job.key + "#" + System.nanoTime()
    exoGen[job.key] = gen
    val cancelled = AtomicBoolean(false)
    val d = act.resources.displayMetrics.density
    val surface = SurfaceView(act).apply { translationX = -4000f * d }
    val player: ExoPlayer
    try {
        bg.addView(surface, FrameLayout.LayoutParams((160 * d).toInt(), (90 * d).toInt()))
        player = ExoPlayer.Builder(act).build()
    } catch (e: Exception) {
        Log.w(THUMB_TAG, "ExoPlayer 取帧无法开始 ${job.key}: ${e.message}")
        runCatching { bg.removeView(surface) }
        exoGen.remove(job.key)
        ExoGate.INSTANCE.release(job)
        finishThumbJob(job, null)
        return
    }
    player.volume = 0f
    player.setVideoSurfaceView(surface)
    player.addListener(object : Player.Listener {
        override fun onRenderedFirstFrame() {
            // A short pause lets the frame reach the surface before it is copied.
            thumbMainHandler.postDelayed(MainKeyboardInsetsTask(gen, job, cancelled, player, bg, surface), 60)
        }
        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
            cancelled.set(true)
            runThumbJob(gen, job, cancelled, player, bg, surface)
        }
    })
    player.setMediaItem(MediaItem.fromUri(Uri.fromFile(job.f)))
    player.prepare()
    thumbMainHandler.postDelayed({
        cancelled.set(true)
        runThumbJob(gen, job, cancelled, player, bg, surface)
    }, EXO_TIMEOUT_MS)
}

/**
 * Round 2 finish, on the main thread; the first call for a generation wins. Unless cancelled it
 * copies the surface's current frame at the video's size (fitted to the thumbnail size); in
 * every case it then releases the player and its ExoGate slot and removes the surface.
 */
fun runThumbJob(gen: String, job: ThumbJob, cancelled: AtomicBoolean, player: ExoPlayer, bg: ViewGroup, surface: SurfaceView) {
    if (!exoGen.remove(job.key, gen)) return
    // Each cleanup step runs even when an earlier one throws.
    val cleanupSteps = RunnableArrayTask(arrayOf(
        Runnable { player.release() },
        Runnable { bg.removeView(surface) },
        Runnable { ExoGate.INSTANCE.release(job) },
    ), 0)
    fun cleanup() = cleanupSteps.run()
    val vs = player.videoSize
    if (cancelled.get() || vs.width <= 0 || vs.height <= 0 || !surface.holder.surface.isValid) {
        cleanup()
        finishThumbJob(job, null)
        return
    }
    val maxSide = (job.ctx.resources.displayMetrics.widthPixels * 0.8f).toInt().coerceIn(240, 960)
    val s = minOf(1f, maxSide.toFloat() / maxOf(vs.width, vs.height))
    val bmp = Bitmap.createBitmap((vs.width * s).toInt().coerceAtLeast(1), (vs.height * s).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    try {
        PixelCopy.request(surface, bmp, { res ->
            cleanup()
            if (res == PixelCopy.SUCCESS) finishThumbJob(job, bmp) else { bmp.recycle(); finishThumbJob(job, null) }
        }, thumbMainHandler)
    } catch (e: Exception) {
        Log.w(THUMB_TAG, "PixelCopy 失败 ${job.key}: ${e.message}")
        cleanup()
        bmp.recycle()
        finishThumbJob(job, null)
    }
}

/**
 * One worker round for video f, scaled so its long side fits 80% of the screen width (at most
 * 960 px). Round 0 uses MediaMetadataRetriever, round 1 MediaCodec (first frame, then 1 s).
 */
fun buildThumb(ctx: Context, f: File, key: String, round: Int): Bitmap? {
    val frame = try {
        when (round) {
            0 -> {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(f.absolutePath)
                    retrieveFrameRetry(mmr, f)
                } finally {
                    try { mmr.release() } catch (_: Exception) {}
                }
            }
            else -> videoFrameMc(f, 0L) ?: videoFrameMc(f, 1000L)
        }
    } catch (e: Exception) {
        Log.w(THUMB_TAG, "取帧失败 key=$key round=$round: ${e.message}")
        null
    } ?: return null
    val maxSide = (ctx.resources.displayMetrics.widthPixels * 0.8f).toInt().coerceIn(240, 960)
    val long = maxOf(frame.width, frame.height)
    if (long <= maxSide) return frame
    val s = maxSide.toFloat() / long
    val scaled = Bitmap.createScaledBitmap(frame, (frame.width * s).toInt().coerceAtLeast(1), (frame.height * s).toInt().coerceAtLeast(1), true)
    if (scaled != frame) frame.recycle()
    return scaled
}

/** Writes the memory thumbnail of key to the disk cache as JPEG; nothing to write is a no-op. */
fun saveThumb(key: String, ctx: Context, f: File) {
    val bmp = thumbMem.get(key) ?: return
    val dir = dirOf(ctx)
    try {
        if (!dir.isDirectory) dir.mkdirs()
        // Older thumbnails of the same key (another file size) are replaced.
        dir.listFiles { x -> x.name.startsWith(key + "_") }?.forEach { it.delete() }
        val tmp = File(dir, "$key.tmp")
        FileOutputStream(tmp).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        if (!tmp.renameTo(thumbFileOf(dir, key, f))) tmp.delete()
    } catch (e: Exception) {
        Log.w(THUMB_TAG, "缩略图写盘失败 $key: ${e.message}")
    }
}

// ── Step runners (RunnableArrayTask / ListRunnable): how a group of steps is ordered, threaded
// and waited for. A null entry is skipped, and a failing step is logged without stopping the rest.

private fun runStep(t: Runnable?) {
    if (t == null) return
    try { t.run() } catch (e: Exception) { Log.w(THUMB_TAG, "缩略图步骤异常: ${e.message}") }
}

/** Runs the steps one after another on the calling thread. */
fun runSerial(tasks: Array<Runnable?>) {
    for (t in tasks) runStep(t)
}

/** Runs the steps at the same time, one low-priority thread each, and waits until all have ended. */
fun runParallel(tasks: Array<Runnable?>) {
    val threads = tasks.filterNotNull().mapIndexed { i, t ->
        Thread({ runStep(t) }, "nyral-thumb-$i").apply { isDaemon = true; priority = Thread.MIN_PRIORITY; start() }
    }
    for (th in threads) try { th.join() } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return }
}

/** First pass of a job: its first step, run at once on the calling thread. */
fun runFirstPass(tasks: Array<Runnable?>) {
    runStep(tasks.getOrNull(0))
}

/** Second pass of a job: its remaining steps, in order on the calling thread. */
fun runSecondPass(tasks: Array<Runnable?>) {
    for (i in 1 until tasks.size) runStep(tasks[i])
}

/** Steps that follow a loaded thumbnail touch views, so they run in order on the main thread. */
fun runAfterLoad(tasks: Array<Runnable?>) {
    thumbMainHandler.post(RunnableArrayTask(tasks, 0))
}

/**
 * Steps that must follow pending disk writes go to the thumbnail worker, which runs its queue in
 * order, so they start only after every save queued before them.
 */
fun runAfterSave(tasks: Array<Runnable?>) {
    thumbWorker.execute(RunnableArrayTask(tasks, 0))
}

/** Runs each job's worker rounds in turn on the calling thread (the thumbnail worker). */
fun processThumbList(jobs: List<ThumbJob>) {
    for (job in jobs) runThumbJob(job)
}
