/*
 * Small formatting helpers and constants shared by the chat screen: the bubble fill with the
 * chat skin's message alpha, the progress summary line, session list times, token counts, the
 * history window size and the avatar view tags.
 */
package io.github.dalvatro.nyral

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** 打开会话时最多载入的尾部消息条数。 */
const val MEM_WINDOW = 100

const val AVATAR_AI_TAG = "nyral_avatar_ai"
const val AVATAR_USER_TAG = "nyral_avatar_user"

/** 气泡底色换上聊天皮肤的消息透明度（msgBubbleAlpha）；零色保持透明。 */
fun floatBubbleColor(color: Int): Int {
    if (color == 0) return 0
    val alpha = MainActivity.instance?.msgBubbleAlpha ?: 255
    return (alpha.coerceIn(0, 255) shl 24) or (color and 0x00FFFFFF)
}

/** 进度摘要：「思考 N 字 · 调用 M 次工具」，为零的部分省略，全为零时返回空串。 */
fun statusSummaryText(ctx: Context, thoughtChars: Int, toolCount: Int): String {
    val parts = ArrayList<String>(2)
    if (thoughtChars > 0) parts.add(ctx.getString(R.string.status_thought, thoughtChars))
    if (toolCount > 0) parts.add(ctx.getString(R.string.status_tools, toolCount))
    return parts.joinToString(" · ")
}

/** 会话列表时间：今天只显示时分，今年显示月日时分，更早显示年月日。 */
fun fmtTime(ts: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = ts }
    val now = Calendar.getInstance()
    val pattern = when {
        cal.get(Calendar.YEAR) != now.get(Calendar.YEAR) -> "yyyy-MM-dd"
        cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) -> "HH:mm"
        else -> "MM-dd HH:mm"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(ts)
}

/** token 数：千以下原样，之后用 k / M，保留一位小数（整数时省略）。 */
fun formatTokens(n: Long): String {
    fun one(v: Double, unit: String): String {
        val r = Math.round(v * 10) / 10.0
        return (if (r == Math.floor(r)) r.toLong().toString() else String.format(Locale.US, "%.1f", r)) + unit
    }
    return when {
        n < 1000 -> n.toString()
        n < 999_950 -> one(n / 1000.0, "k")
        else -> one(n / 1_000_000.0, "M")
    }
}
