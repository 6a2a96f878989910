/*
 * The two simple previews. Audio: a small dialog around a MediaPlayer with a play/pause button
 * and a position line that a ticker refreshes twice a second while the dialog is open; closing it
 * stops the ticker and releases the player. Text: a full-screen scrollable page of the file's text
 * (documents and archives through DocTextExtractor, capped), read off the main thread; a tap, the
 * close button or Back closes it.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Files up to 4 × 1024 × 1024 = 4,194,304 bytes are read whole; larger files are read only up to
 * this many bytes from the start.
 */
private const val TEXT_PREVIEW_MAX_BYTES = 4 * 1024 * 1024
/**
 * Character cap passed to decodeText when it decodes the head of a file that is over the byte cap.
 */
private const val TEXT_PREVIEW_MAX_CHARS = 200_000

/**
 * The player is prepared synchronously before any view is built, so a file that cannot be prepared
 * releases the player, shows a toast and opens no dialog.
 */
internal fun showAudioPreviewDialog(a: Activity, file: File, name: String) {
    val mp = MediaPlayer()
    try {
        mp.setDataSource(file.path)
        mp.prepare()
    } catch (_: Exception) {
        mp.release()
        Toast.makeText(a, a.getString(R.string.mp_audio_fail), Toast.LENGTH_SHORT).show()
        return
    }
    // Converts dp to pixels by truncation, for example dp(16) at density 2.75 gives 44.
    fun dp(v: Int) = (v * a.resources.displayMetrics.density).toInt()
    val d = Dialog(a)
    d.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val box = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(18), dp(20), dp(14))
        background = GradientDrawable().apply { setColor(Ui.SURFACE); cornerRadius = dp(16).toFloat() }
    }
    box.addView(TextView(a).apply { text = name; setTextColor(Ui.TEXT); textSize = 15f; maxLines = 2 })
    val pos = TextView(a).apply { setTextColor(Ui.SUB); textSize = 13f; setPadding(0, dp(8), 0, dp(12)) }
    box.addView(pos)
    val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END }
    val play = Button(a).apply { text = a.getString(R.string.mp_play) }
    val close = Button(a).apply { text = a.getString(R.string.mp_close) }
    row.addView(play)
    row.addView(close, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
    box.addView(row)

    val handler = Handler(Looper.getMainLooper())
    val ticker = object : Runnable {
        override fun run() {
            // If the player has been released and currentPosition throws, the ticker returns
            // before reposting itself, which ends the refresh loop.
            val cur = try { mp.currentPosition.toLong() } catch (_: Exception) { return }
            pos.text = "${fmtDuration(cur)} / ${fmtDuration(mp.duration.toLong())}"
            // Reposts itself every 500 ms; handleAudioDismiss removes it from this handler.
            handler.postDelayed(this, 500)
        }
    }
    // When playback ends the label goes back to play, so the next tap starts playback again.
    mp.setOnCompletionListener { play.text = a.getString(R.string.mp_play) }
    play.setOnClickListener(MultiClickListener2(mp, play, a, 9))
    close.setOnClickListener(DialogClickListener(5, d))
    d.setOnDismissListener(DismissDispatcher(handler, ticker, mp, 2))
    d.setContentView(box)
    d.window?.setBackgroundDrawable(GradientDrawable().apply { setColor(Color.TRANSPARENT) })
    d.show()
    // The width is 86% of the screen, for example 1080 px gives 928 after truncating 928.8, and
    // the height wraps its content.
    d.window?.setLayout((a.resources.displayMetrics.widthPixels * 0.86f).toInt(), -2)
    mp.start()
    play.text = a.getString(R.string.mp_pause)
    // Draws the first position line at once instead of waiting 500 ms.
    ticker.run()
}

/**
 * Chooses pause or start from isPlaying, then sets the label to the opposite action; an
 * IllegalStateException shows the failure toast instead of propagating.
 */
fun onPlayPauseClick(mp: MediaPlayer, btn: Button, a: Activity, v: View) {
    try {
        if (mp.isPlaying) {
            mp.pause()
            btn.text = a.getString(R.string.mp_play)
        } else {
            mp.start()
            btn.text = a.getString(R.string.mp_pause)
        }
    } catch (_: IllegalStateException) {
        Toast.makeText(a, a.getString(R.string.mp_audio_fail), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Removes the ticker before releasing, so no pending tick reads the player afterwards; stop is
 * guarded because it can throw in some player states, and release runs either way.
 */
fun handleAudioDismiss(handler: Handler, ticker: Runnable, mp: MediaPlayer, di: DialogInterface) {
    handler.removeCallbacks(ticker)
    try { mp.stop() } catch (_: Exception) {}
    mp.release()
}

fun dismissAudioDialog(d: Dialog, v: View) = d.dismiss()

internal fun showTextPreviewDialog(a: Activity, file: File, name: String) {
    fun dp(v: Int) = (v * a.resources.displayMetrics.density).toInt()
    val d = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG) }
    val top = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(10), dp(10), dp(10))
    }
    top.addView(TextView(a).apply { text = name; setTextColor(Ui.TEXT); textSize = 15f; maxLines = 1 },
        LinearLayout.LayoutParams(0, -2, 1f))
    val close = TextView(a).apply {
        text = a.getString(R.string.mp_close); setTextColor(Ui.PRIMARY); textSize = 14f
        setPadding(dp(12), dp(6), dp(12), dp(6))
    }
    top.addView(close)
    root.addView(top)
    val body = TextView(a).apply {
        setTextColor(Ui.TEXT); textSize = 13f; typeface = Typeface.MONOSPACE
        setPadding(dp(16), dp(8), dp(16), dp(24))
    }
    // A height of 0 with weight 1 makes the ScrollView fill whatever space is left below the top
    // bar.
    root.addView(ScrollView(a).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
    body.setOnClickListener(DialogClickListener(6, d))
    close.setOnClickListener(DialogClickListener(7, d))
    d.setOnKeyListener(DialogKeyListener(1, d))
    d.setContentView(root)
    d.show()
    // Extraction runs on its own thread because reading and decoding can take a long time.
    Thread({
        val text = readPreviewText(file, name)
        a.runOnUiThread {
            // If the dialog was closed while the text was being read, the result is dropped.
            if (!d.isShowing) return@runOnUiThread
            // Null, which covers any Throwable in readPreviewText, and blank text both show the
            // centred failure message.
            if (text.isNullOrBlank()) {
                body.text = a.getString(R.string.preview_text_read_fail)
                body.gravity = Gravity.CENTER
            } else body.text = text
        }
    }, "text-preview").start()
}

fun dismissTextDialogOnClick(d: Dialog, v: View) = d.dismiss()

fun dismissTextDialog(d: Dialog, v: View) = d.dismiss()

/** 返回键 / Esc 关闭。 */
fun onTextDialogKey(d: Dialog, di: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
    // Other keys return false, so they keep their default handling.
    if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) return false
    // Both the down and up events are consumed, but the dialog is dismissed only on the up event.
    if (event.action == KeyEvent.ACTION_UP) d.dismiss()
    return true
}

// 小文件整读走提取器；大文件只取开头（压缩包/大文本走流式摘要）
private fun readPreviewText(file: File, name: String): String? = try {
    // Files within the cap go whole into memory for DocTextExtractor; larger files try the archive
    // reader first, and if that returns null, the head of the file is decoded.
    if (file.length() <= TEXT_PREVIEW_MAX_BYTES) DocTextExtractor.extract(name, file.readBytes())
    else DocArchiveListKt.archiveExtractFromFile(name, file)
        ?: file.inputStream().use { decodeText(it.readNBytesCompat(TEXT_PREVIEW_MAX_BYTES), TEXT_PREVIEW_MAX_CHARS) }
} catch (_: Throwable) { null }

/**
 * Reads in a loop because one read may return fewer bytes than asked, and stops early at end of
 * stream. The n-byte buffer is allocated up front and then trimmed, so a 10-byte stream gives a
 * 10-byte array.
 */
private fun java.io.InputStream.readNBytesCompat(n: Int): ByteArray {
    val buf = ByteArray(n)
    var off = 0
    while (off < n) {
        val r = read(buf, off, n - off)
        if (r < 0) break
        off += r
    }
    return buf.copyOf(off)
}
