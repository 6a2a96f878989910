/*
 * The bottom bar of ArtifactViewerActivity: copy (text artifacts only), save and share. Save
 * copies the stored file into Download/Nyral (images into Pictures/Nyral) through MediaStore,
 * streaming it so large media never sits in memory. Share sends the text itself when it is short
 * enough, and otherwise that saved public copy, since the private store has no shareable Uri. The
 * buttons click through AiBubbleActionClickListener case 5, which calls runOnClick.
 */
package io.github.dalvatro.nyral

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File

/** Longest text handed to other apps in the share intent itself (binder-size bound). */
private const val MAX_SHARE_CHARS = 100_000

internal fun ArtifactViewerActivity.buildBottomBar(root: LinearLayout) {
    val bar = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(dp(12), dp(4), dp(12), dp(12))
    }
    val actions = mutableListOf<Pair<Int, () -> Unit>>()
    // Media, images, PDFs and unread text have no fileText, so there is nothing to copy.
    if (fileText.isNotEmpty()) actions += R.string.av_copy to { copyText() }
    actions += R.string.av_save to { save(share = false) }
    actions += R.string.av_share to { share() }
    for ((i, a) in actions.withIndex()) {
        val btn = TextView(this).apply {
            text = getString(a.first); textSize = 14f; gravity = Gravity.CENTER
            setTextColor(Ui.PRIMARY)
            background = Ui.rounded(Ui.PRIMARY_LIGHT, 12, this@buildBottomBar)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            Ui.press(this)
            setOnClickListener(AiBubbleActionClickListener(a.second, 5))
        }
        bar.addView(btn, LinearLayout.LayoutParams(0, -2, 1f).apply { if (i > 0) marginStart = dp(10) })
    }
    root.addView(bar, LinearLayout.LayoutParams(-1, -2))
}

/** AiBubbleActionClickListener 5：底栏按钮。 */
fun runOnClick(onClick: () -> Unit, v: View) = onClick()

private fun ArtifactViewerActivity.toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

private fun ArtifactViewerActivity.copyText() {
    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(File(fileName).name, fileText))
    toast(getString(R.string.av_copied))
}

private fun ArtifactViewerActivity.share() {
    if (fileText.isEmpty()) { save(share = true); return }
    if (fileText.length > MAX_SHARE_CHARS) { save(share = true); return }
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, fileText)
    try { startActivity(Intent.createChooser(send, getString(R.string.av_share_title))) } catch (_: Exception) {}
}

/** 存到公共目录（后台线程）；share 时存好后发分享。 */
private fun ArtifactViewerActivity.save(share: Boolean) {
    val file = AttachmentStore.fileOf(this, fileName)
    if (file == null || !file.canRead()) { toast(getString(R.string.av_read_failed)); return }
    val name = workDirSanitize(ArtifactStore.metaOf(this, fileName)?.optString("artifact_name", "")
        ?.ifBlank { null } ?: file.name).ifEmpty { file.name }
    val mime = AttachmentStore.mimeOf(this, fileName)
    val rel = if (mime.startsWith("image/")) WorkDir.EXPORT_IMG_REL else WorkDir.EXPORT_FILE_REL
    Thread {
        val uri = workDirExportUri(this, name, mime, rel) { o -> file.inputStream().use { it.copyTo(o) } }
        runOnUiThread {
            if (uri == null) { toast(getString(R.string.av_save_failed)); return@runOnUiThread }
            if (!share) { toast(getString(R.string.av_saved_to, "$rel/$name")); return@runOnUiThread }
            val send = Intent(Intent.ACTION_SEND).setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try { startActivity(Intent.createChooser(send, getString(R.string.av_share_title))) } catch (_: Exception) {}
        }
    }.start()
}
