/*
 * Extension functions on MemoryDb that read and write the memory, pending, summary and mem_index
 * tables, each holding MemoryDb's lock. Embeddings are stored as blobs: writes encode them with
 * FloatArrayToBytes and reads decode them with BytesToFloatArray. allCached keeps the decoded list
 * in the global vectorCache. clearAll, consumePending, update, delete and deleteMany set that
 * cache to null after they change rows, so the next allCached reloads from the database. mem_index
 * holds a title, status, anchor and triggers per memory id; backfillTitlesLocal creates missing
 * rows, and pendingIndexRows and loadIndexPage page through them.
 */
package io.github.dalvatro.nyral

import kotlin.concurrent.withLock

/** Cache global de memorias en ram; se invalida al borrar o actualizar memorias y allCached la recalcula. */
@Volatile
var vectorCache: List<MemoryDb.Mem>? = null

/** Todas las memorias (por fecha desc), con el embedding ya convertido a FloatArray. */
fun MemoryDb.all(): List<MemoryDb.Mem> = lock.withLock {
  // Columns are read by position, so the SELECT order must match the Mem constructor order; the
  // isNull checks keep missing session data as null rather than a default number.
  val out = ArrayList<MemoryDb.Mem>()
  readableDatabase.rawQuery(
    "SELECT id, content, ts, embedding, session_title, src_session_id, src_msg_no FROM memory ORDER BY ts DESC",
    null
  ).use { c ->
    while (c.moveToNext()) {
      out.add(
        MemoryDb.Mem(
          c.getLong(0), c.getString(1), c.getLong(2), BytesToFloatArray(c.getBlob(3)),
          if (c.isNull(4)) null else c.getString(4),
          if (c.isNull(5)) null else c.getLong(5),
          if (c.isNull(6)) null else c.getInt(6)
        )
      )
    }
  }
  out
}

/** Todas las memorias (por fecha desc), servidas desde la cache en ram. */
fun MemoryDb.allCached(): List<MemoryDb.Mem> = lock.withLock {
  // all() takes the same lock again while this thread already holds it, so this nested call relies
  // on the lock allowing re-entry.
  vectorCache?.let { return it }
  return all().also { vectorCache = it }
}

/**
 * The backslash is escaped first so the escapes added for % and _ are not doubled, e.g. 50%_a\b
 * becomes 50\%\_a\\b; this matches the ESCAPE '\' clause in searchKeyword.
 */
fun MemoryDb.escapeLike(kw: String): String = kw.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

/**
 * It only drops the reference and takes no lock; the callers shown here call it while holding the
 * lock.
 */
fun MemoryDb.invalidateVectorCache() { vectorCache = null }

/**
 * Only the memory and summary tables are emptied; the pending and mem_index tables keep their
 * rows.
 */
fun MemoryDb.clearAll() = lock.withLock { writableDatabase.execSQL("DELETE FROM memory"); writableDatabase.execSQL("DELETE FROM summary"); invalidateVectorCache() }

/** guarda una memoria con su embedding y session_title (defecto null) */
fun MemoryDb.add(content: String, embedding: FloatArray, sessionTitle: String? = null) {
  lock.withLock {
    val dbw = writableDatabase
    // src_session_id and src_msg_no are left null, so delete and deleteMany remove a row added
    // here only by its own id.
    dbw.execSQL("INSERT INTO memory(content, ts, embedding, session_title) VALUES(?, ?, ?, ?)", arrayOf(content, System.currentTimeMillis(), FloatArrayToBytes(embedding), sessionTitle))
    invalidateVectorCache()
  }
}

/** pasa los chunks a memory (omitiendo contenido ya guardado) y borra de pending las filas dadas, en una transaccion */
fun MemoryDb.consumePending(ids: List<Long>, chunks: List<MemoryDb.PendingChunk>, sessionTitle: String? = null) {
  lock.withLock {
    val dbw = writableDatabase
    dbw.beginTransaction()
    try {
      for (chunk in chunks) {
        // The duplicate check runs inside the transaction, so earlier inserts in the same loop
        // count too: two chunks with the same content insert only one row.
        val exists = dbw.rawQuery("SELECT 1 FROM memory WHERE content = ? LIMIT 1", arrayOf(chunk.content)).use { c -> c.moveToFirst() }
        if (!exists) {
          dbw.execSQL(
            "INSERT INTO memory(content, ts, embedding, session_title, src_session_id, src_msg_no) VALUES(?, ?, ?, ?, ?, ?)",
            arrayOf(chunk.content, System.currentTimeMillis(), FloatArrayToBytes(chunk.vec), sessionTitle, chunk.sessionId?.toString(), chunk.msgNo?.toString())
          )
        }
      }
      if (ids.isNotEmpty()) {
        // One placeholder is built per id, e.g. ids [4, 9] give IN (?,?); pending rows are deleted
        // even when their chunk was skipped as a duplicate.
        dbw.execSQL("DELETE FROM pending WHERE id IN (${ids.joinToString(",") { "?" }})", ids.toTypedArray())
      }
      dbw.setTransactionSuccessful()
    } finally {
      // Without setTransactionSuccessful, endTransaction rolls back, so a failure keeps both the
      // inserts and the pending deletions from taking effect.
      dbw.endTransaction()
    }
    invalidateVectorCache()
  }
}

/** actualiza contenido, embedding y ts de una memoria */
fun MemoryDb.update(id: Long, content: String, embedding: FloatArray) {
  lock.withLock {
    // ts is refreshed, so an edited memory moves to the front of the ts DESC listings; the source
    // columns are not touched.
    writableDatabase.execSQL("UPDATE memory SET content = ?, embedding = ?, ts = ? WHERE id = ?", arrayOf(content, FloatArrayToBytes(embedding), System.currentTimeMillis(), id.toString()))
    invalidateVectorCache()
  }
}

fun MemoryDb.count(): Int = lock.withLock {
  readableDatabase.rawQuery("SELECT COUNT(*) FROM memory", null).use { c ->
    c.moveToFirst()
    // COUNT(*) always yields one row, so the result of moveToFirst is not checked.
    c.getInt(0)
  }
}

/** borra una memoria; si tiene origen (session, msg) borra todas las de ese mismo origen */
fun MemoryDb.delete(id: Long) {
  lock.withLock {
    val dbw = writableDatabase
    // A source is only taken when both columns are non-null; an unknown id falls through to the
    // delete by id, which removes nothing.
    val source = dbw.rawQuery("SELECT src_session_id, src_msg_no FROM memory WHERE id = ?", arrayOf(id.toString())).use { c ->
      if (c.moveToFirst() && !c.isNull(0) && !c.isNull(1)) Pair(c.getLong(0), c.getInt(1)) else null
    }
    if (source != null) {
      // The given row shares this source, so it is removed along with its siblings.
      dbw.execSQL("DELETE FROM memory WHERE src_session_id = ? AND src_msg_no = ?", arrayOf(source.first.toString(), source.second.toString()))
    } else {
      dbw.execSQL("DELETE FROM memory WHERE id = ?", arrayOf(id.toString()))
    }
    invalidateVectorCache()
  }
}

/** borra las memorias dadas y las demas que comparten su origen (session, msg) */
fun MemoryDb.deleteMany(ids: List<Long>) {
  // Returning early avoids building an empty IN () clause.
  if (ids.isEmpty()) return
  lock.withLock {
    val dbw = writableDatabase
    dbw.beginTransaction()
    try {
      // recolecta el origen src_(session,msg) de estas memories ANTES de borrarlas
      // contra sql injection: placeholders en vez de interpolar ids
      val sources = HashSet<Pair<Long, Int>>()
      // Sources are gathered before any delete, because once the rows are gone their src columns
      // can no longer be read.
      dbw.rawQuery("SELECT src_session_id, src_msg_no FROM memory WHERE id IN (${ids.joinToString(",") { "?" }})", ids.map { it.toString() }.toTypedArray()).use { c ->
        while (c.moveToNext()) if (!c.isNull(0) && !c.isNull(1)) sources.add(Pair(c.getLong(0), c.getInt(1)))
      }
      // borra por lotes de ids
      for (chunk in ids.chunked(30)) {
        // Deletes run in batches of 30 placeholders, e.g. 70 ids give batches of 30, 30 and 10.
        dbw.execSQL("DELETE FROM memory WHERE id IN (${chunk.joinToString(",") { "?" }})", chunk.map { it.toString() }.toTypedArray())
      }
      // The HashSet runs each (session, msg) pair once, and this also removes rows of the same
      // origin that were not among the ids.
      for ((sessionId, msgNo) in sources) dbw.execSQL("DELETE FROM memory WHERE src_session_id = ? AND src_msg_no = ?", arrayOf(sessionId.toString(), msgNo.toString()))
      dbw.setTransactionSuccessful()
    } finally {
      dbw.endTransaction()
    }
    invalidateVectorCache()
  }
}

//==== mem_index: (título, status) por memoria ( consulta directa) ====

fun MemoryDb.upsertMemIndex(memId: Long, title: String?, status: Int?, ts: Long, anchor: String? = null, triggers: String? = null) {
  // A null title is stored as '', which on conflict keeps the old title, e.g. an existing title
  // stays when title is null. A null status becomes 0. Null anchor or triggers keep the stored
  // values, while status and ts are always overwritten.
  lock.withLock {
  writableDatabase.execSQL(
    "INSERT INTO mem_index(mem_id, title, status, ts, anchor, triggers) VALUES(?, ?, ?, ?, ?, ?) " +
      "ON CONFLICT(mem_id) DO UPDATE SET " +
      "title = CASE WHEN excluded.title = '' THEN title ELSE excluded.title END, " +
      "status = excluded.status, ts = excluded.ts, " +
      "anchor = COALESCE(excluded.anchor, anchor), " +
      "triggers = COALESCE(excluded.triggers, triggers)",
    arrayOf<Any?>(memId, title ?: "", status ?: 0, ts, anchor, triggers))
  }
}

/** crea filas de mem_index para memorias que no tienen y devuelve cuantas quedan pendientes sin anchor */
fun MemoryDb.backfillTitlesLocal(): Int = lock.withLock {
  // memoria sin fila en mem_index -> fila local con los primeros 15 chars del contenido como titulo
  writableDatabase.execSQL(
    "INSERT OR IGNORE INTO mem_index(mem_id, title, status, ts) " +
      "SELECT id, substr(trim(content), 1, 15), 0, ts FROM memory " +
      "WHERE id NOT IN (SELECT mem_id FROM mem_index)")
  // Rows just inserted have status 0 and no anchor, so they are included in this count.
  readableDatabase.rawQuery(
    "SELECT count(*) FROM mem_index WHERE status = 0 AND anchor IS NULL", null).use { c ->
    if (c.moveToFirst()) c.getInt(0) else 0
  }
}

/** memorias cuyo contenido incluye keyword, las mas recientes primero */
fun MemoryDb.searchKeyword(keyword: String, topK: Int = 5): List<MemoryDb.Mem> = lock.withLock {
  // A keyword a_b gives the pattern %a\_b%, so the underscore must match literally.
  val pat = "%" + escapeLike(keyword) + "%"
  val out = ArrayList<MemoryDb.Mem>()
  readableDatabase.rawQuery(
    "SELECT id, content, ts, embedding, session_title, src_session_id, src_msg_no FROM memory " +
      "WHERE content LIKE ? ESCAPE '\\' ORDER BY ts DESC LIMIT ?",
    arrayOf(pat, topK.toString())
  ).use { c -> // _ y % del keyword se buscan como literales
    while (c.moveToNext()) {
      val emb = c.getBlob(3)
      out.add(
        MemoryDb.Mem(
          id = c.getLong(0), content = c.getString(1), ts = c.getLong(2), vec = BytesToFloatArray(emb),
          sessionTitle = if (c.isNull(4)) null else c.getString(4),
          sessionId = if (c.isNull(5)) null else c.getLong(5),
          msgNo = if (c.isNull(6)) null else c.getInt(6)
        )
      )
    }
  }
  out
}

/** memorias con status 0 y sin anchor en mem_index, las mas recientes primero */
fun MemoryDb.pendingIndexRows(limit: Int = 20): List<MemoryDb.PendingIndexRow> = lock.withLock {
  val out = ArrayList<MemoryDb.PendingIndexRow>()
  // The join drops mem_index rows whose memory is gone, and the order follows mem_index.ts, not
  // memory.ts.
  readableDatabase.rawQuery(
    "SELECT m.id, m.content, m.ts FROM mem_index i " +
      "JOIN memory m ON m.id = i.mem_id " +
      "WHERE i.status = 0 AND i.anchor IS NULL " +
      "ORDER BY i.ts DESC LIMIT ?",
    arrayOf(limit.toString())
  ).use { c ->
    while (c.moveToNext()) out.add(
      MemoryDb.PendingIndexRow(
        memId = c.getLong(0),
        content = c.getString(1) ?: "",
        ts = c.getLong(2)
      )
    )
  }
  out
}

/**
 * Statuses 0, 3, 1, 2 and 7 come out as 1, 2, 0, 3, 7; rows whose title is '' (a null title from
 * upsertMemIndex) never appear.
 */
fun MemoryDb.loadIndexPage(limit: Int = 30): List<MemoryDb.IndexRow> = lock.withLock {
  val out = ArrayList<MemoryDb.IndexRow>()
  // solo filas con titulo; orden por status (1, 2, 0, 3, resto) y luego por fecha desc
  readableDatabase.rawQuery(
    "SELECT mem_id, title, status, ts FROM mem_index WHERE title <> '' " +
      "ORDER BY CASE status WHEN 1 THEN 0 WHEN 2 THEN 1 WHEN 0 THEN 2 WHEN 3 THEN 3 ELSE 4 END, ts DESC " +
      "LIMIT ?",
    arrayOf(limit.toString())
  ).use { c ->
    while (c.moveToNext()) out.add(
      MemoryDb.IndexRow(c.getLong(0), c.getString(1), c.getInt(2), c.getLong(3))
    )
  }
  out
}

fun MemoryDb.indexCount(): Int = lock.withLock {
  // It uses the same title <> '' filter as loadIndexPage, so it counts every row that paging can
  // return.
  readableDatabase.rawQuery("SELECT COUNT(*) FROM mem_index WHERE title <> ''", null).use { c ->
    if (c.moveToFirst()) c.getInt(0) else 0
  }
}
