/*
 * Turns a picked attachment into LocalEngine.Attachment entries, with one path each for audio,
 * video or Motion Photo, PDF, other documents and images. Each path measures the source through
 * the content resolver and saves a copy into AttachmentStore, which returns a stored key. It then
 * asks ApiConfig.modelHasCap about the current provider and model. If the model can take that kind
 * of content, the bytes are inlined as Base64; otherwise the payload is empty and the attachment
 * points at the stored copy. When the store step fails, the user gets a toast and the path returns
 * an empty list or null, and a HEIC image may be rerouted through buildVideoAttachment.
 */
package io.github.dalvatro.nyral

import android.net.Uri
import android.util.Base64
import android.util.Log
import org.json.JSONObject

/** 音频分支：落私有附件库；模型能听且是小片时直喂 Base64。 */
internal fun AttachmentSender.audioOrStore(
    uri: Uri, name: String, realMime: String, claimedMime: String,
): List<LocalEngine.Attachment> {
    val a = this
    // The sniffed type wins unless it is literally "unknown", in which case the caller-claimed
    // type is used.
    val mime = if (realMime != "unknown") realMime else claimedMime
    val bytes = try {
        // Any failure, or a null descriptor, gives -1, and -1 never falls inside a 1..max range,
        // so a size we could not read is never treated as small.
        a.host.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    } catch (_: Exception) { -1L }
    val durMs = AttachmentMediaKt.audioDurationMs(a, uri)
    val meta = AttachmentMediaKt.videoMetaJson(a, uri, name, bytes, mime, durMs)
    // The copy is saved before any capability check, so even inlined audio keeps a library copy,
    // and the stored key names the attachment in both outcomes.
    val stored = try {
        a.host.contentResolver.openInputStream(uri)?.use {
            AttachmentStore.saveStream(a.host, name, mime, it, meta?.toString())
        } ?: run {                  // openInputStream 返回 null 或落库失败：提示后放弃
            a.toast(R.string.toast_video_store_fail, a.host.getString(R.string.att_label_audio))
            return emptyList()
        }
    } catch (e: Exception) {
        a.toast(R.string.toast_video_store_fail, a.host.getString(R.string.att_label_audio), e.message)
        return emptyList()
    }
    val canHear = ApiConfig.modelHasCap(ApiConfig.providerId(), ApiConfig.model(), "audio")
    // A duration of zero or less is treated as unknown and does not block. In that case the byte
    // bound alone decides, so bytes = -1 fails while durMs = 0 with a small size passes.
    val hearSmall = bytes in 1..a.MAX_AUDIO_DIRECT_BYTES &&
        (durMs <= 0L || durMs <= a.MAX_AUDIO_DIRECT_SEC * 1000L)
    if (canHear && hearSmall) {
        // 能听行路径：从附件库读回字节直喂
        val bytesB: ByteArray? = try { AttachmentStore.fileOf(a.host, stored)?.readBytes() }
            catch (_: Exception) { null }
        if (bytesB != null && bytesB.size in 1..a.MAX_AUDIO_DIRECT_BYTES) {
            val b64 = Base64.encodeToString(bytesB, Base64.NO_WRAP)
            return listOf(LocalEngine.Attachment(mime, b64, stored, null, false, null))
        }
    }
    // Reached when the model cannot hear, the clip is not small, or the read-back failed or went
    // over the cap.
    a.toast(R.string.toast_video_stored_lib, a.host.getString(R.string.att_label_audio))
    return listOf(LocalEngine.Attachment(mime, "", stored, null, false, null, true))            // 库文件生命周期自管
}

/**
 * 视频/Motion Photo 的喂模型路径（原始 mime 直存，不转码）。
 * 返回 null = 落库失败；否则返回 Attachment（可能 b64="" = 走提示派）。
 */
fun AttachmentSender.buildVideoAttachment(
    uri: Uri, mime: String, name: String, labelRes: Int,
): LocalEngine.Attachment? {
    val a = this
    val durMs = AttachmentMediaKt.videoDurationMs(a, uri)
    val bytes = try {
        a.host.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    } catch (_: Exception) { -1L }
    val meta = AttachmentMediaKt.videoMetaJson(a, uri, name, bytes, mime, durMs)
    val stored = try {
        a.host.contentResolver.openInputStream(uri)?.use {
            AttachmentStore.saveStream(a.host, name, mime, it, meta?.toString())
        } ?: run {                  // openInputStream 返回 null，跟 catch 走同一条错提示
            a.toast(R.string.toast_video_store_fail, a.host.getString(labelRes))
            return null
        }
    } catch (e: Exception) {    // 库写入失败：提示并返回 null
        a.toast(R.string.toast_video_store_fail, a.host.getString(labelRes), e.message)
        return null
    }

    // 直喂键三问：模型能看 × 开关 × 小片（秒数+字节）。
    val canVideo = ApiConfig.modelHasCap(ApiConfig.providerId(), ApiConfig.model(), "video")
    // Same rule as audio: an unknown duration leaves the byte bound alone to decide, and a size of
    // -1 is never small.
    val smallVid = bytes in 1L..a.SMALL_VIDEO_BYTES &&
        (durMs <= 0L || durMs <= a.SMALL_VIDEO_SEC * 1000L)

    // 直喂编码门：只认 DIRECT_VIDEO_CODEC；读入上限与小片判断同一个 SMALL_VIDEO_BYTES。
    val codec = AttachmentMediaKt.videoCodecMime(a, uri)
    // Only an exact match counts, so a null or different codec always sends the video down the
    // frame-extraction path.
    val okCodec = codec == a.DIRECT_VIDEO_CODEC

    // videoDirectAlways only skips the smallness test; capability and codec are still required.
    if (canVideo && okCodec && (UploadConfig.videoDirectAlways() || smallVid)) {
        // 读字节编 Base64 进内存，小片闸住不爆
        val bytesB = try {
            AttachmentStore.fileOf(a.host, stored)?.let {          // 文件读取：store→File→Uri
                // The stored file becomes a file Uri so the same resolver-based reader can be
                // used. Its SMALL_VIDEO_BYTES bound still limits memory even when
                // videoDirectAlways is set.
                MediaFileUtils.readAll(a.host.contentResolver, Uri.fromFile(it), a.SMALL_VIDEO_BYTES)
            }
        } catch (_: Exception) { null }
        // A null, empty or oversized read falls through to the stored-only result instead of
        // inlining.
        if (bytesB != null && bytesB.size in 1..a.SMALL_VIDEO_BYTES) {
            val b64 = Base64.encodeToString(bytesB, Base64.NO_WRAP)
            return LocalEngine.Attachment(mime, b64, stored, null, false, null)   // 库里有原件，生命周期归库
        }
    }
    // 不满足直喂条件：落库后走抽帧链路
    Log.i("AttachmentSender", "video direct skipped: canVideo=$canVideo codec=$codec " +
        "size=$bytes durMs=$durMs -> 走抽帧链路")
    // Covers every failed direct-feed condition, including a read-back that failed after the
    // checks passed.
    a.toast(R.string.toast_video_stored_lib, a.host.getString(labelRes))
    return LocalEngine.Attachment(mime, "", stored, null, false, null, true)                     // 库里有原件
}

/**
 * 文档非图片分支：PDF 落私有附件库，模型能看图时附上前几页的渲染图；
 * 其它文档先直读提取文本，超限/提取失败再落库兜底。
 */
fun AttachmentSender.fileOrStore(
    uri: Uri, name: String, claimedMime: String, real: String, isPdf: Boolean,
): List<LocalEngine.Attachment> {
    val a = this
    val bytes = try {
        a.host.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    } catch (_: Exception) { -1L }

    // PDF：落私有附件库，再把前几页图（能看时）
    // + att:// 指针交给模型，模型按需调 pdf_page 取图像页或文本页
    if (isPdf) {
        val meta = JSONObject().put("name", name).put("mime", claimedMime)
            .put("size", bytes).put("realType", real).put("createdAt", System.currentTimeMillis())
        // The PDF is always stored first, whatever the model can do, because every result below
        // refers to the stored key.
        val stored = try {
            a.host.contentResolver.openInputStream(uri)?.use { input ->
                AttachmentStore.saveStream(a.host, name, claimedMime, input, meta.toString())
            } ?: run { a.toast(R.string.toast_att_read_fail, "open failed"); return emptyList() }
        } catch (e: Exception) {
            a.toast(R.string.toast_att_read_fail, e.message)
            return emptyList()
        }
        a.toast(R.string.toast_video_stored_lib, a.host.getString(R.string.att_label_file))
        val out = ArrayList<LocalEngine.Attachment>()
        if (ApiConfig.modelHasCap(ApiConfig.providerId(), ApiConfig.model(), "image")) {
            val file = AttachmentStore.fileOf(a.host, stored)
            if (file != null) {
                // The pair carries the JPEG bytes, or null, and the page count; both are needed
                // before any page images are added.
                val p0 = renderPdfPageJpeg(file, 0)
                val bytes = p0.first
                val pageCount = p0.second
                if (bytes != null && pageCount > 0) {
                    val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                    out.add(LocalEngine.Attachment("image/jpeg", b64,
                        name.removeSuffix(".pdf") + "_p1.jpg", null, false, name))      // 页图直喂，来源记为原 PDF 名
                    // With pageCount = 5 this renders pages 2 and 3, for three images in all; with
                    // pageCount = 1 it renders none. A null render stops the loop but keeps the
                    // pages already added.
                    for (i in 1 until minOf(pageCount, 3)) {
                        val b = renderPdfPageJpeg(file, i).first ?: break
                        out.add(LocalEngine.Attachment("image/jpeg",
                            Base64.encodeToString(b, Base64.NO_WRAP),
                            name.removeSuffix(".pdf") + "_p${i + 1}.jpg", null, false, name))
                    }
                    val pdfPrompt = "（PDF 已落私有附件库，共 $pageCount 页；需要看任意页请调 " +
                        "pdf_page(name=\"att://$stored\", page=页码, mode=\"image\"或\"text\")，按自身识图能力选 mode）"
                    // The pointer entry always goes last, after the page images.
                    out.add(LocalEngine.Attachment("application/pdf", "", stored, pdfPrompt, false, null, true))
                    return out
                }
            }
        }
        // Reached when the model cannot see images, the stored file is missing, or page 1 did not
        // render; this prompt leaves out the page count.
        val pdfPrompt = "（PDF 已落私有附件库；需要看任意页请调 " +
            "pdf_page(name=\"att://$stored\", page=页码, mode=\"image\"或\"text\")，按自身识图能力选 mode）"
        out.add(LocalEngine.Attachment("application/pdf", "", stored, pdfPrompt, false, null, true))
        return out
    }

    // 直读提取文本：≤ 上限读字节→提取，失败 fallback 落库
    val inlineCap = inlineCap(a)
    // An unknown size (-1 or 0) still tries a read bounded by the cap, while a known size above
    // the cap goes straight to storage.
    val bytesR: ByteArray? = if (bytes <= 0L || bytes <= inlineCap) {
        try { MediaFileUtils.readAll(a.host.contentResolver, uri, inlineCap) }
        catch (_: Exception) { null }
    } else null
    if (bytesR != null && bytesR.isNotEmpty()) {
        val text = DocTextExtractor.extract(name, bytesR)
        // Null or blank text counts as a failed extraction and falls through to storing the file.
        if (!text.isNullOrBlank()) {
            val b64 = Base64.encodeToString(bytesR, Base64.NO_WRAP)
            // Both the raw bytes and the extracted text are sent, under the original file name,
            // because nothing was stored on this path.
            return listOf(LocalEngine.Attachment(claimedMime, b64, name, text, false, null))
        }
    }
    // 大文件/提取失败 → fallback 落库
    val meta = JSONObject().put("name", name).put("mime", claimedMime)
        .put("size", bytes).put("realType", real).put("createdAt", System.currentTimeMillis())
    val stored = try {
        // A new stream is opened from the uri for storage; the bytes read for extraction are not
        // reused.
        a.host.contentResolver.openInputStream(uri)?.use { input ->
            AttachmentStore.saveStream(a.host, name, claimedMime, input, meta.toString())
        } ?: run { a.toast(R.string.toast_att_read_fail, "open failed"); return emptyList() }
    } catch (e: Exception) {
        a.toast(R.string.toast_att_read_fail, e.message)
        return emptyList()
    }
    a.toast(R.string.toast_video_stored_lib, a.host.getString(R.string.att_label_file))
    return listOf(LocalEngine.Attachment(claimedMime, "", stored, null, false, null, true))   // 库文件生命周期自管
}

/** 图片分支：压缩落库，模型能看则直喂，否则提示派。 */
fun AttachmentSender.imageAttachments(
    uri: Uri, name: String, real: String,
): List<LocalEngine.Attachment> {
      val a = this
          // Live Photo (HEIC + 内嵌视频)：先尝试拆出 MP4 按视频路线处理
          if (real == "image/heic") {
              val motionUri = MediaFileUtils.motionVideoUriOf(a.host.contentResolver, uri)
              if (motionUri != null) {
                  // Only a trailing ".heic", in any case, is replaced: "IMG.HEIC" becomes
                  // "IMG.mp4", while "photo" stays unchanged.
                  val videoName = name.replace(Regex("\\.heic$", RegexOption.IGNORE_CASE), ".mp4")
                  // A null result, meaning the store failed, falls through to the JPEG path
                  // instead of returning nothing.
                  a.buildVideoAttachment(motionUri, "video/mp4", videoName, R.string.att_label_live_video)?.let {
                      return listOf(it)
                  }
              }
              // 拆失败 / 无 motion 数据 → 压成 JPEG 落私有附件库
              val cr = a.host.contentResolver
              // The image is re-encoded by compressImage, so it is stored and sent as image/jpeg
              // whatever its source format.
              val bytes = MediaFileUtils.compressImage(cr, uri, a.MAX_IMAGE_SIDE)
              val pmeta = JSONObject().put("name", name).put("mime", "image/jpeg")
                  .put("size", bytes.size.toLong()).put("createdAt", System.currentTimeMillis())
              val stored = AttachmentStore.save(a.host, name, "image/jpeg", bytes, pmeta.toString())
              return listOf(imageAtt(a, bytes, stored))
          }
          val bytes = MediaFileUtils.compressImage(a.host.contentResolver, uri, a.MAX_IMAGE_SIDE)
          val meta = JSONObject().put("name", name).put("mime", "image/jpeg")
              .put("size", bytes.size.toLong()).put("createdAt", System.currentTimeMillis())
          val stored = AttachmentStore.save(a.host, name, "image/jpeg", bytes, meta.toString())
          a.toast(R.string.toast_video_stored_lib, a.host.getString(R.string.att_label_image))
          return listOf(imageAtt(a, bytes, stored))
      }

/** 压缩后图片的喂模型形态：模型能看→直喂；否则提示派。 */
private fun imageAtt(a: AttachmentSender, bytes: ByteArray, stored: String): LocalEngine.Attachment =
    if (ApiConfig.modelHasCap(ApiConfig.providerId(), ApiConfig.model(), "image")) {
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        LocalEngine.Attachment("image/jpeg", b64, stored, null, false, null)
    } else {
        LocalEngine.Attachment("image/jpeg", "", stored, null, false, null, true)
    }

/**
 * 文本文件直读上限：取堆上限的 1/12（至多 64MB）与 host.maxFileBytes 中较小者。
 */
private fun inlineCap(a: AttachmentSender): Int {
    // With a 512 MB heap this gives about 42.7 MB; with a 1 GB heap, 85 MB is cut to 64 MB.
    val heapCap = (Runtime.getRuntime().maxMemory() / 12).coerceAtMost(64L * 1024 * 1024)
    // The minimum is at most 64 MB, so toInt cannot overflow.
    return minOf(a.host.maxFileBytes.toLong(), heapCap).toInt()
}
