/*
 * Full-screen gallery over a message's images and videos. A horizontal fling moves to the
 * neighbour, a single tap closes. Images are decoded off the main thread, sampled down to the
 * screen; videos play in a VideoView with a MediaController. Save copies the original into
 * Pictures/Nyral through MediaStore; share sends that saved copy, since the private library has no
 * shareable Uri of its own.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import java.io.File
import kotlin.math.abs

/**
 * An empty list opens nothing; start is clamped below, so an out-of-range index shows the first or
 * last item.
 */
internal fun showGalleryDialog(a: Activity, keys: List<String>, start: Int) {
    if (keys.isEmpty()) return
    val d = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    fun dp(v: Int) = (v * a.resources.displayMetrics.density).toInt()
    val root = FrameLayout(a).apply { setBackgroundColor(Color.BLACK) }
    val stage = FrameLayout(a)
    // −1 and −2 are MATCH_PARENT and WRAP_CONTENT here and in the other layout params.
    root.addView(stage, FrameLayout.LayoutParams(-1, -1))
    val title = TextView(a).apply {
        setTextColor(Color.WHITE); textSize = 14f; maxLines = 1
        // A translucent black band keeps the white title readable over bright images.
        setPadding(dp(16), dp(14), dp(16), dp(14)); setBackgroundColor(0x66000000)
    }
    root.addView(title, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
    // idx holds the item on screen; show, the fling handler and the save and share clicks all read
    // it.
    var idx = start.coerceIn(0, keys.size - 1)
    // Save and share threads write this cache in the background, hence a concurrent map; it lives
    // only as long as this dialog.
    val saved = java.util.concurrent.ConcurrentHashMap<String, Uri>()
    // show uses gd and gd's fling handler calls show, so gd is assigned later; show must not run
    // before that assignment.
    lateinit var gd: GestureDetector

    fun show(i: Int) {
        idx = i
        stage.removeAllViews()
        val key = keys[i]
        // The counter appears only when there are several items, for example "name  2/5".
        title.text = if (keys.size > 1) "${previewName(a, key)}  ${i + 1}/${keys.size}" else previewName(a, key)
        val f = AttachmentStore.fileOf(a, key)
        // An attachment with no file gets a grey message in place of the media; the title is still
        // updated.
        if (f == null) {
            stage.addView(TextView(a).apply {
                text = a.getString(R.string.mp_file_missing); setTextColor(Color.LTGRAY); gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(-1, -1))
            return
        }
        // The stored MIME type alone decides between video and image.
        if (AttachmentStore.mimeOf(a, key).startsWith("video/")) {
            val vv = VideoView(a)
            stage.addView(vv, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            vv.setMediaController(MediaController(a).apply { setAnchorView(vv) })
            vv.setVideoURI(Uri.fromFile(f))
            // The video loops and starts only after it is prepared.
            vv.setOnPreparedListener { it.isLooping = true; vv.start() }
        } else {
            val iv = ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            iv.setOnTouchListener(MediaGestureTouchListener(gd, 0))
            stage.addView(iv, FrameLayout.LayoutParams(-1, -1))
            // Decoding runs on a new thread for each image shown, keeping the main thread free.
            Thread(ActionRunnable(a, f, iv, 11), "gallery-load").start()
        }
    }

    gd = GestureDetector(a, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is what lets GestureDetector go on to report the fling and the
        // tap for this gesture.
        override fun onDown(e: MotionEvent): Boolean = true
        // A confirmed single tap waits out the double-tap timeout before closing.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { d.dismiss(); return true }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            // The fling must be mostly horizontal and faster than 600 px/s; anything else is left
            // unhandled.
            if (abs(vx) < abs(vy) || abs(vx) < 600f) return false
            // A leftward fling (negative vx) moves to the next item; at either end the fling is
            // consumed but nothing changes.
            val next = if (vx < 0) idx + 1 else idx - 1
            if (next in keys.indices) show(next)
            return true
        }
    })
    root.setOnTouchListener(MediaGestureTouchListener(gd, 0))

    val bar = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(10), dp(12), dp(18))
    }
    fun barBtn(res: Int) = TextView(a).apply {
        text = a.getString(res); setTextColor(Color.WHITE); textSize = 14f; gravity = Gravity.CENTER
        setPadding(dp(18), dp(8), dp(18), dp(8))
        background = GradientDrawable().apply { setColor(0x33FFFFFF); cornerRadius = dp(18).toFloat() }
    }
    val save = barBtn(R.string.mp_save)
    val share = barBtn(R.string.mp_share)
    val close = barBtn(R.string.mp_close)
    // 大视频拷贝耗时，存/分享都在后台线程做
    save.setOnClickListener(AiBubbleActionClickListener({
        // The key is read on the main thread at click time, so flinging during a long copy does
        // not change what gets saved.
        val key = keys[idx]
        Thread {
            val uri = saveToPublic(a, key, saved)
            a.runOnUiThread {
                Toast.makeText(a, if (uri != null) a.getString(R.string.mp_saved, WorkDir.EXPORT_IMG_REL)
                    else a.getString(R.string.mp_save_fail), Toast.LENGTH_SHORT).show()
            }
        }.start()
    }, 15))
    share.setOnClickListener(AiBubbleActionClickListener({
        val key = keys[idx]
        Thread {
            val uri = saveToPublic(a, key, saved)
            a.runOnUiThread {
                if (uri == null) Toast.makeText(a, a.getString(R.string.mp_save_fail), Toast.LENGTH_SHORT).show()
                else {
                    // Sharing sends the MediaStore copy with a read grant, not the private file.
                    val send = Intent(Intent.ACTION_SEND).setType(AttachmentStore.mimeOf(a, key))
                        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // If starting the chooser fails, the error is swallowed and no message is
                    // shown.
                    try { a.startActivity(Intent.createChooser(send, a.getString(R.string.mp_share))) } catch (_: Exception) {}
                }
            }
        }.start()
    }, 15))
    close.setOnClickListener(DialogClickListener(3, d))
    for ((i, b) in listOf(save, share, close).withIndex()) {
        bar.addView(b, LinearLayout.LayoutParams(-2, -2).apply { if (i > 0) marginStart = dp(12) })
    }
    val bottom = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
    bottom.addView(TextView(a).apply { text = a.getString(R.string.mp_tap_close); setTextColor(0x99FFFFFF.toInt()); textSize = 11f })
    bottom.addView(bar)
    root.addView(bottom, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

    // show(idx) has to follow the gd assignment above, because images attach gd to their view.
    d.setContentView(root)
    show(idx)
    d.show()
}

/**
 * Returns whatever GestureDetector reports, so an unhandled event goes on to other handlers.
 */
fun onGalleryTouch(gd: GestureDetector, v: View, e: MotionEvent): Boolean = gd.onTouchEvent(e)

fun dismissGalleryDialog(d: Dialog, v: View) = d.dismiss()

fun onGalleryActionClick(action: () -> Unit, v: View) = action()

/** 工作线程：按屏幕尺寸采样解码，回主线程上图。 */
fun loadGalleryImage(a: Activity, f: File, iv: ImageView) {
    val dm = a.resources.displayMetrics
    val bmp = try {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        f.inputStream().use { BitmapFactory.decodeStream(it, null, o) }
        var sample = 1
        // Doubling continues only while both halved sides still cover the screen; 6000×8000 on a
        // 1080×2400 screen gives sample 2 (3000×4000), while 4000×3000 stays at 1 because 1500 is
        // below 2400.
        while (o.outWidth / (sample * 2) >= dm.widthPixels && o.outHeight / (sample * 2) >= dm.heightPixels) sample *= 2
        f.inputStream().use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    } catch (_: Throwable) { null }
    a.runOnUiThread {
        if (bmp != null) iv.setImageBitmap(bmp)
        else Toast.makeText(a, a.getString(R.string.av_img_fail), Toast.LENGTH_SHORT).show()
    }
}

// 原件拷进 Pictures/Nyral；同一窗口里同一附件只存一次
private fun saveToPublic(a: Activity, key: String, saved: MutableMap<String, Uri>): Uri? {
    // An attachment already saved in this dialog returns its Uri, so repeated saves or shares make
    // no duplicates.
    saved[key]?.let { return it }
    val f = AttachmentStore.fileOf(a, key) ?: return null
    val mime = AttachmentStore.mimeOf(a, key)
    // VOLUME_EXTERNAL_PRIMARY, RELATIVE_PATH and IS_PENDING need Android 10 (API 29) or later.
    val collection = if (mime.startsWith("video/")) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    val cr = a.contentResolver
    val values = ContentValues().apply {
        // If sanitizing leaves an empty name, the key is used as the display name.
        put(MediaStore.MediaColumns.DISPLAY_NAME, workDirSanitize(previewName(a, key)).ifEmpty { key })
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, WorkDir.EXPORT_IMG_REL)
        // A pending entry stays hidden from other apps until the copy finishes and the flag is
        // cleared.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = try { cr.insert(collection, values) } catch (_: Exception) { null } ?: return null
    return try {
        val out = cr.openOutputStream(uri) ?: throw IllegalStateException("no output")
        out.use { o -> f.inputStream().use { it.copyTo(o) } }
        cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        // Only a fully written copy is cached.
        saved[key] = uri
        uri
    } catch (_: Exception) {
        // A failed copy removes the half-written MediaStore entry so no broken file is left in the
        // gallery.
        try { cr.delete(uri, null, null) } catch (_: Exception) {}
        null
    }
}
