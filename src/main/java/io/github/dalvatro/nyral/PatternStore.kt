/*
 * Pattern memory over pattern.db: for each task signature it keeps the tool sequences that were
 * used, with how often each succeeded, failed and was offered as a hint. The signature is a hash
 * of the user's latest message with digits, links, blanks and punctuation removed, so the same
 * request at another time or with another number maps to the same row (a scheduled task's prompt
 * differs only in its time). match returns the sequence with the best success balance.
 */
package io.github.dalvatro.nyral

import android.content.ContentValues
import android.content.Context
import org.json.JSONArray
import java.security.MessageDigest

/** 操作模式记忆：任务签名 → 工具序列及成功/失败/命中计数。 */
object PatternStore {
    private const val BEST_ORDER = "ORDER BY (ok_count - fail_count) DESC, hit_count DESC, updated_ts DESC"

    data class Pattern(val toolSeq: List<String>, val okCount: Int, val failCount: Int, val hitCount: Int)

    @Volatile
    private var helper: PatternDb? = null

    private fun db(ctx: Context): PatternDb =
        helper ?: synchronized(this) { helper ?: PatternDb(ctx.applicationContext).also { helper = it } }

    fun lastUserText(history: String): String = MemoryGate.lastUserText(history)

    /** 空文本(去掉数字、链接与标点后)返回 ""，此时不匹配也不记录。 */
    fun signatureOf(text: String): String {
        val norm = text.lowercase()
            .replace(Regex("https?://\\S+"), "url")
            .replace(Regex("[\\d\\s\\p{P}\\p{S}]+"), "")
        if (norm.isEmpty()) return ""
        val md = MessageDigest.getInstance("SHA-1").digest(norm.take(200).toByteArray(Charsets.UTF_8))
        return md.take(8).joinToString("") { "%02x".format(it) }
    }

    @Synchronized
    fun match(ctx: Context, sig: String): Pattern? {
        if (sig.isEmpty()) return null
        return db(ctx).readableDatabase.rawQuery(
            "SELECT tool_seq, ok_count, fail_count, hit_count FROM patterns WHERE signature = ? $BEST_ORDER LIMIT 1",
            arrayOf(sig)).use { c ->
            if (!c.moveToFirst()) null
            else Pattern(decode(c.getString(0)), c.getInt(1), c.getInt(2), c.getInt(3))
        }
    }

    /** 给 match 返回的那一行计一次命中。 */
    @Synchronized
    fun bumpHit(ctx: Context, sig: String) {
        if (sig.isEmpty()) return
        db(ctx).writableDatabase.execSQL(
            "UPDATE patterns SET hit_count = hit_count + 1 WHERE id = (SELECT id FROM patterns WHERE signature = ? $BEST_ORDER LIMIT 1)",
            arrayOf(sig))
    }

    /** 记一次结果；同签名同序列的行累加计数，否则新增一行。没有用工具时不记。 */
    @Synchronized
    fun record(ctx: Context, sig: String, tools: List<String>, ok: Boolean) {
        if (sig.isEmpty() || tools.isEmpty()) return
        val seq = JSONArray(tools).toString()
        val w = db(ctx).writableDatabase
        val id = w.rawQuery("SELECT id FROM patterns WHERE signature = ? AND tool_seq = ? LIMIT 1", arrayOf(sig, seq))
            .use { if (it.moveToFirst()) it.getLong(0) else -1L }
        val col = if (ok) "ok_count" else "fail_count"
        if (id >= 0) {
            w.execSQL("UPDATE patterns SET $col = $col + 1, updated_ts = ? WHERE id = ?", arrayOf<Any>(System.currentTimeMillis(), id))
        } else {
            w.insert("patterns", null, ContentValues().apply {
                put("signature", sig); put("tool_seq", seq); put(col, 1); put("updated_ts", System.currentTimeMillis())
            })
        }
    }

    private fun decode(s: String): List<String> = try {
        val a = JSONArray(s)
        (0 until a.length()).map { a.optString(it) }
    } catch (_: Exception) { emptyList() }
}
