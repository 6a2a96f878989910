/*
 * Opens the preview for one attachment of a message, picked by its MIME type: images and videos
 * go to the swipeable gallery (over the message's other images and videos too), PDFs to the page
 * viewer, audio to the player dialog and everything else to the text viewer. Artifacts (stored
 * files with artifact metadata) open in ArtifactViewerActivity instead.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import org.json.JSONObject

/** 附件预览入口：files 为消息里的附件 key（按出现顺序），index 为点中的那个。 */
fun Activity.openAttachmentPreview(files: List<String>, index: Int) {
    val key = files.getOrNull(index) ?: return
    val file = AttachmentStore.fileOf(this, key) ?: run {
        Toast.makeText(this, getString(R.string.mp_file_missing), Toast.LENGTH_SHORT).show()
        return
    }
    if (ArtifactStore.metaOf(this, key) != null) {
        startActivity(Intent(this, ArtifactViewerActivity::class.java).putExtra("file_name", key))
        return
    }
    val mime = AttachmentStore.mimeOf(this, key)
    when {
        isGalleryMime(mime) -> {
            val media = files.distinct().filter { isGalleryMime(AttachmentStore.mimeOf(this, it)) && AttachmentStore.fileOf(this, it) != null }
            showGalleryDialog(this, media, media.indexOf(key).coerceAtLeast(0))
        }
        mime == "application/pdf" -> showPdfPreviewDialog(this, file, previewName(this, key))
        mime.startsWith("audio/") -> showAudioPreviewDialog(this, file, previewName(this, key))
        else -> showTextPreviewDialog(this, file, previewName(this, key))
    }
}

internal fun isGalleryMime(mime: String): Boolean =
    (mime.startsWith("image/") && mime != "image/svg+xml") || mime.startsWith("video/")

/** 预览标题：meta 里的原名，没有就用 key。 */
internal fun previewName(ctx: Context, key: String): String =
    try { AttachmentStore.metaOf(ctx, key)?.let { JSONObject(it).optString("name", "") } } catch (_: Exception) { null }
        ?.takeIf { it.isNotBlank() } ?: key
