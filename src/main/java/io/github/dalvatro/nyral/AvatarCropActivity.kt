/*
 * Square crop of a picked image into an avatar file. UserProfileActivity and PersonalityActivity
 * send the album's Uri here with the target file (AvatarConfig's user or AI file). The image is
 * decoded off the UI thread (ActivityRunnable 5, or 4 on failure), the user drags and pinches it
 * under a fixed square frame, and the confirm button (CallbackClickListener 6) renders the framed
 * part to a 512 px PNG on a worker and reports back through ActivityRunnable 3 or 4.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.IOException

/**
 * Holds the decoded bitmap between the decode worker and the save worker. The saving flag decides
 * who may recycle that bitmap.
 */
class AvatarCropActivity : Activity() {
    private lateinit var cropView: CropView
    private lateinit var doneBtn: TextView
    private lateinit var target: File
    /**
     * Stays null until onBitmapLoaded sets it. onConfirmCropClick does nothing while it is null,
     * and onCropFailed uses its nullness to tell a failed decode from a failed save.
     */
    private var bitmap: Bitmap? = null
    /**
     * True from a confirm click until onCropSaved or onCropFailed runs. The save worker keeps
     * drawing from the bitmap for that whole time.
     */
    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        val path = intent.getStringExtra(EXTRA_TARGET)
        // Leaving before any view exists means the rest of the class can assume target is
        // initialised.
        if (uri == null || path.isNullOrEmpty()) { finish(); return }
        target = File(path)
        val root = Ui.pageRoot(this)
        val title = getString(if (intent.getBooleanExtra(EXTRA_AI, false)) R.string.crop_title_ai else R.string.crop_title)
        root.addView(Ui.titleBar(this, title))
        root.addView(Ui.hint(this, getString(R.string.crop_hint)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        cropView = CropView(this)
        // Height 0 with weight 1 gives the crop view all the space left between the hint and the
        // button.
        root.addView(cropView, LinearLayout.LayoutParams(-1, 0, 1f))
        doneBtn = TextView(this).apply {
            setText(R.string.crop_done)
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = Ui.rounded(Ui.PRIMARY, 14, this@AvatarCropActivity)
            val p = Ui.dp(this@AvatarCropActivity, 12)
            setPadding(p, p, p, p)
            setOnClickListener(CallbackClickListener(this@AvatarCropActivity, 6))
        }
        val m = Ui.dp(this, 16)
        root.addView(doneBtn, LinearLayout.LayoutParams(-1, -2).apply { setMargins(m, m, m, m) })
        setContentView(root)
        val app = applicationContext
        // The longer screen side is the decode budget; for example, 1080x2400 gives 2400.
        val maxSide = maxOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        Thread({
            try {
                runOnUiThread(ActivityRunnable(this, decode(app, uri, maxSide), 5))
            } catch (e: Exception) {
                runOnUiThread(ActivityRunnable(this, e, 4))
            }
        }, "avatar-decode").start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skips the recycle while a save worker may still be reading the bitmap.
        if (!saving) bitmap?.recycle()
    }

    /** Square image + fixed frame; one finger moves the image, two fingers zoom it. */
    private class CropView(ctx: Context) : View(ctx) {
        var bmp: Bitmap? = null
            set(v) { field = v; fitted = false; invalidate() }
        private var scale = 1f
        private var offX = 0f
        private var offY = 0f
        /**
         * Cleared by a new bitmap or a size change, so the next onDraw re-centres the image at
         * minimum scale.
         */
        private var fitted = false
        private var lastX = 0f
        private var lastY = 0f
        private val frame = RectF()
        private val shade = Paint().apply { color = Color.argb(150, 0, 0, 0) }
        private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 2f * ctx.resources.displayMetrics.density
        }
        private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG)
        private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                val b = bmp ?: return false
                // Example: a 2000x1000 image in an 800 px frame has a minScale of 0.8, so zoom
                // stays between 0.8 and 6.4.
                val next = (scale * d.scaleFactor).coerceIn(minScale(b), minScale(b) * 8f)
                val f = next / scale
                // Keeps the bitmap point under the pinch focus fixed. With focus 500, offX 100 and
                // f 2, offX becomes 500 - 400 * 2 = -300.
                offX = d.focusX - (d.focusX - offX) * f
                offY = d.focusY - (d.focusY - offY) * f
                scale = next
                clamp(b)
                invalidate()
                return true
            }
        })

        /**
         * Taking the larger ratio makes the shorter image side fill the frame. A 2000x1000 image
         * in an 800 frame gives max(0.4, 0.8) = 0.8, so it draws at 1600x800.
         */
        private fun minScale(b: Bitmap): Float = maxOf(frame.width() / b.width, frame.height() / b.height)

        // 图片始终盖满裁剪框
        private fun clamp(b: Bitmap) {
            // The left edge may not move right of frame.left, and the right edge may not move left
            // of frame.right. This range is never inverted while scale is at least minScale.
            offX = offX.coerceIn(frame.right - b.width * scale, frame.left)
            offY = offY.coerceIn(frame.bottom - b.height * scale, frame.top)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            // The frame is a centred square at 80% of the shorter side. For a 1000x1500 view it is
            // (100, 350, 900, 1150).
            val side = minOf(w, h) * 0.8f
            frame.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f)
            fitted = false
        }

        override fun onDraw(canvas: Canvas) {
            val b = bmp ?: return
            // Before the first layout the frame is empty, and fitting to it would divide by a zero
            // size.
            if (frame.isEmpty) return
            if (!fitted) {
                scale = minScale(b)
                offX = frame.centerX() - b.width * scale / 2f
                offY = frame.centerY() - b.height * scale / 2f
                fitted = true
            }
            canvas.save()
            canvas.translate(offX, offY)
            canvas.scale(scale, scale)
            canvas.drawBitmap(b, 0f, 0f, bmpPaint)
            canvas.restore()
            // With EVEN_ODD the circle is inside two contours, so it stays unshaded. Everything
            // outside it is darkened, while the square border marks what is saved.
            val hole = Path().apply {
                fillType = Path.FillType.EVEN_ODD
                addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
                addCircle(frame.centerX(), frame.centerY(), frame.width() / 2f, Path.Direction.CW)
            }
            canvas.drawPath(hole, shade)
            canvas.drawRect(frame, border)
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // Touches are consumed even before a bitmap arrives.
            val b = bmp ?: return true
            // The detector sees every event first, so isInProgress below is current for this
            // event.
            scaler.onTouchEvent(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y }
                // A drag moves the image only with a single finger and no pinch running.
                MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress && e.pointerCount == 1) {
                    offX += e.x - lastX
                    offY += e.y - lastY
                    clamp(b)
                    invalidate()
                    // The raw finger position is stored, not the clamped offset, so a pull against
                    // the edge does not build up slack.
                    lastX = e.x; lastY = e.y
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    // Re-anchors on the finger that stays down, so the next one-finger move does
                    // not jump. If pointer 0 lifts, pointer 1 is kept.
                    val keep = if (e.actionIndex == 0) 1 else 0
                    lastX = e.getX(keep); lastY = e.getY(keep)
                }
            }
            return true
        }

        /** The framed part in bitmap pixels. */
        fun cropRect(): Rect? {
            val b = bmp ?: return null
            // Returns null until onDraw has fitted the image; a confirm click before that does
            // nothing.
            if (!fitted || frame.isEmpty) return null
            // Inverts the translate and scale used in onDraw. With frame.left 100, offX -300 and
            // scale 0.5, this gives 400 / 0.5 = 800.
            val l = ((frame.left - offX) / scale).toInt().coerceIn(0, b.width - 1)
            val t = ((frame.top - offY) / scale).toInt().coerceIn(0, b.height - 1)
            // Caps the side so the square stays inside the bitmap from (l, t). The cap is at least
            // 1 because l and t are clamped one pixel short of the edges.
            val side = (frame.width() / scale).toInt().coerceIn(1, minOf(b.width - l, b.height - t))
            return Rect(l, t, l + side, t + side)
        }
    }

    companion object {
        private const val EXTRA_TARGET = "target"
        private const val EXTRA_AI = "ai"
        /**
         * Pixel side of the saved square avatar.
         */
        private const val OUT_SIZE = 512

        /** Opens the crop screen for a picked image; nothing happens without an image. */
        fun start(act: Activity, uri: Uri?, target: File) {
            if (uri == null) return
            // The read-grant flag lets this activity open the picked content Uri. EXTRA_AI only
            // chooses the title and is set by comparing the target's name with the AI avatar file
            // name.
            act.startActivity(Intent(act, AvatarCropActivity::class.java)
                .setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(EXTRA_TARGET, target.path)
                .putExtra(EXTRA_AI, target.name == AvatarConfig.aiAvatarFile().name))
        }

        // 两遍解码: 先量尺寸, 再按不超过 maxSide 的采样率解码
        private fun decode(ctx: Context, uri: Uri, maxSide: Int): Bitmap {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode returns null by design; only a missing stream is an error.
            (ctx.contentResolver.openInputStream(uri) ?: throw IOException("cannot open $uri"))
                .use { BitmapFactory.decodeStream(it, null, bounds) }
            // A zero or negative size from the bounds pass means the stream was not a decodable
            // image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("not an image")
            var sample = 1
            // Doubles the sample while halving would still keep the longest side at or above
            // maxSide. For 8000 px and 2400, sample 2 gives 4000; sample 4 would give 2000, which
            // is too small.
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            // A second stream is opened because the bounds pass has already consumed the first.
            return ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
                ?: throw IOException("decode failed")
        }

        @JvmStatic
        fun onBitmapLoaded(act: AvatarCropActivity, bmp: Bitmap) {
            // Nobody will own the bitmap once the activity is going away, so it is recycled here.
            if (act.isFinishing || act.isDestroyed) { bmp.recycle(); return }
            act.bitmap = bmp
            act.cropView.bmp = bmp
        }

        @JvmStatic
        fun onConfirmCropClick(act: AvatarCropActivity, v: View) {
            // These checks come before saving is set, so a click before loading or fitting leaves
            // the state unchanged.
            val src = act.bitmap ?: return
            val rect = act.cropView.cropRect() ?: return
            if (act.saving) return
            act.saving = true
            // Along with the saving flag, this stops a second click from starting another worker.
            v.isEnabled = false
            val file = act.target
            Thread({
                try {
                    val out = Bitmap.createBitmap(OUT_SIZE, OUT_SIZE, Bitmap.Config.ARGB_8888)
                    // Draws the cropped square scaled to 512x512 with filtering, whether that
                    // means shrinking or enlarging it.
                    Canvas(out).drawBitmap(src, rect, Rect(0, 0, OUT_SIZE, OUT_SIZE), Paint(Paint.FILTER_BITMAP_FLAG))
                    file.parentFile?.mkdirs()
                    // The PNG is fully written to a side file first, so the target path only ever
                    // receives a complete file.
                    val tmp = File(file.path + ".tmp")
                    tmp.outputStream().use { if (!out.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IOException("compress failed") }
                    out.recycle()
                    // Removes the partial file before reporting the failure.
                    if (!tmp.renameTo(file)) { tmp.delete(); throw IOException("rename failed") }
                    act.runOnUiThread(ActivityRunnable(act, file, 3))
                } catch (e: Exception) {
                    act.runOnUiThread(ActivityRunnable(act, e, 4))
                }
            }, "avatar-crop").start()
        }

        @JvmStatic
        fun onCropSaved(act: AvatarCropActivity, file: File) {
            act.saving = false
            // saving is already false here, so onDestroy finds a null bitmap and does not recycle
            // it twice.
            act.bitmap?.recycle()
            act.bitmap = null
            Toast.makeText(act, R.string.persona_avatar_updated, Toast.LENGTH_SHORT).show()
            // The caller receives the written path under the same "target" key.
            act.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_TARGET, file.path))
            act.finish()
        }

        @JvmStatic
        fun onCropFailed(act: AvatarCropActivity, e: Exception) {
            LogStore.w("main", "头像裁剪失败: ${e.message}")
            // A null bitmap means the decode never succeeded, so nothing can be retried on this
            // screen.
            val loaded = act.bitmap != null
            val msg = when {
                !loaded -> R.string.crop_err_decode
                e is IOException -> R.string.crop_err_save
                else -> R.string.crop_err_fail
            }
            Toast.makeText(act, msg, Toast.LENGTH_SHORT).show()
            // Clearing the flag lets a later click start a new save, and lets onDestroy recycle
            // the bitmap.
            act.saving = false
            // 保存失败后允许再点一次
            if (!loaded) act.finish() else act.doneBtn.isEnabled = true
        }
    }
}
