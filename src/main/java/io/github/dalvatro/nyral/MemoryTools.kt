/*
 * Searches long-term memory for the memory_search tool and for the engine's answer gate. find
 * scores every stored memory against the query: by cosine similarity when an embedding model is
 * configured and the vectors match in size, and by keyword overlap (ASCII words and Chinese
 * character pairs) in any case, keeping the better of the two, and leaves out the memories whose
 * words the current turn already holds (MemoryGate.inConversation). search formats the best hits
 * for the model. Its texts for "nothing found" and "search failed" start with 记忆中暂无 and
 * 记忆检索失败, which the engine tests for.
 */
package io.github.dalvatro.nyral

import android.content.Context
import kotlin.math.sqrt

/** 长期记忆检索。 */
object MemoryTools {
    /** Pairs that appear in almost any Chinese question and say nothing about its topic. */
    private val STOP_PAIRS = setOf(
        "什么", "怎么", "一下", "可以", "这个", "那个", "我们", "你们", "他们", "是不", "不是", "时候",
        "没有", "知道", "还是", "就是", "一个", "现在", "告诉", "记得", "之前", "上次", "以前", "的是",
    )

    @Volatile
    private var titleProvider: (() -> String?)? = null

    internal data class Hit(val mem: MemoryDb.Mem, val score: Float)

    /** 当前会话标题的来源；检索结果据此标出来自本会话的记忆。 */
    fun setSessionTitleProvider(provider: () -> String?) {
        titleProvider = provider
    }

    /** memory_search 工具：返回给模型的检索结果文本。 */
    fun search(ctx: Context, query: String): String {
        val q = query.trim()
        if (q.isEmpty()) return "记忆中暂无相关内容(检索词为空)"
        MemoryKeeper.kick()
        return try {
            val hits = find(ctx, q, 5, 0.3f, 0.34f)
            if (hits.isEmpty()) return "记忆中暂无与「${q.take(40)}」相关的内容"
            val cur = titleProvider?.invoke()
            buildString {
                append("记忆中找到 ").append(hits.size).append(" 条相关内容:")
                hits.forEachIndexed { i, h ->
                    append('\n').append(i + 1).append(". [").append(MemoryDb.fmtTs(h.mem.ts))
                    h.mem.sessionTitle?.takeIf { it.isNotBlank() }?.let { t ->
                        append(" · ").append(if (t == cur) "本会话" else "会话「$t」")
                    }
                    append("] ").append(h.mem.content)
                }
            }
        } catch (e: Exception) {
            "记忆检索失败: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * The best `limit` memories for the query, newest first among equal scores. A memory counts
     * when its cosine similarity reaches vecMin, when it holds the whole query, or when it holds
     * at least kwMin of the query's keywords. An embedding failure falls back to keywords.
     */
    internal fun find(ctx: Context, query: String, limit: Int, vecMin: Float, kwMin: Float): List<Hit> {
        val raw = query.trim()
        val q = raw.lowercase()
        if (q.isEmpty()) return emptyList()
        val mems = MemoryKeeper.db(ctx).allCached()
        if (mems.isEmpty()) return emptyList()
        val qv = if (MemoryEmbedder.available()) {
            try { MemoryEmbedder.embed(raw) } catch (e: Exception) { LogStore.w("mem", "检索向量化失败, 改用关键词: ${e.message}"); null }
        } else null
        val terms = termsOf(q)
        val hits = ArrayList<Hit>()
        for (m in mems) {
            if (MemoryGate.inConversation(m)) continue
            var s = 0f
            if (qv != null && qv.isNotEmpty() && m.vec.size == qv.size) cosine(qv, m.vec).let { if (it >= vecMin) s = it }
            val lc = m.content.lowercase()
            if (q.length >= 2 && lc.contains(q)) s = maxOf(s, 1f)
            else if (terms.isNotEmpty()) {
                val k = terms.count { it in lc }.toFloat() / terms.size
                if (k >= kwMin) s = maxOf(s, k * 0.9f)
            }
            if (s > 0f) hits.add(Hit(m, s))
        }
        return hits.sortedWith(compareByDescending<Hit> { it.score }.thenByDescending { it.mem.ts }).take(limit)
    }

    /** ASCII words of two or more characters, and each pair of neighbouring Chinese characters. */
    private fun termsOf(q: String): List<String> {
        val out = LinkedHashSet<String>()
        Regex("[a-z0-9_]{2,}").findAll(q).forEach { out.add(it.value) }
        Regex("[\\u4e00-\\u9fff]{2,}").findAll(q).forEach { run ->
            val t = run.value
            for (i in 0 until t.length - 1) t.substring(i, i + 2).let { if (it !in STOP_PAIRS) out.add(it) }
        }
        return out.take(40)
    }

    private fun cosine(a: FloatArray, b: FloatArray): Float {
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        if (na == 0.0 || nb == 0.0) return 0f
        return (dot / (sqrt(na) * sqrt(nb))).toFloat()
    }
}
