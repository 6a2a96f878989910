/*
 * Extension functions on MemoryDb store, list and clean up chat sessions in SQLite. Each session
 * is one sessions row, and its messages are session_msgs rows keyed by session_id and seq. Every
 * function except scrubStoredOnce runs under the shared lock. scrubStoredOnce works on a database
 * handle passed in and guards itself with a SharedPreferences flag. Message content containing '<'
 * goes through StreamSanitizer, and its cached rendered markdown is cleared so it is rebuilt.
 * Listings sort by the later of updated_at and last_used, and touchSessionUsed advances last_used.
 */
package io.github.dalvatro.nyral

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.withLock

/**
 * Formats epoch milliseconds as a day string in the default locale and time zone, building a new
 * formatter on each call.
 */
fun MemoryDb.fmtDate(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ms))

// === messages de sesión ===

// Lista las sesiones de un `mode` y `kind` dados: fijadas primero, luego por
// uso más reciente.
fun MemoryDb.listSessions(limit: Int = 20, mode: Int = 0, kind: Int = 0): List<MemoryDb.SessionInfo> = lock.withLock {
    val out = mutableListOf<MemoryDb.SessionInfo>()
    // t is the larger of updated_at and last_used, with a null last_used counted as 0, so
    // updated_at 1000 and last_used 5000 give t 5000. Pinned rows always come before unpinned
    // ones.
    readableDatabase.rawQuery("SELECT id, title, MAX(updated_at, COALESCE(last_used, 0)) AS t, pinned, kind FROM sessions WHERE mode = ? AND kind = ? ORDER BY pinned DESC, t DESC LIMIT ?",
        arrayOf(mode.toString(), kind.toString(), limit.toString())).use { cur ->
        while (cur.moveToNext()) out.add(MemoryDb.SessionInfo(
            cur.getLong(0), cur.getString(1), cur.getLong(2), cur.getInt(3) != 0, cur.getInt(4)))
    }
    out
}

fun MemoryDb.saveSession(title: String, msgs: List<MemoryDb.SessionMsg>, mode: Int = 0, kind: Int = 0): Long = lock.withLock {
    val db = writableDatabase
    // The session row and all its messages are written in one transaction, so a failure in any
    // insert leaves no partial session behind.
    db.beginTransaction()
    try {
        val v = ContentValues().apply { put("title", title); put("updated_at", System.currentTimeMillis()); put("mode", mode); put("kind", kind) }
        val sid = db.insert("sessions", null, v)
        msgs.forEachIndexed { i, m0 ->
            // sanear al guardar
            val m = scrubMsg(m0)
            val mv = ContentValues().apply {
                // Each text column is cut to 200,000 characters, and blank optional columns are
                // stored as NULL rather than as empty strings.
                put("session_id", sid); put("role", m.role); put("content", m.content.take(200_000))
                // A ts of zero or below falls back to the current time, and a blank date is
                // derived from that same effective timestamp.
                put("ts", if (m.ts > 0) m.ts else System.currentTimeMillis())
                put("date", m.date.ifBlank { fmtDate(if (m.ts > 0) m.ts else System.currentTimeMillis()) })
                put("thinking", m.thinking.take(200_000).ifBlank { null })
                put("tools", m.tools.take(200_000).ifBlank { null })
                put("timeline", m.timeline.take(200_000).ifBlank { null })
                put("rendered", m.rendered.take(200_000).ifBlank { null })
                put("rendered_version", m.renderedVersion)
                // seq is the message's 0-based index in msgs. It keeps the messages in order, and
                // together with session_id it identifies the row that scrubStoredOnce updates.
                put("seq", i)
            }
            db.insert("session_msgs", null, mv)
        }
        db.setTransactionSuccessful()
        sid
    } finally { db.endTransaction() }
}

// Sanea el CONTENIDO del mensaje sólo si contiene '<'. Si se limpió, invalida
// el caché de markdown renderizado.
fun MemoryDb.scrubMsg(m: MemoryDb.SessionMsg): MemoryDb.SessionMsg {
    // Content without '<' is returned unchanged, and its render cache stays valid.
    if ('<' !in m.content) return m
    val cleaned = StreamSanitizer.scrubText(m.content)
    // The render cache is reset only when scrubbing actually changed the text.
    return if (cleaned == m.content) m else m.copy(content = cleaned, rendered = "", renderedVersion = 0)
}

// Limpieza ÚNICA de la BD (corre una vez, flag en SharedPreferences).
// Los renders cacheados se vacían (rendered = NULL, version=0) para que se
// regenere el markdown limpio.
fun MemoryDb.scrubStoredOnce(db: SQLiteDatabase) {
    val prefs = appCtx.getSharedPreferences("nyral_db", Context.MODE_PRIVATE)
    // Once the flag is set, the scan never runs again.
    if (prefs.getBoolean("scrub_stored_v2", false)) return
    // Changed rows are collected first and updated only after the cursor is closed.
    val rows = mutableListOf<Array<Any>>()
    db.rawQuery("SELECT session_id, seq, content FROM session_msgs WHERE content LIKE '%<%'", null).use { cur ->
        while (cur.moveToNext()) {
            val orig = cur.getString(2) ?: continue
            val clean = StreamSanitizer.scrubText(orig)
            // Null content is skipped, and only messages whose text actually changes are
            // rewritten.
            if (clean != orig) rows.add(arrayOf(cur.getLong(0), cur.getInt(1), clean))
        }
    }
    if (rows.isNotEmpty()) {
        db.beginTransaction()
        try {
            for (r in rows) db.execSQL(
                "UPDATE session_msgs SET content = ?, rendered = NULL, rendered_version = 0 WHERE session_id = ? AND seq = ?",
                arrayOf((r[2] as String).take(200_000), (r[0] as Long).toString(), (r[1] as Int).toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
    // The flag is set even when no row changed, and apply writes it asynchronously.
    prefs.edit().putBoolean("scrub_stored_v2", true).apply()
}

fun MemoryDb.sessionKindOf(id: Long): Int = lock.withLock {
    // An unknown id yields kind 0, the same value as the default kind.
    readableDatabase.rawQuery("SELECT kind FROM sessions WHERE id = ?", arrayOf(id.toString())).use { cur ->
        if (cur.moveToFirst()) cur.getInt(0) else 0
    }
}

// Marca la sesión como recién usada SIN mover `updated_at`. El orden del
// historial es por MAX(updated_at, last_used), así que esto la sube al tope
// sin "actualizar" el chat en el listado.
// Throttle ligero: a lo sumo 1 escritura/min por sesión.
fun MemoryDb.touchSessionUsed(id: Long) { lock.withLock {
    val db = writableDatabase
    val now = System.currentTimeMillis()
    val prev = db.rawQuery("SELECT COALESCE(last_used, 0) FROM sessions WHERE id = ?",
        arrayOf(id.toString())).use { if (it.moveToFirst()) it.getLong(0) else 0L }
    // If the last write was less than 60,000 ms ago, nothing is written: prev 100,000 and now
    // 150,000 differ by 50,000, so the update is skipped. A missing session reads prev as 0, so
    // the update runs but matches no row.
    if (now - prev < 60_000) return@withLock
    db.execSQL("UPDATE sessions SET last_used = ? WHERE id = ?",
        arrayOf(now.toString(), id.toString()))
}}
