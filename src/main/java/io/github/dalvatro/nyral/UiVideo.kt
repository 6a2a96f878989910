/*
 * Turns PDFs and videos into images or numbers: page counts and single-page JPEG renders through
 * PdfRenderer, video duration and frame grabs through MediaMetadataRetriever, and a decode-based
 * frame grab. That grab feeds MediaExtractor samples into MediaCodec, renders to a
 * SurfaceTexture-backed Surface and reads the pixels back with PixelCopy. Each function opens and
 * releases its own native resources and shares no state with the others. On failure each returns 0
 * or null rather than throwing.
 */
package io.github.dalvatro.nyral

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.pdf.PdfRenderer
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.PixelCopy
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** PDF 页数；失败返 0。 */
internal fun pdfPageCount(f: File): Int {
    // Both are declared outside the try so that finally can close whatever was opened, even when
    // the PdfRenderer constructor throws. The renderer is closed before the descriptor it reads
    // from.
    var renderer: PdfRenderer? = null
    var pfd: ParcelFileDescriptor? = null
    try {
        pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
        renderer = PdfRenderer(pfd)
        return renderer.pageCount
    } catch (_: Exception) {
        return 0
    } finally {
        try { renderer?.close() } catch (_: Exception) {}
        try { pfd?.close() } catch (_: Exception) {}
    }
}

/**
 * 渲染 PDF 单页为 JPEG（长边不超过 maxDim，白底）；返回 (字节, 页数)。
 * 页码越界返 (null, 页数)；失败返 (null, 0)。超过 3MB 时降质重压。
 */
internal fun renderPdfPageJpeg(f: File, pageIndex: Int, maxDim: Int = 2048): Pair<ByteArray?, Int> {
    var renderer: PdfRenderer? = null
    var pfd: ParcelFileDescriptor? = null
    try {
        pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
        renderer = PdfRenderer(pfd)
        val pageCount = renderer.pageCount
        // An out-of-range index still reports the real page count, so callers can tell it apart
        // from a failed open, which returns 0.
        if (pageIndex < 0 || pageIndex >= pageCount) return Pair(null, pageCount)
        val page = renderer.openPage(pageIndex)
        try {
            val w = page.width
            val h = page.height
            // Only the longer side is capped. For example, a 3000x1500 page with maxDim 2048 gets
            // scale ≈0.683 and becomes 2048x1024, while smaller pages keep scale 1.
            val scale = if (maxOf(w, h) > maxDim) maxDim.toFloat() / maxOf(w, h) else 1f
            val bw = (w * scale).toInt()
            val bh = (h * scale).toInt()
            // coerceAtLeast(1) keeps createBitmap from getting a zero dimension when a tiny page
            // scales below one pixel.
            val bmp = Bitmap.createBitmap(bw.coerceAtLeast(1), bh.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            // The white fill gives the page a background, because render paints only page content
            // onto the bitmap.
            bmp.eraseColor(Color.WHITE)
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
            // If quality 82 produces more than 3 MB (3,145,728 bytes), the buffer is cleared and
            // recompressed once at quality 68. That second result is returned whatever its size.
            if (out.size() > 3 * 1024 * 1024) {
                out.reset()
                bmp.compress(Bitmap.CompressFormat.JPEG, 68, out)
            }
            val bytes = out.toByteArray()
            bmp.recycle()
            return Pair(bytes, pageCount)
        } finally {
            // The page must be closed before the outer finally closes the renderer that owns it.
            try { page.close() } catch (_: Exception) {}
        }
    } catch (e: Exception) {
        Log.w("UiKit", "renderPdfPageJpeg 失败 pageIndex=$pageIndex", e)
        return Pair(null, 0)
    } finally {
        try { renderer?.close() } catch (_: Exception) {}
        try { pfd?.close() } catch (_: Exception) {}
    }
}

/** 视频时长（毫秒）；失败返 0。 */
internal fun videoDurationMs(f: File): Long {
    return try {
        val r = MediaMetadataRetriever()
        try {
            try {
                // A read-only file descriptor is tried first, and any Throwable there falls back to
                // the path-based data source.
                ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> r.setDataSource(fd.fileDescriptor) }
            } catch (_: Throwable) {
                r.setDataSource(f.absolutePath)
            }
            // A missing or non-numeric duration key yields 0, the same value a failure returns.
            val duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            duration
        } finally { r.release() }
    } catch (_: Exception) {
        0L
    }
}

// 单帧多次重试：依次换取帧时间点与取帧选项，全败返 null
internal fun retrieveFrameRetry(mmr: MediaMetadataRetriever, f: File): Bitmap? {
    var lastErr: Throwable? = null
    // There are four attempts in order: the sync frame at 0 µs, the exact frame at 0 µs, the sync
    // frame near 1,000 µs and the closest frame near 5,000 µs. The first non-null bitmap wins.
    // Nulls and exceptions move on to the next attempt, and only the last exception is logged.
    for ((us, opt) in arrayOf(longArrayOf(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC.toLong()),
            longArrayOf(0, MediaMetadataRetriever.OPTION_CLOSEST.toLong()),
            longArrayOf(1_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC.toLong()),
            longArrayOf(5_000, MediaMetadataRetriever.OPTION_CLOSEST.toLong()))) {
        try { mmr.getFrameAtTime(us, opt.toInt())?.let { return it } } catch (t: Throwable) { lastErr = t }
    }
    Log.w("UiKit", "retrieveFrameRetry: 取帧全失败 path=${f.absolutePath}", lastErr); return null
}

/**
 * MediaCodec 解码取帧：MediaExtractor 选视频轨 → MediaCodec 解码到 SurfaceTexture →
 * PixelCopy 拷出位图；纯黑/全透明的纯色帧与过小帧丢弃。失败返 null。
 */
internal fun videoFrameMc(f: File, ms: Long): Bitmap? {
    // Negative ms is clamped to 0 and then converted to microseconds, so 1500 ms becomes 1,500,000
    // µs.
    val targetUs = (if (ms >= 0L) ms else 0L) * 1000L
    val ext = MediaExtractor()
    var st: SurfaceTexture? = null
    var surf: Surface? = null
    var codec: MediaCodec? = null
    var pcopyThread: HandlerThread? = null
    try {
        ext.setDataSource(f.absolutePath)
        // The first track whose MIME starts with "video/" is chosen. With none, null is returned
        // and finally still releases the extractor.
        val trackIdx = (0 until ext.trackCount).firstOrNull { ext.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true } ?: return null
        ext.selectTrack(trackIdx)
        val fmt = ext.getTrackFormat(trackIdx)
        val mime = fmt.getString(MediaFormat.KEY_MIME) ?: return null
        val width = fmt.getInteger(MediaFormat.KEY_WIDTH)
        val height = fmt.getInteger(MediaFormat.KEY_HEIGHT)
        // The buffer is sized to the track's width and height so that decoded frames match the
        // bitmap that PixelCopy fills below.
        st = SurfaceTexture(0).also { it.setDefaultBufferSize(width, height) }
        surf = Surface(st)
        codec = MediaCodec.createDecoderByType(mime)
        codec.configure(fmt, surf, null, 0)
        codec.start()
        // 跳到最近的关键帧，再解码到 targetUs
        ext.seekTo(targetUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        // The attempts counter caps the loop at 1000 passes, and each pass waits up to 10 ms for
        // input and 10 ms for output.
        val bi = MediaCodec.BufferInfo(); var inEos = false; var decodedOut = 0; var attempts = 0
        // The PixelCopy callback runs on this separate looper thread, so the decode thread can
        // block on the latch without deadlocking.
        pcopyThread = HandlerThread("pcopy"); pcopyThread.start(); val pcopyHandler =
            Handler(pcopyThread.looper)
        var picked: Bitmap? = null
        outer@ while (attempts++ < 1000) {
            if (!inEos) {
                val i = codec.dequeueInputBuffer(10_000L)
                if (i >= 0) {
                    val buf = codec.getInputBuffer(i) ?: continue@outer
                    val n = ext.readSampleData(buf, 0)
                    // A negative read means the samples are exhausted. One empty buffer is then
                    // queued with the end-of-stream flag, and inEos stops any further input.
                    if (n < 0) { codec.queueInputBuffer(i, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inEos = true }
                    else { codec.queueInputBuffer(i, 0, n, ext.sampleTime, 0); ext.advance() }
                }
            }
            when (val outIdx = codec.dequeueOutputBuffer(bi, 10_000L)) {
                // Once input has ended, an output timeout means nothing more is coming, so the
                // loop stops.
                MediaCodec.INFO_TRY_AGAIN_LATER -> if (inEos) break@outer
                // Format changes and any other negative info codes carry no frame and are skipped.
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED, in Int.MIN_VALUE..-1 -> {}
                else -> {
                    decodedOut++
                    if (bi.presentationTimeUs >= targetUs) {
                        codec.releaseOutputBuffer(outIdx, true)
                        // The 40 ms pause gives the rendered frame time to reach the surface
                        // before it is copied.
                        Thread.sleep(40)
                        // PixelCopy 拷贝当前 surface 像素，最多等 2 秒
                        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        val latch = CountDownLatch(1)
                        var ok = false
                        try {
                            PixelCopy.request(surf, bmp, PixelCopy.OnPixelCopyFinishedListener { res ->
                                ok = res == PixelCopy.SUCCESS
                                latch.countDown()
                            }, pcopyHandler)
                            latch.await(2L, TimeUnit.SECONDS)
                        } catch (pe: Throwable) {
                            Log.w("UiKit", "videoFrameMc: PixelCopy err: ${pe.message}")
                        }
                        if (ok) picked = bmp else bmp.recycle()
                        // The loop ends after the first target frame whether the copy succeeded or
                        // not, and no later frame is tried.
                        break@outer
                    }
                    codec.releaseOutputBuffer(outIdx, false)
                    // Reaching end of stream before the target yields no frame.
                    if (bi.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break@outer
                }
            }
        }
        pcopyThread.quitSafely()
        val frame = picked
        var result: Bitmap? = frame
        if (frame != null) {
            val w = frame.width
            val h = frame.height
            // Frames smaller than 4 pixels on either side are dropped, because the sampling below
            // needs distinct quarter positions.
            if (w >= 4 && h >= 4) {
                // 角点、边中点与中心共 10 点采样，全同且为纯黑或全透明即视为占位帧
                val xs = intArrayOf(0, w / 4, w / 2, w * 3 / 4, w - 1, 0, w - 1, w / 2, w / 4, w * 3 / 4)
                val ys = intArrayOf(0, h / 4, h / 2, h * 3 / 4, h - 1, h / 2, h / 2, 0, h - 1, h - 1)
                val px = IntArray(10) { frame.getPixel(xs[it], ys[it]) }
                val p0 = px[0]
                // Ten samples that are all opaque black (0xFF000000) or all fully transparent (0)
                // cause a drop. A uniform frame of any other colour is kept.
                if (px.all { it == p0 } && (p0 == 0xFF000000.toInt() || p0 == 0)) {
                    Log.w("UiKit", "videoFrameMc: solid placeholder frame @${ms}ms, drop")
                    frame.recycle()
                    result = null
                }
            } else {
                Log.w("UiKit", "videoFrameMc: frame too small ${w}x${h} @${ms}ms, drop")
                frame.recycle()
                result = null
            }
        }
        if (result == null && decodedOut > 0) Log.w("UiKit", "videoFrameMc: no valid frame after $decodedOut decoded for ${ms}ms")
        return result
    } catch (e: Throwable) {
        Log.w("UiKit", "videoFrameMc exception: ${e.message}", e); return null
    } finally {
        // Codec, surface, texture and extractor are each released in their own try, so one failing
        // release does not skip the rest.
        try { codec?.stop() } catch (_: Throwable) {}
        try { codec?.release() } catch (_: Throwable) {}
        try { surf?.release() } catch (_: Throwable) {}
        try { st?.release() } catch (_: Throwable) {}
        try { ext.release() } catch (_: Throwable) {}
        try { pcopyThread?.quitSafely() } catch (_: Throwable) {}
    }
}
