/*
 * Takes what the camera, album or file picker returned and turns each Uri into pending
 * attachments. The heavy part (sniffing the real type, copying into AttachmentStore, reading
 * bytes for inlining) runs on one worker thread in pick order; AttachmentRoute.kt holds the
 * per-kind paths. The results are added to the activity's pendingAttachments with one chip in the
 * attach preview row; the chip's × takes them out again.
 */
package io.github.dalvatro.nyral

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** 文档直读上限（AttachmentRoute.inlineCap 取它与堆上限的较小者）。 */
internal val MainActivity.maxFileBytes: Int get() = 32 * 1024 * 1024

/** 附件发送：选取结果 → 私有附件库 → 待发附件 + 预览芯片。 */
class AttachmentSender(internal val host: MainActivity) {

    /**
     * Sizes are in bytes (8 MiB and 16 MiB) and the _SEC values are Longs; MAX_IMAGE_SIDE is a
     * pixel count.
     */
    val MAX_AUDIO_DIRECT_BYTES = 8 * 1024 * 1024
    val MAX_AUDIO_DIRECT_SEC = 180L
    val SMALL_VIDEO_BYTES = 16 * 1024 * 1024
    val SMALL_VIDEO_SEC = 60L
    val DIRECT_VIDEO_CODEC = "video/avc"
    val MAX_IMAGE_SIDE = 2048

    /** 任意线程可调，切到主线程弹。 */
    fun toast(resId: Int, vararg args: Any?) {
        // Safe to call from the worker, because the Toast is built on the UI thread; args fill the
        // format placeholders of resId.
        host.runOnUiThread { Toast.makeText(host, host.getString(resId, *args), Toast.LENGTH_SHORT).show() }
    }

    /**
     * Every sendUri call builds a fresh AttachmentSender, so the worker and the queued count live
     * here to be shared by all of them.
     */
    companion object {
        /**
         * The cap counts chips already shown plus Uris still in flight, not individual
         * attachments, because one chip can carry several.
         */
        private const val MAX_CHIPS = 9
        /**
         * A single thread runs the picks one at a time in submission order, so chips appear in the
         * order the Uris were picked.
         */
        private val worker = Executors.newSingleThreadExecutor()
        /**
         * This counts Uris accepted but not yet turned into a chip or dropped. It is only
         * incremented on the main thread, and decremented exactly once per accepted Uri.
         */
        private val queued = AtomicInteger(0)

        /** 主线程入口：超上限直接丢弃，否则排进工作线程。 */
        @JvmStatic
        fun sendUri(host: MainActivity, uri: Uri) {
            val sender = AttachmentSender(host)
            // In-flight Uris count toward the limit, so a batch of 12 picks stops at 9 before any
            // chip exists. For example, 7 chips plus 2 queued gives 9 ≥ 9, so the next Uri is
            // refused.
            if (host.attachPreviewRow.childCount + queued.get() >= MAX_CHIPS) {
                // 同一批里前面的已收下 = 截断；预览本就满了 = 整个丢弃
                if (queued.get() > 0) sender.toast(R.string.toast_att_max_trim, MAX_CHIPS)
                else sender.toast(R.string.toast_att_max_drop, MAX_CHIPS)
                return
            }
            queued.incrementAndGet()
            worker.execute(ActivityRunnable(sender, uri, 2))
        }

        /** 工作线程：按真实类型分流，落库后回主线程加芯片。 */
        @JvmStatic
        fun sendUri(a: AttachmentSender, uri: Uri) {
            // This stays false on every early return or exception, so the finally block releases
            // the queued slot; once true, the UI runnable owns the decrement.
            var posted = false
            try {
                val cr = a.host.contentResolver
                val name = displayName(a, uri)
                // The claimed type comes from the resolver, or else from the name. It is
                // lowercased so the later prefix and equality tests match.
                val claimed = (cr.getType(uri) ?: AttachmentStore.guessMime(name)).lowercase(Locale.ROOT)
                // A null stream from openInputStream falls to the run block; an exception while
                // opening or reading is reported and ends this Uri.
                val head = try { cr.openInputStream(uri)?.use { readHead(it) } } catch (e: Exception) {
                    a.toast(R.string.toast_att_read_fail, e.message); return
                } ?: run { a.toast(R.string.toast_att_read_fail, "open failed"); return }
                if (head.isEmpty()) { a.toast(R.string.toast_att_empty, name); return }
                // Content beats the name. A file called a.jpg whose head is PNG routes as
                // image/png, and an unrecognised head falls back to the claimed type.
                val real = sniff(head, claimed)
                val kind = if (real == "unknown") claimed else real
                val atts = try {
                    when {
                        kind.startsWith("audio/") -> a.audioOrStore(uri, name, real, claimed)
                        // The video path receives the claimed type when it is a video type,
                        // otherwise the sniffed one.
                        kind.startsWith("video/") -> listOfNotNull(a.buildVideoAttachment(uri,
                            if (claimed.startsWith("video/")) claimed else kind, name, R.string.att_label_video))
                        kind == "application/pdf" -> a.fileOrStore(uri, name, "application/pdf", real, true)
                        // SVG is excluded from the image path and falls through to fileOrStore
                        // with its claimed type.
                        kind.startsWith("image/") && kind != "image/svg+xml" -> a.imageAttachments(uri, name, real)
                        else -> a.fileOrStore(uri, name, claimed, real, false)
                    }
                } catch (e: Exception) {
                    a.toast(R.string.toast_att_read_fail, e.message); return
                }
                // Nothing to add, so no chip is made; the finally block frees the slot.
                if (atts.isEmpty()) return
                // The thumbnail is decoded here on the worker thread, so the UI thread only builds
                // views.
                val thumb = chipThumb(a, atts.last())
                // This is set before posting, so the finally block, which runs right away, does
                // not decrement a second time.
                posted = true
                a.host.runOnUiThread {
                    // The decrement happens on the UI thread in the same step that adds the chip.
                    // The main-thread check in sendUri therefore never sees the item counted twice
                    // or not at all.
                    queued.decrementAndGet()
                    addChip(a, atts, name, thumb)
                }
            } finally {
                if (!posted) queued.decrementAndGet()
            }
        }

        /** 芯片 ×：移除芯片及其带的全部待发附件。 */
        @JvmStatic
        fun onAttachmentChipClick(a: AttachmentSender, chip: FrameLayout, att: LocalEngine.Attachment, v: View) {
            val host = a.host
            @Suppress("UNCHECKED_CAST")
            val group = chip.tag as? List<LocalEngine.Attachment> ?: listOf(att)
            for (x in group) host.pendingAttachments.remove(x)
            host.attachPreviewRow.removeView(chip)
            // Once the last chip is gone, the preview strip is hidden again.
            if (host.attachPreviewRow.childCount == 0) host.attachPreviewWrap.visibility = View.GONE
        }

        private fun addChip(a: AttachmentSender, atts: List<LocalEngine.Attachment>, name: String, thumb: Bitmap?) {
            val host = a.host
            // The worker can finish after the activity has gone. The slot has already been
            // released, so returning here just discards the result.
            if (host.isFinishing || host.isDestroyed) return
            // The last attachment decides the fallback label and is the one handed to the close
            // listener.
            val main = atts.last()
            val size = host.dp(64)
            val chip = FrameLayout(host).apply {
                tag = atts
                background = GradientDrawable().apply {
                    setColor(Ui.SURFACE); cornerRadius = host.dp(12).toFloat(); setStroke(host.dp(1), Ui.STROKE)
                }
                // This clips a CENTER_CROP thumbnail to the rounded background.
                clipToOutline = true
            }
            if (thumb != null) {
                chip.addView(ImageView(host).apply {
                    setImageBitmap(thumb); scaleType = ImageView.ScaleType.CENTER_CROP
                }, FrameLayout.LayoutParams(-1, -1))
            } else {
                val col = LinearLayout(host).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(host.dp(6), host.dp(6), host.dp(6), host.dp(6))
                }
                col.addView(TextView(host).apply {
                    text = host.getString(labelOf(main.mime)); textSize = 12f; setTextColor(Ui.TEXT)
                    gravity = Gravity.CENTER
                })
                col.addView(TextView(host).apply {
                    text = name; textSize = 10f; setTextColor(Ui.SUB); gravity = Gravity.CENTER
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.MIDDLE
                })
                chip.addView(col, FrameLayout.LayoutParams(-1, -1))
            }
            val close = TextView(host).apply {
                text = "×"; textSize = 12f; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt())
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x99000000.toInt()) }
                setOnClickListener(MultiClickListener2(a, chip, main, 1))
            }
            chip.addView(close, FrameLayout.LayoutParams(host.dp(20), host.dp(20), Gravity.TOP or Gravity.END).apply {
                topMargin = host.dp(3); marginEnd = host.dp(3)
            })
            // Pending attachments are only added here, on the UI thread, together with their chip,
            // so the × can always find them through the chip's tag.
            host.pendingAttachments.addAll(atts)
            host.attachPreviewRow.addView(chip, LinearLayout.LayoutParams(size, size).apply { marginEnd = host.dp(8) })
            host.attachPreviewWrap.visibility = View.VISIBLE
            // The scroll is posted so it runs after layout has measured the new chip.
            host.attachPreviewWrap.post { host.attachPreviewWrap.fullScroll(View.FOCUS_RIGHT) }
        }

        private fun labelOf(mime: String): Int = when {
            mime.startsWith("image/") -> R.string.att_label_image
            mime.startsWith("video/") -> R.string.att_label_video
            mime.startsWith("audio/") -> R.string.att_label_audio
            else -> R.string.att_label_file
        }

        // 图片芯片用库里那份解一张小图；其它类型用文字
        private fun chipThumb(a: AttachmentSender, att: LocalEngine.Attachment): Bitmap? {
            if (!att.mime.startsWith("image/")) return null
            val f = AttachmentStore.fileOf(a.host, att.name) ?: return null
            return try {
                // The first pass reads only the dimensions, so no pixels are allocated.
                val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                f.inputStream().use { BitmapFactory.decodeStream(it, null, o) }
                var sample = 1
                val want = a.host.dp(64) * 2
                // If dp(64) is 128 px, want is 256. For 4000×3000, sample doubles while
                // 3000/(2·sample) ≥ 256, giving sample 8 (375 px short side), which is never below
                // want.
                while (minOf(o.outWidth, o.outHeight) / (sample * 2) >= want) sample *= 2
                // A decode failure returns null from decodeStream or is caught, and either way the
                // chip falls back to text labels.
                f.inputStream().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            } catch (_: Exception) { null }
        }

        private fun displayName(a: AttachmentSender, uri: Uri): String {
            val fromQuery = try {
                a.host.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
                }
            } catch (_: Exception) { null }
            // The order is the provider's display name, then the last path segment after any '/',
            // then "file"; blank values are skipped at each step.
            return fromQuery?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "file"
        }

        private fun readHead(input: InputStream): ByteArray {
            // 64 bytes covers every signature sniff checks; the ftyp brand sits at bytes 8–11.
            val buf = ByteArray(64)
            var n = 0
            // read may return fewer bytes than asked for, so this loops until the buffer is full
            // or EOF. copyOf trims the result, so a short file gives a short array.
            while (n < buf.size) {
                val r = input.read(buf, n, buf.size - n)
                if (r < 0) break
                n += r
            }
            return buf.copyOf(n)
        }

        /** 按文件头认真实类型；认不出返回 "unknown"。容器类与声明的音频类型冲突时信声明。 */
        private fun sniff(b: ByteArray, claimed: String): String {
            // ISO-8859-1 maps each byte to one char. at() is bounds-checked, and u() returns -1
            // past the end, so short heads simply fail to match.
            fun at(i: Int, s: String) = b.size >= i + s.length && String(b, i, s.length, Charsets.ISO_8859_1) == s
            fun u(i: Int) = if (i < b.size) b[i].toInt() and 0xFF else -1
            val audioClaimed = claimed.startsWith("audio/")
            return when {
                // The order matters. 0xFF 0xF1 matches both the AAC mask (F1&F6=F0) and the MPEG
                // mask (F1&E0=E0), so AAC is tested first; 0xFF 0xFB fails AAC (FB&F6=F2) and
                // lands on audio/mpeg.
                u(0) == 0xFF && u(1) == 0xD8 && u(2) == 0xFF -> "image/jpeg"
                at(0, "\u0089PNG") -> "image/png"
                at(0, "GIF8") -> "image/gif"
                at(0, "RIFF") && at(8, "WEBP") -> "image/webp"
                at(0, "RIFF") && at(8, "WAVE") -> "audio/wav"
                at(0, "%PDF") -> "application/pdf"
                // This handles the ISO base-media "ftyp" box; the 4-byte brand after it decides
                // between image, audio and video.
                at(4, "ftyp") -> {
                    val brand = if (b.size >= 12) String(b, 8, 4, Charsets.ISO_8859_1) else ""
                    when (brand) {
                        "heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1" -> "image/heic"
                        "avif", "avis" -> "image/avif"
                        "M4A ", "M4B " -> "audio/mp4"
                        "qt  " -> if (audioClaimed) claimed else "video/quicktime"
                        else -> if (audioClaimed) claimed else "video/mp4"
                    }
                }
                // This is the EBML magic. Like QuickTime and generic ftyp, it yields to a claimed
                // audio type.
                u(0) == 0x1A && u(1) == 0x45 && u(2) == 0xDF && u(3) == 0xA3 -> if (audioClaimed) claimed else "video/webm"
                // Ogg defaults to audio but keeps a claimed video type.
                at(0, "OggS") -> if (claimed.startsWith("video/")) claimed else "audio/ogg"
                at(0, "fLaC") -> "audio/flac"
                at(0, "#!AMR") -> "audio/amr"
                at(0, "ID3") -> "audio/mpeg"
                u(0) == 0xFF && (u(1) and 0xF6) == 0xF0 -> "audio/aac"
                u(0) == 0xFF && (u(1) and 0xE0) == 0xE0 -> "audio/mpeg"
                at(0, "PK\u0003\u0004") -> "application/zip"
                else -> "unknown"
            }
        }
    }
}
