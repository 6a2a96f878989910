/*
 * Artifacts the AI produces (generated images and the like) live in the attachment library like
 * any attachment; their meta adds artifact_name and artifact_version. Saving a name that already
 * exists as an artifact writes a new key with the next version. Failures come back as text that
 * starts with "错误:", which callers test for.
 */
package io.github.dalvatro.nyral

import android.content.Context
import org.json.JSONObject
import java.io.File

/** AI 产物：落私有附件库，meta 带名字与版本。 */
object ArtifactStore {

    /** 仅产物返回 meta；普通附件返回 null。 */
    fun metaOf(ctx: Context, name: String): JSONObject? {
        val text = AttachmentStore.metaOf(ctx, name) ?: return null
        val meta = try { JSONObject(text) } catch (_: Exception) { return null }
        return meta.takeIf { it.optString("artifact_name", "").isNotBlank() }
    }

    /** 存产物，返回 key；失败返回 "错误: …"。 */
    fun saveBytes(ctx: Context, name: String, bytes: ByteArray, maxBytes: Int): String {
        if (bytes.isEmpty()) return "错误: 产物为空 ($name)"
        if (bytes.size > maxBytes) return "错误: 产物过大 (${bytes.size / 1024}KB > ${maxBytes / 1024}KB)"
        val mime = AttachmentStore.guessMime(name)
        return try {
            val meta = JSONObject().put("name", name).put("mime", mime).put("size", bytes.size.toLong())
                .put("createdAt", System.currentTimeMillis())
                .put("artifact_name", name).put("artifact_version", lastVersion(ctx, name) + 1)
            AttachmentStore.save(ctx, name, mime, bytes, meta.toString())
        } catch (e: Exception) {
            "错误: 产物保存失败: ${e.message}"
        }
    }

    @JvmStatic
    fun isMetaFile(f: File): Boolean = f.isFile && f.name.endsWith(AttachmentStore.META_EXT)

    // 同名产物的最高版本号，无则 0
    private fun lastVersion(ctx: Context, name: String): Int {
        val metas = AttachmentStore.dir(ctx).listFiles(DispatchFileFilter(0)) ?: return 0
        var v = 0
        for (f in metas) {
            val m = try { JSONObject(f.readText()) } catch (_: Exception) { continue }
            if (m.optString("artifact_name") == name) v = maxOf(v, m.optInt("artifact_version", 1))
        }
        return v
    }
}
