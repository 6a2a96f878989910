/*
 * Searches saved chat messages across all sessions for a keyword and returns ranked hits.
 * searchChatMessages holds the MemoryDb lock while it runs two LIKE queries, one on message
 * content and one on thinking text, and scores each row with scoreOf. It then merges both result
 * sets, sorts them and cuts the list to the limit.
 */
package io.github.dalvatro.nyral

import java.util.ArrayList
import kotlin.concurrent.withLock

// 跨会话聊天搜索。关键词去掉首尾空白后做 LIKE 转义（escapeLike），分别匹配正文和思考内容并计分。
// 只查询已落库的对话。

// 计分：每次命中（忽略大小写）加 50；命中越靠前权重越高（至少 10）；
// 与上一次命中紧挨着再加 90；另按关键词长度加分（最多 30）。
fun MemoryDb.scoreOf(text: String, kw: String): Int {
    // An empty keyword must return here, because indexOf with an empty string matches at every
    // start position and the loop would never end.
    if (kw.isEmpty()) return 0
    var index = text.indexOf(kw, ignoreCase = true)
    if (index < 0) return 0
    var score = 0
    var hits = 0
    var lastEnd = -1
    while (index >= 0) {
        hits++
        score += ((text.length - index) / 40).coerceAtLeast(10)
        // The bonus applies when the gap since the previous hit is at most the keyword length. For
        // example, "abab" with "ab" scores 10+2 for the first hit, then 10+90+2 for the second,
        // plus 2*50, for a total of 214.
        if (lastEnd >= 0 && index - lastEnd <= kw.length) {
            score += 90
        }
        lastEnd = index + kw.length
        score += kw.length.coerceAtMost(30)
        // Searching resumes at the end of the last hit, so overlapping matches are not counted:
        // "aaa" with "aa" counts one hit.
        index = text.indexOf(kw, lastEnd, ignoreCase = true)
    }
    return hits * 50 + score
}

fun MemoryDb.searchChatMessages(
        keyword: String,
        limit: Int = 60
): List<MemoryDb.SearchHit> =
        lock.withLock {
            // The lock stays held through both queries and the sort, so the whole search runs as
            // one locked step.
            val database = readableDatabase
            val results = ArrayList<MemoryDb.SearchHit>()

            val trimmed = keyword.trim()
            // A keyword that is blank after trimming returns an empty list without touching the
            // database.
            if (trimmed.isEmpty()) return@withLock results

            val pattern = "%${escapeLike(trimmed)}%"

            val contentSql =
                    "SELECT m.session_id, s.title, s.updated_at, m.role, m.seq, m.content, m.thinking FROM session_msgs m JOIN sessions s ON s.id = m.session_id WHERE m.content LIKE ? ESCAPE '\\'"

            val content = database.rawQuery(contentSql, arrayOf(pattern))
            content.use {
                while (content.moveToNext()) {
                    val content1 = content.getString(5)
                    val score = scoreOf(content1, trimmed)
                    // Rows that LIKE matched but scoreOf scores as zero are dropped.
                    if (score > 0) {
                        results.add(
                                MemoryDb.SearchHit(
                                        content.getLong(0),
                                        content.getString(1),
                                        content.getLong(2),
                                        content.getString(3),
                                        content.getInt(4),
                                        content1,
                                        // thinking（可能为 null）放第 7 个位置
                                        if (content.isNull(6)) "" else content.getString(6),
                                        0,
                                        score,
                                )
                        )
                    }
                }
            }

            val thinkingSql =
                    "SELECT m.session_id, s.title, s.updated_at, m.role, m.seq, m.content, m.thinking FROM session_msgs m JOIN sessions s ON s.id = m.session_id WHERE m.thinking LIKE ? ESCAPE '\\'"
            // A message that matches in both content and thinking is returned twice, tagged 0 from
            // the content query and 1 from this one.
            val thinking = database.rawQuery(thinkingSql, arrayOf(pattern))
            thinking.use {
                while (thinking.moveToNext()) {
                    val think = if (thinking.isNull(6)) "" else thinking.getString(6)
                    val score = scoreOf(think, trimmed)
                    if (score > 0) {
                        results.add(
                                MemoryDb.SearchHit(
                                        thinking.getLong(0),
                                        thinking.getString(1),
                                        thinking.getLong(2),
                                        thinking.getString(3),
                                        thinking.getInt(4),
                                        if (thinking.isNull(5)) "" else thinking.getString(5),
                                        // thinking 放第 7 个位置
                                        think,
                                        1,
                                        score,
                                )
                        )
                    }
                }
            }

            // Equal scores are ordered with the newer session first. Because sortWith is stable,
            // any remaining ties keep content hits ahead of thinking hits.
            val comparator =
                    compareByDescending<MemoryDb.SearchHit> { it.score }
                            .thenByDescending { it.updatedAt }
            results.sortWith(comparator)
            // The limit applies to the merged list. A negative limit makes take throw.
            val sortedList = results.take(limit)
            return@withLock sortedList
        }
