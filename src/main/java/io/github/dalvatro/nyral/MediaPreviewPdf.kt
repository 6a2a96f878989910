/*
 * Full-screen PDF viewer: one page at a time through PdfRenderer, rendered off the main thread at
 * the size of the view, with previous/next buttons, a horizontal fling and a page counter. The
 * captured state lives in Ref holders shared with the dispatch listeners: current page, a render
 * generation (a late render of a page the user already left is dropped), the renderer, the page on
 * screen and its bitmap. Closing the dialog closes the renderer and the descriptor and recycles
 * the bitmap.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import java.io.File
import kotlin.math.abs

internal fun showPdfPreviewDialog(a: Activity, file: File, name: String) {
    // Ref holders let the click listeners, the render thread and the dismiss handler share and
    // replace the same values.
    val pfdRef = Ref.ObjectRef<ParcelFileDescriptor?>()
    val rendererRef = Ref.ObjectRef<PdfRenderer?>()
    val bitmapRef = Ref.ObjectRef<Bitmap?>()
    // A file that fails to open, or a PDF with no pages, gives a count of 0.
    val count = try {
        pfdRef.element = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        rendererRef.element = PdfRenderer(pfdRef.element!!)
        rendererRef.element!!.pageCount
    } catch (_: Exception) { 0 }
    // Whatever was opened is closed before a failure toast; no dialog is shown.
    if (count <= 0) {
        try { rendererRef.element?.close() } catch (_: Exception) {}
        try { pfdRef.element?.close() } catch (_: Exception) {}
        Toast.makeText(a, a.getString(R.string.mp_pdf_fail), Toast.LENGTH_SHORT).show()
        return
    }
    // cur starts on page 0 and gen at 0; shown = −1 means nothing is on screen, so the first
    // render is not skipped as a repeat.
    val cur = Ref.IntRef()
    val gen = Ref.IntRef()
    val shown = Ref.IntRef().apply { element = -1 }

    fun dp(v: Int) = (v * a.resources.displayMetrics.density).toInt()
    val d = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF202124.toInt()) }
    root.addView(TextView(a).apply {
        text = name; setTextColor(Color.WHITE); textSize = 14f; maxLines = 1
        setPadding(dp(16), dp(14), dp(16), dp(14))
    })
    val iv = ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    val stage = FrameLayout(a)
    stage.addView(iv, FrameLayout.LayoutParams(-1, -1))
    // Weight 1 with zero height gives the page all the space between the title and the bar.
    root.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f))

    fun barBtn(text: String) = TextView(a).apply {
        this.text = text; setTextColor(Color.WHITE); textSize = 14f; gravity = Gravity.CENTER
        setPadding(dp(16), dp(8), dp(16), dp(8))
        background = GradientDrawable().apply { setColor(0x33FFFFFF); cornerRadius = dp(18).toFloat() }
    }
    val prev = barBtn(a.getString(R.string.mp_prev))
    val next = barBtn(a.getString(R.string.mp_next))
    val close = barBtn(a.getString(R.string.mp_close))
    val indicator = TextView(a).apply { setTextColor(Color.WHITE); textSize = 14f; gravity = Gravity.CENTER }
    val bar = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), dp(10), dp(12), dp(16))
    }
    bar.addView(prev)
    bar.addView(indicator, LinearLayout.LayoutParams(0, -2, 1f))
    bar.addView(next)
    bar.addView(close, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(12) })
    root.addView(bar)

    prev.setOnClickListener(PdfPreviewClickListener(cur, rendererRef, gen, bitmapRef, count, iv, indicator, shown, prev, next))
    next.setOnClickListener(PdfPreviewClickListener(cur, gen, rendererRef, shown, bitmapRef, count, iv, indicator, prev, next))
    close.setOnClickListener(DialogClickListener(4, d))
    val gd = GestureDetector(a, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            if (abs(vx) < abs(vy) || abs(vx) < 600f) return false
            // cur ± 1 is passed unchecked; goPdfPage ignores targets outside the document.
            goPdfPage(cur, gen, rendererRef, shown, bitmapRef, count, iv, indicator, prev, next, cur.element + if (vx < 0) 1 else -1)
            return true
        }
    })
    iv.setOnTouchListener(MediaGestureTouchListener(gd, 1))
    d.setOnKeyListener(DialogKeyListener(0, d))
    d.setOnDismissListener(DismissDispatcher(rendererRef, pfdRef, bitmapRef, 1))
    d.setContentView(root)
    d.show()
    // 等 ImageView 有了尺寸再渲染第一页
    iv.post { renderPdfPage(cur, gen, rendererRef, shown, bitmapRef, count, iv, indicator, prev, next) }
}

fun onPreviousPageClick(
    cur: Ref.IntRef, gen: Ref.IntRef, rendererRef: Ref.ObjectRef<PdfRenderer?>, shown: Ref.IntRef,
    bitmapRef: Ref.ObjectRef<Bitmap?>, count: Int, iv: ImageView, indicator: TextView, prev: TextView, next: TextView, v: View,
) = goPdfPage(cur, gen, rendererRef, shown, bitmapRef, count, iv, indicator, prev, next, cur.element - 1)

fun onNextPageClick(
    cur: Ref.IntRef, gen: Ref.IntRef, rendererRef: Ref.ObjectRef<PdfRenderer?>, shown: Ref.IntRef,
    bitmapRef: Ref.ObjectRef<Bitmap?>, count: Int, iv: ImageView, indicator: TextView, prev: TextView, next: TextView, v: View,
) = goPdfPage(cur, gen, rendererRef, shown, bitmapRef, count, iv, indicator, prev, next, cur.element + 1)

fun onPdfTouch(gd: GestureDetector, v: View, e: MotionEvent): Boolean = gd.onTouchEvent(e)

/** 返回键 / Esc 关闭。 */
fun onPdfDialogKey(d: Dialog, di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
    // Other keys return false so the dialog handles them as usual.
    if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) return false
    // The down event is consumed as well, so only the release closes the dialog and the key is not
    // handled twice.
    if (event.action == KeyEvent.ACTION_UP) d.dismiss()
    return true
}

/** 关窗：先关渲染器（与后台渲染互斥），再关描述符、回收位图。 */
fun onPdfDismiss(
    rendererRef: Ref.ObjectRef<PdfRenderer?>, pfdRef: Ref.ObjectRef<ParcelFileDescriptor?>,
    bitmapRef: Ref.ObjectRef<Bitmap?>, di: DialogInterface,
) {
    val r = rendererRef.element
    // Cleared first, so any render result posted later sees null and is dropped.
    rendererRef.element = null
    // Taking the renderer's lock waits for a render in progress to finish its page before the
    // renderer closes.
    if (r != null) synchronized(r) { try { r.close() } catch (_: Exception) {} }
    try { pfdRef.element?.close() } catch (_: Exception) {}
    pfdRef.element = null
    // Recycled only after the dialog is gone, so no visible view still draws it.
    bitmapRef.element?.recycle()
    bitmapRef.element = null
}

fun dismissPdfDialog(d: Dialog, v: View) = d.dismiss()

private fun goPdfPage(
    cur: Ref.IntRef, gen: Ref.IntRef, rendererRef: Ref.ObjectRef<PdfRenderer?>, shown: Ref.IntRef,
    bitmapRef: Ref.ObjectRef<Bitmap?>, count: Int, iv: ImageView, indicator: TextView, prev: TextView, next: TextView, target: Int,
) {
    // Out-of-range targets and the current page are ignored, so the ends need no separate checks.
    if (target !in 0 until count || target == cur.element) return
    cur.element = target
    renderPdfPage(cur, gen, rendererRef, shown, bitmapRef, count, iv, indicator, prev, next)
}

private fun renderPdfPage(
    cur: Ref.IntRef, gen: Ref.IntRef, rendererRef: Ref.ObjectRef<PdfRenderer?>, shown: Ref.IntRef,
    bitmapRef: Ref.ObjectRef<Bitmap?>, count: Int, iv: ImageView, indicator: TextView, prev: TextView, next: TextView,
) {
    val page = cur.element
    // Pages are 0-based inside and shown 1-based: page 0 of 12 reads "1 / 12".
    indicator.text = "${page + 1} / $count"
    // A button is dimmed to 35% at the end it cannot move past, but it is not disabled.
    prev.alpha = if (page > 0) 1f else 0.35f
    next.alpha = if (page < count - 1) 1f else 0.35f
    // Going back to the page already on screen (3 → 4 → 3 before 4 finishes) bumps gen so the
    // pending page-4 result is dropped, and the current bitmap stays.
    if (page == shown.element) { gen.element++; return }
    // After dismiss the renderer is null and nothing is rendered.
    val renderer = rendererRef.element ?: return
    // This token is checked when the result comes back; any later render or return to the shown
    // page makes it stale.
    val my = ++gen.element
    val dm = iv.resources.displayMetrics
    // Before layout the view is 0×0, so the screen size stands in.
    val boxW = if (iv.width > 0) iv.width else dm.widthPixels
    val boxH = if (iv.height > 0) iv.height else dm.heightPixels
    Thread({
        val bmp = try {
            // PdfRenderer allows one open page at a time; the lock also keeps close in
            // onPdfDismiss from running during a render.
            synchronized(renderer) {
                val p = renderer.openPage(page)
                try {
                    // The page is fitted inside the box: a 612×792 page in a 1080×1800 box gives
                    // min(1.765, 2.273) = 1.765, so 1080×1397.
                    val scale = minOf(boxW.toFloat() / p.width, boxH.toFloat() / p.height)
                    // Each side is at least 1 px, since a zero size would make createBitmap throw.
                    val b = Bitmap.createBitmap(maxOf(1, (p.width * scale).toInt()), maxOf(1, (p.height * scale).toInt()), Bitmap.Config.ARGB_8888)
                    // A white fill first, so areas the page leaves empty show as paper, not the
                    // dark background.
                    b.eraseColor(Color.WHITE)
                    p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    b
                } finally { p.close() }
            }
        } catch (_: Throwable) { null }
        iv.post {
            // 渲染期间翻了页或已关窗：丢弃这张
            if (my != gen.element || rendererRef.element == null) { bmp?.recycle(); return@post }
            if (bmp == null) {
                Toast.makeText(iv.context, iv.context.getString(R.string.mp_pdf_fail), Toast.LENGTH_SHORT).show()
                return@post
            }
            // The new bitmap is set before the old one is recycled, so the ImageView never draws a
            // recycled bitmap.
            val old = bitmapRef.element
            iv.setImageBitmap(bmp)
            bitmapRef.element = bmp
            // shown changes only after a successful render, so a failed page is tried again when
            // it is next visited.
            shown.element = page
            old?.recycle()
        }
    }, "pdf-render").start()
}
