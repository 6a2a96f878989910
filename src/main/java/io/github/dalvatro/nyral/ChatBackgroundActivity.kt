/*
 * The chat background page. The user picks the background (the plain page colour, one of seven
 * gradient presets, or a custom picture from the gallery with a wash over it), how the title and
 * input bars look over it (opaque, blurred picture, or see-through with an opacity slider), and
 * how transparent the message bubbles are. Every choice is stored at once in the chat_bg
 * preferences; the companion's loaders are what the chat screen reads when it resumes. The custom
 * picture is scaled to the screen and kept as filesDir/chat_bg_custom.png.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream

class ChatBackgroundActivity : Activity() {

    companion object {
        private const val PREFS = "chat_bg"
        private const val REQ_PICK_IMAGE = 3101
        internal const val CUSTOM_FILE = "chat_bg_custom.png"
        internal val BAR_MODES = arrayOf("none", "blur", "alpha")

        /** The seven gradient presets (top-left, bottom-right), in the order the chat screen uses. */
        internal val PRESETS = arrayOf(
            intArrayOf(0xFFF8F8F8.toInt(), 0xFFE5E1DC.toInt()), intArrayOf(0xFFF5F7FA.toInt(), 0xFFE4E9F2.toInt()),
            intArrayOf(0xFFFDF6EC.toInt(), 0xFFF5E6D3.toInt()), intArrayOf(0xFFF0F7F0.toInt(), 0xFFDCEBDC.toInt()),
            intArrayOf(0xFFF0F4FB.toInt(), 0xFFDCE6F5.toInt()), intArrayOf(0xFFFBF0F6.toInt(), 0xFFF0DCE8.toInt()),
            intArrayOf(0xFFF4F0FA.toInt(), 0xFFE4DCF0.toInt()),
        )

        internal fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** "none"、"preset" 或 "custom"。 */
        fun loadType(ctx: Context): String = prefs(ctx).getString("type", "none") ?: "none"

        fun loadPreset(ctx: Context): Int = prefs(ctx).getInt("preset", 0)

        /** Wash over the custom picture, 0..100 percent. */
        fun loadWash(ctx: Context): Int = prefs(ctx).getInt("wash", 20)

        /** "none"、"blur" 或 "alpha"。 */
        fun loadBarMode(ctx: Context): String = prefs(ctx).getString("bar_mode", "none") ?: "none"

        /** Bar opacity for the alpha mode, 0..100. */
        fun loadBarAlpha(ctx: Context): Int = prefs(ctx).getInt("bar_alpha", 80)

        /** Bubble transparency, 0..100 (0 = opaque). */
        fun loadMsgAlpha(ctx: Context): Int = prefs(ctx).getInt("msg_alpha", 0)

        /** "自定义图片" entry: opens the gallery picker. */
        @JvmStatic
        fun onPickImageClick(act: ChatBackgroundActivity, v: View) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            try {
                @Suppress("DEPRECATION")
                act.startActivityForResult(pick, REQ_PICK_IMAGE)
            } catch (_: Exception) {
                Toast.makeText(act, act.getString(R.string.cb_err_read), Toast.LENGTH_SHORT).show()
            }
        }
    }

    internal lateinit var optionRow: LinearLayout
    internal lateinit var effectBox: LinearLayout
    internal lateinit var washBox: LinearLayout
    internal lateinit var barAlphaBox: LinearLayout

    internal fun dp(v: Int): Int = Ui.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.applyTheme(ThemeManager.INSTANCE.current(this))
        Ui.statusBar(this)
        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(R.string.cb_title)))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(4), dp(16), dp(24))
        }
        buildBackgroundCard(content)
        buildEffectCard(content)
        buildMsgAlphaCard(content)
        content.addView(Ui.lightBtn(this, getString(R.string.cb_reset_title)) { resetAll() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) })
        root.addView(ScrollView(this).apply { isFillViewport = true; addView(content) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        refreshUi()
    }

    /** Redraws the selection marks and shows the sliders that apply to the current choices. */
    internal fun refreshUi() {
        refreshOptionCards(this)
        refreshBarModeChips(this)
        washBox.visibility = if (loadType(this) == "custom") View.VISIBLE else View.GONE
        barAlphaBox.visibility = if (loadBarMode(this) == "alpha") View.VISIBLE else View.GONE
    }

    private fun resetAll() {
        prefs(this).edit().clear().apply()
        File(filesDir, CUSTOM_FILE).delete()
        Toast.makeText(this, getString(R.string.cb_toast_restored), Toast.LENGTH_SHORT).show()
        recreate()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_PICK_IMAGE || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        val sw = resources.displayMetrics.widthPixels
        val sh = resources.displayMetrics.heightPixels
        Thread({
            val err = saveCustomImage(uri, sw, sh)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (err == 0) {
                    prefs(this).edit().putString("type", "custom").apply()
                    refreshCustomCard()
                    Toast.makeText(this, getString(R.string.cb_toast_custom), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, getString(err), Toast.LENGTH_SHORT).show()
                }
                refreshUi()
            }
        }, "nyral-chatbg").start()
    }

    /**
     * Decodes the picked picture sampled to about the screen size, scales it to cover the screen
     * and writes it atomically. Returns 0 on success, else the message to show.
     */
    private fun saveCustomImage(uri: Uri, sw: Int, sh: Int): Int {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (_: Exception) { return R.string.cb_err_read }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return R.string.cb_err_read
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= sw && bounds.outHeight / (sample * 2) >= sh) sample *= 2
        val src = try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
        } catch (_: Exception) { null } ?: return R.string.cb_err_read
        val s = maxOf(sw.toFloat() / src.width, sh.toFloat() / src.height).coerceAtMost(1f)
        val out = if (s < 1f) Bitmap.createScaledBitmap(src, (src.width * s).toInt().coerceAtLeast(1), (src.height * s).toInt().coerceAtLeast(1), true) else src
        val target = File(filesDir, CUSTOM_FILE)
        val tmp = File(filesDir, "$CUSTOM_FILE.tmp")
        return try {
            FileOutputStream(tmp).use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
            if (!tmp.renameTo(target)) { tmp.delete(); R.string.cb_err_fail } else 0
        } catch (_: Exception) {
            tmp.delete()
            R.string.cb_err_fail
        } finally {
            if (out != src) out.recycle()
            src.recycle()
        }
    }
}
