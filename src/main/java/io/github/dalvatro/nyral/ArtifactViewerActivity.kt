/*
 * Opens one stored artifact, named by the "file_name" intent extra, in a read-only full-screen
 * page with a title bar, a line showing the name and version, a rounded content area and a bottom
 * bar. onCreate resolves the file and its metadata first and picks a MIME type. For text-like
 * types it reads the whole file into fileText, capped at 8 MB. It then branches on the MIME type,
 * in order, to a WebView, a sampled image, page-by-page PDF bitmaps, a VideoView, or
 * Markdown/plain text, and each branch falls back to a message view instead of crashing.
 * onNewIntent reuses the same instance and recreates the page only when a different file is
 * requested.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import io.github.dalvatro.nyral.render.MarkdownContentRenderer

import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale

/**
 * Artifact 全屏只读查看页: HTML/SVG 用 WebView, 图片用 Bitmap, PDF 用 PdfRenderer,
 * 音视频用 VideoView, Markdown 与文本用 TextView; 顶部标版本号。
 */
class ArtifactViewerActivity : Activity() {

    /**
     * Set once in onCreate from the intent extra; onNewIntent compares the next request against
     * it.
     */
    internal lateinit var fileName: String
    /**
     * Holds the decoded file text for the WebView and text branches; it stays "" for media,
     * images, PDF, oversized files and failed reads, and the text branch turns "" into the
     * av_binary notice.
     */
    internal var fileText: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiConfig.init(this)
        Ui.statusBar(this)

        // A missing or blank extra ends the activity before any view is built; the return leaves
        // onCreate so nothing below runs on a finishing activity.
        fileName = intent.getStringExtra("file_name")?.takeIf { it.isNotBlank() } ?: run { finish(); return }
        val storage = AttachmentStore
        // A name that AttachmentStore cannot map to a file shows a toast and closes the page.
        val file = storage.fileOf(this, fileName) ?: run {
            Toast.makeText(this, getString(R.string.av_not_found), Toast.LENGTH_SHORT).show()
            finish(); return
        }
        // Only files that ArtifactStore has metadata for are shown; any other attachment is
        // rejected here.
        val meta = ArtifactStore.metaOf(this, fileName) ?: run {
            Toast.makeText(this, getString(R.string.av_not_artifact), Toast.LENGTH_SHORT).show()
            finish(); return
        }
        // A blank or missing artifact_name falls back to the last path segment of fileName, e.g.
        // "a/b/report.html" gives "report.html".
        val artifactName = meta.optString("artifact_name", "").ifBlank { null } ?: File(fileName).name
        // Metadata without a version is labelled as version 1.
        val version = meta.optInt("artifact_version", 1)
        // The metadata MIME type wins; the store's guess is used only when that field is blank,
        // and the result drives every branch below.
        val mime = meta.optString("mime", "").ifBlank { storage.mimeOf(this, fileName) }

        // 按 mime 读内容 + 媒体分支
        // 注意:media / 图片分支直接传 file 给播放器 / 解码器, 禁止 readText(会一次性把
        // 大视频读进内存, OOM 崩)。仅文本分支读, 且加硬上限防 OOM。
        val MAX_TEXT_BYTES = 8 * 1024 * 1024 // 文本读入硬上限 8MB(超出不读, 走下载分享)
        // SVG is left out on purpose: it is text that must be read so it can be fed to the
        // WebView, unlike raster images that are decoded straight from the file.
        val isMediaOrImage = mime.startsWith("video/") || mime.startsWith("audio/") ||
            mime == "application/pdf" || (mime.startsWith("image/") && mime != "image/svg+xml")
        fileText = if (isMediaOrImage) "" else run {
            // Oversized text is not read at all, and the toast reports whole megabytes by integer
            // division, e.g. 20,971,520 bytes shows 20.
            if (file.length() > MAX_TEXT_BYTES) {
                Toast.makeText(
                    this,
                    getString(R.string.av_too_large_mb, file.length() / 1024 / 1024),
                    Toast.LENGTH_LONG,
                ).show()
                ""
            } else {
                // Any read failure, including running out of heap, leaves fileText empty, so the
                // page still opens and shows the binary or empty notice.
                try { file.readText() } catch (e: Exception) { "" } catch (e: OutOfMemoryError) {
                    LogStore.w("ArtifactViewer", "读取文本 OOM, 降级为分享查看: ${e.message}")
                    ""
                }
            }
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.BG)
            // The insets listener is installed only on API 35 and up, where the window can draw
            // under the system bars; it pads root so the title and bottom bar stay clear of them.
            if (Build.VERSION.SDK_INT >= 35) {
                setOnApplyWindowInsetsListener { _, insets -> applyInsetsPadding(this, insets) }
            }
        }
        root.addView(Ui.titleBar(this, getString(R.string.av_title)))
        root.addView(
            TextView(this).apply {
                text = getString(R.string.av_version, artifactName, version)
                textSize = 13f
                setTextColor(Ui.SUB)
                setPadding(dp(20), dp(10), dp(20), dp(10))
            }
        )

        // clipToOutline makes children, such as a WebView or images, follow the rounded
        // background's corners.
        val contentHolder = FrameLayout(this).apply {
            setBackgroundColor(Ui.SURFACE)
            background = Ui.rounded(Ui.SURFACE, 16, this@ArtifactViewerActivity)
            clipToOutline = true
        }
        // Zero height with weight 1 lets the content area take all vertical space left between the
        // version label and the bottom bar.
        val contentLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            .apply { setMargins(dp(12), 0, dp(12), dp(8)) }

        when {
            // This branch is checked before the generic image/ one, so SVG goes to the WebView and
            // never reaches the bitmap decoder.
            mime == "text/html" || mime == "image/svg+xml" -> {
                    // 只读强化: 禁网络/文件外读, 拦截所有请求, 仅 loadDataWithBaseURL 受信文本
                    val wv = WebView(this).apply {
                        settings.javaScriptEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.domStorageEnabled = false
                        // 拦截全部外部请求, 避免任何加载 / DNS / 上报
                        webViewClient = object : WebViewClient() {
                            // Every subresource request (scripts, images, styles, frames) gets an
                            // empty text/plain body, so the page can only show what is inline in
                            // fileText.
                            override fun shouldInterceptRequest(
                                view: WebView?,
                                url: String?,
                            ): WebResourceResponse? = WebResourceResponse(
                                "text/plain", "utf-8",
                                ByteArrayInputStream(ByteArray(0)),
                            )

                            // Subframe navigations always return true (blocked); a main-frame
                            // navigation is allowed only if it is the current document URL plus a
                            // fragment.
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?,
                            ): Boolean {
                                // 仅当主框不是我们 loadDataWithBaseURL 提交的内容 URL 时 block;
                                // #anchor 仍放行(同文档不会触发导航回调但兜底)
                                if (request?.isForMainFrame == true) {
                                    // A null current URL blocks the navigation; the current
                                    // fragment is stripped so jumping from one anchor to another
                                    // still matches the same document.
                                    val base = view?.url?.substringBefore('#') ?: return true
                                    val nav = request.url.toString()
                                    return !(nav.length > base.length && nav.startsWith(base) && nav[base.length] == '#')
                                }
                                return true
                            }
                        }
                        // The SVG MIME type is passed through so the WebView parses the text as an
                        // SVG document instead of as HTML.
                        loadDataWithBaseURL(null, fileText,
                            if (mime == "image/svg+xml") "image/svg+xml" else "text/html", "utf-8", null)
                    }
                    contentHolder.addView(wv, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }
                mime.startsWith("image/") -> {
                    // 图片: Bitmap.decodeFile OOM 兜底 (巨图 / 低内存机 OOM 会 Error 崩) → 占位不崩.
                    // 同时用 decodeSampled 按 inSampleSize 缩放.
                    val scroll = ScrollView(this).apply { setBackgroundColor(Color.WHITE) }
                    // Decode exceptions and heap exhaustion both end in null, which selects the
                    // placeholder text with the file size instead of an image.
                    val bmp = try { decodeSampled(file) } catch (e: Exception) { null }
                        catch (e: OutOfMemoryError) {
                            LogStore.w("ArtifactViewer", "图片解码 OOM, 降级为分享查看: ${e.message}"); null
                        }
                    if (bmp == null) {
                        scroll.addView(TextView(this).apply {
                            text = getString(R.string.av_img_fail, file.length())
                            textSize = 13f
                            setTextColor(Color.parseColor("#222222"))
                            setPadding(dp(14), dp(12), dp(14), dp(16))
                        })
                    } else {
                        scroll.addView(LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(ImageView(this@ArtifactViewerActivity).apply {
                                setImageBitmap(bmp)
                                adjustViewBounds = true
                            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                .apply { setMargins(dp(8), dp(8), dp(8), dp(4)) })
                            addView(TextView(this@ArtifactViewerActivity).apply {
                                text = getString(R.string.av_bytes, file.length())
                                textSize = 11f; setTextColor(Color.parseColor("#999999"))
                                setPadding(dp(14), dp(4), dp(14), dp(12))
                            })
                        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    }
                    contentHolder.addView(scroll, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }
                // Reached only for types that are not image/ (those matched above), either by a
                // MIME type containing "pdf" or by a .pdf name in any letter case.
                mime.contains("pdf") || fileName.endsWith(".pdf", true) -> {
                    // PDF: 逐页渲染(持有 ParcelFileDescriptor 直开). OOM 兜底 (极大 PDF 逐页 bitmap 累积可能 OOM).
                    // 策略: 单页 bitmap 按屏宽缩放; 全文累计超 heap 1/4 → 停渲剩余页, 提示用户分享查看.
                    val scroll = ScrollView(this).apply { setBackgroundColor(Color.parseColor("#808080")) }
                    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                    var pdfFd: ParcelFileDescriptor? = null
                    var pdfRenderer: PdfRenderer? = null
                    try {
                        val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).also { pdfFd = it }
                        val renderer = PdfRenderer(pfd).also { pdfRenderer = it }
                        // Pages are rendered at the content width: screen width minus the 12 dp
                        // side margins set on contentLp.
                        val targetW = resources.displayMetrics.widthPixels - dp(24)
                        val pageCount = renderer.pageCount
                        // A quarter of the maximum heap is the limit for all page bitmaps
                        // together.
                        val bitmapBudget = Runtime.getRuntime().maxMemory() / 4 // 全文 bitmap 累计上限
                        var accumBytes = 0L
                        var partial = false
                        for (i in 0 until pageCount) {
                            val page = renderer.openPage(i)
                            try {
                                // Height keeps the page aspect ratio, e.g. a 612×792 page at
                                // targetW 1056 gives 792 × 1056/612 ≈ 1366; coerceAtLeast(1)
                                // avoids dividing by zero and a zero-height bitmap.
                                val h = (page.height.coerceAtLeast(1) * (targetW.toFloat() / page.width.coerceAtLeast(1))).toInt().coerceAtLeast(1)
                                // ARGB_8888 takes 4 bytes per pixel, so 1056 × 1366 × 4 =
                                // 5,769,984 bytes for the page above.
                                val pageBytes = targetW.toLong() * h * 4L
                                // The budget is checked before allocating, e.g. with a 256 MB heap
                                // (67,108,864 bytes budget) eleven such pages fit at 63,469,824
                                // bytes and the twelfth would reach 69,239,808, so rendering stops
                                // there.
                                if (accumBytes + pageBytes > bitmapBudget) { partial = true; break }
                                accumBytes += pageBytes
                                val bmp = Bitmap.createBitmap(targetW, h, Bitmap.Config.ARGB_8888)
                                bmp.eraseColor(Color.WHITE)
                                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                col.addView(ImageView(this).apply {
                                    setImageBitmap(bmp)
                                    adjustViewBounds = true
                                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                    .apply { setMargins(0, dp(6), 0, dp(6)) })
                            } finally {
                                // PdfRenderer allows only one open page at a time, so each page is
                                // closed before the next openPage, on the break path as well.
                                page.close()
                            }
                        }
                        renderer.close()
                        pdfRenderer = null
                        if (partial) {
                            col.addView(TextView(this).apply {
                                // At this point col holds only page images, so childCount is the
                                // number of pages actually rendered.
                                text = getString(R.string.av_pdf_partial, col.childCount, pageCount)
                                textSize = 13f
                                setTextColor(Color.parseColor("#666666"))
                                setPadding(dp(14), dp(8), dp(14), dp(12))
                            })
                        }
                    } catch (e: OutOfMemoryError) {
                        LogStore.w("ArtifactViewer", "PDF 渲染 OOM: ${e.message}")
                        col.addView(TextView(this).apply {
                            text = getString(R.string.av_pdf_oom, file.length())
                            textSize = 13f
                            setTextColor(Color.parseColor("#222222"))
                            setPadding(dp(14), dp(12), dp(14), dp(16))
                        })
                    } catch (e: Exception) {
                        col.addView(TextView(this).apply {
                            text = getString(R.string.av_pdf_error, e.message, file.length())
                            textSize = 13f
                            setTextColor(Color.parseColor("#222222"))
                            setPadding(dp(14), dp(12), dp(14), dp(16))
                        })
                    } finally {
                        pdfRenderer?.close()
                        pdfFd?.close()
                    }
                    scroll.addView(col, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    contentHolder.addView(scroll, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }
                // Audio files also use VideoView, which plays them with an empty picture on the
                // black holder.
                mime.startsWith("video/") || mime.startsWith("audio/") -> {
                    // 视频/音频: 用系统 VideoView 直接播放
                    // (setVideoPath 接 file 路径, 流式不整读进内存 → 不 OOM).
                    // 播放出错时记日志, 不崩.
                    val mediaHolder = FrameLayout(this).apply {
                        setBackgroundColor(Color.BLACK)
                    }
                    val vv = VideoView(this).apply {
                        setVideoPath(file.absolutePath)
                        // Playback starts as soon as the media is prepared, and any failure to
                        // start is ignored.
                        setOnPreparedListener { try { start() } catch (_: Throwable) {} }
                        setOnErrorListener { _, what, extra ->
                            LogStore.w("ArtifactViewer", "媒体播放失败 what=$what extra=$extra file=$fileName")
                            // 返回 false 交给 VideoView 默认错误处理
                            false
                        }
                        // MediaController 给播放控件
                        val ctrl = MediaController(this@ArtifactViewerActivity)
                        // Anchoring to the VideoView places the playback controls over the player
                        // itself.
                        ctrl.setAnchorView(this)
                        setMediaController(ctrl)
                    }
                    mediaHolder.addView(vv, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER,
                    ))
                    // 底部小字 (size + hint)
                    mediaHolder.addView(TextView(this).apply {
                        // Size is shown in kilobytes by integer division, so files under 1024
                        // bytes show 0.
                        text = getString(R.string.av_media_hint, file.length() / 1024)
                        textSize = 11f; setTextColor(Color.parseColor("#CCCCCC"))
                        setPadding(dp(12), dp(6), dp(12), dp(6))
                    }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
                    contentHolder.addView(mediaHolder, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }
                else -> {
                    // 文本 / 代码 / CSV / minimal text-able artifacts
                    // .md / .markdown → MarkdownContentRenderer 渲染. 其它文本类 (含 .txt / .log / .json / .py / 代码文件等)
                    // → monospace TextView 原样显示.
                    val lowerName = fileName.lowercase(Locale.ROOT)
                    // Markdown is detected either from the MIME type or from a .md or .markdown
                    // name, so a mistyped MIME still renders.
                    val isMd = mime.contains("markdown", ignoreCase = true) ||
                        lowerName.endsWith(".md") || lowerName.endsWith(".markdown")
                    // Blank Markdown goes to the plain branch below, which shows the av_binary
                    // notice.
                    if (isMd && fileText.isNotBlank()) {
                        // Markdown 渲染用有界子串 (200K char) 防 OOM.
                        val renderText = if (fileText.length > 200_000) fileText.substring(0, 200_000) else fileText
                        contentHolder.addView(ScrollView(this).apply {
                                setBackgroundColor(Color.WHITE)
                                addView(
                                    (try {
                                        // If the shared Markwon instance is not ready, throwing
                                        // here sends control to the Exception handler below, which
                                        // shows the text unrendered.
                                        val markwon = RenderHost.markwon
                                            ?: throw IllegalStateException("markwon not ready")
                                        // Available width is the screen width minus the 16 dp left
                                        // and right padding of the column; the lambda below never
                                        // reports less than 120 dp.
                                        val innerLp = resources.displayMetrics.widthPixels - dp(32)
                                        LinearLayout(this@ArtifactViewerActivity).apply {
                                            orientation = LinearLayout.VERTICAL
                                            setPadding(dp(16), dp(14), dp(16), dp(24))
                                            // Each segment that MarkdownContentRenderer yields for
                                            // renderText is rendered as a finished, non-streaming
                                            // view and stacked in order in the column.
                                            val segRenderer = MarkdownContentRenderer(markwon, RenderHost.renderLock, { innerLp.coerceAtLeast(dp(120)) })
                                            for (seg in segRenderer.segments(renderText)) {
                                                addView(segRenderer.renderSegment(this@ArtifactViewerActivity, seg, renderText, false))
                                            }
                                        }
                                    } catch (e: OutOfMemoryError) {
                                        // Both fallbacks show the same selectable plain TextView
                                        // with the already-bounded renderText.
                                        LogStore.w("ArtifactViewer", "MD 渲染 OOM, 降级纯文本")
                                        TextView(this@ArtifactViewerActivity).apply {
                                            text = renderText
                                            textSize = 15f
                                            setTextColor(Color.parseColor("#222222"))
                                            setLineSpacing(dp(3).toFloat(), 1.05f)
                                            setPadding(dp(16), dp(14), dp(16), dp(24))
                                            setTextIsSelectable(true)
                                        }
                                    } catch (e: Exception) {
                                        LogStore.w("ArtifactViewer", "MD 渲染失败, 降级纯文本: ${e.message}")
                                        TextView(this@ArtifactViewerActivity).apply {
                                            text = renderText
                                            textSize = 15f
                                            setTextColor(Color.parseColor("#222222"))
                                            setLineSpacing(dp(3).toFloat(), 1.05f)
                                            setPadding(dp(16), dp(14), dp(16), dp(24))
                                            setTextIsSelectable(true)
                                        }
                                    }),
                                    FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT,
                                    ),
                                )
                            }, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    } else {
                        contentHolder.addView(ScrollView(this).apply {
                                setBackgroundColor(Color.WHITE)
                                addView(TextView(this@ArtifactViewerActivity).apply {
                                    // Long text shows the first 200,000 chars plus a notice with
                                    // the full length, e.g. a 350,000-char file shows 200,000
                                    // chars followed by the notice with 350000.
                                    text = if (fileText.length > 200_000)
                                        fileText.substring(0, 200_000) + getString(R.string.av_truncated, fileText.length)
                                    else fileText.ifBlank { getString(R.string.av_binary) }
                                    textSize = 13f
                                    typeface = Typeface.MONOSPACE
                                    setTextColor(Color.parseColor("#222222"))
                                    setPadding(dp(14), dp(12), dp(14), dp(16))
                                    setTextIsSelectable(true)
                                })
                            }, FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    }
                }
            }
        // The content area is added with its weighted params only after a branch has filled it.
        root.addView(contentHolder, contentLp)

        buildBottomBar(root)
        setContentView(root)
    }

    /**
     * With an existing instance, a repeat launch arrives here instead of in onCreate, so the new
     * extra must be checked by hand.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // 实例已存活时再次 startActivity 会走 onNewIntent 而不重跑 onCreate. 把新 fileName 取出,
        // 若与当前不同, 重建页面.
        val newName = intent?.getStringExtra("file_name")?.takeIf { it.isNotBlank() } ?: return
        // The isInitialized check keeps the comparison from throwing if fileName was never
        // assigned; the same name does nothing and keeps playback and scroll position.
        if (!::fileName.isInitialized || newName != fileName) {
            // setIntent must come before recreate, because the recreated onCreate reads
            // getIntent(); without it the old file would load again.
            setIntent(intent)
            recreate()  // 让 onCreate 重新跑一遍
        }
    }

    companion object {
        // 状态栏高度作顶部内边距, 导航栏高度作底部内边距.
        fun applyInsetsPadding(v: View, insets: WindowInsets): WindowInsets {
            // Left and right padding are set to 0; only the status bar top and navigation bar
            // bottom are applied, and the insets are returned unconsumed.
            val s = insets.getInsets(WindowInsets.Type.statusBars()).top
            val e = insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            v.setPadding(0, s, 0, e)
            return insets
        }
    }

    /** 解码图片, 宽以 2× 屏宽、高以 8× 屏高为边界避免巨图 OOM. 大图按 inSampleSize 缩. */
    private fun decodeSampled(file: File): Bitmap? {
        // 先 decodeBounds 拿尺寸
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds this call allocates no pixels and only fills outWidth and
        // outHeight; an unreadable file leaves them negative, the loop below does not run, and the
        // real decode returns null.
        BitmapFactory.decodeFile(file.absolutePath, opt)
        val targetW = (resources.displayMetrics.widthPixels.coerceAtLeast(1)) * 2
        val targetH = (resources.displayMetrics.heightPixels.coerceAtLeast(1)) * 8
        var sample = 1
        // Halves the image until it fits, e.g. a 1080×2400 screen gives limits 2160×19200, and an
        // 8000×6000 image needs sample 4 (2000×1500).
        while (opt.outWidth / sample > targetW || opt.outHeight / sample > targetH) sample *= 2
        // 真解码: RGB_565 减一半堆 (显示级别够用).
        val real = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.RGB_565 }
        return BitmapFactory.decodeFile(file.absolutePath, real)
    }

    /**
     * Truncates toward zero, e.g. density 2.75 makes dp(12) = 33 pixels.
     */
    internal fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
