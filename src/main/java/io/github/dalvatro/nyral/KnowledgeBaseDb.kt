/*
 * Stores a knowledge base of books, chapters and entries in one SQLite file, along with
 * per-session cursors and an audit log. Each public method takes the shared lock, opens the
 * helper's database, runs one or a few SQL statements, and maps rows to the nested data classes
 * through the private row mappers. Deletes are soft: they set a deleted flag, which the list,
 * count and search queries filter on. Only purgeEntry removes a row. Every create, update, delete,
 * restore and purge writes a kb_audit row in the same locked call, so the log keeps the order of
 * the changes.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** SQLite access for the knowledge-base sub-system. */
class KnowledgeBaseDb(context: Context) :
    SQLiteOpenHelper(context, "knowledge.db", null, 1) {

    /**
     * Serialises every public method on this instance. It must be reentrant because updateEntry,
     * purgeEntry and advanceCursor call getEntry or getCursor while already holding it. It also
     * keeps lastInsertId from running between another caller's insert and its read.
     */
    private val lock = ReentrantLock()

    /**
     * Mirrors a kb_books row; timestamps are System.currentTimeMillis values and deleted is true
     * only when the column holds 1.
     */
    data class Book(
        val id: Long, val title: String, val keywords: String,
        val summary: String, val deleted: Boolean,
        val createdTs: Long, val updatedTs: Long
    )

    /**
     * Mirrors a kb_chapters row; seq is the position number assigned at creation from the book's
     * live chapters.
     */
    data class Chapter(
        val id: Long, val bookId: Long, val title: String,
        val keywords: String, val summary: String, val seq: Int,
        val deleted: Boolean, val createdTs: Long, val updatedTs: Long
    )

    /**
     * Mirrors a kb_entries row; version starts at 1 from the column default and each updateEntry
     * raises it by one.
     */
    data class Entry(
        val id: Long, val chapterId: Long, val title: String, val content: String,
        val imgRefs: String, val sourceSessionId: Long, val sourceMsgIds: String,
        val version: Int, val deleted: Boolean, val createdTs: Long, val updatedTs: Long
    )

    /**
     * One row per session: the highest last_msg_id ever recorded for it and the book id from the
     * most recent advanceCursor call.
     */
    data class KbCursor(val sessionId: Long, val bookId: Long, val lastMsgId: Long, val updatedTs: Long)

    /**
     * One kb_audit row; entityType is the literal "book", "chapter" or "entry" passed by the
     * mutators, and action is one of create, update, delete, restore or purge.
     */
    data class Audit(
        val id: Long, val entityType: String, val entityId: Long,
        val action: String, val summary: String, val ts: Long
    )

    /**
     * Runs only when the database file has no schema yet. IF NOT EXISTS makes a repeat run
     * harmless. The child id columns are plain integers with no foreign keys, so orphaned chapters
     * or entries are not rejected by the schema.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE IF NOT EXISTS kb_books (
            id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL,
            keywords TEXT NOT NULL DEFAULT '', summary TEXT NOT NULL DEFAULT '',
            deleted INTEGER NOT NULL DEFAULT 0, created_ts INTEGER NOT NULL, updated_ts INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS kb_chapters (
            id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER NOT NULL, title TEXT NOT NULL,
            keywords TEXT NOT NULL DEFAULT '', summary TEXT NOT NULL DEFAULT '',
            seq INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,
            created_ts INTEGER NOT NULL, updated_ts INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS kb_entries (
            id INTEGER PRIMARY KEY AUTOINCREMENT, chapter_id INTEGER NOT NULL, title TEXT NOT NULL,
            content TEXT NOT NULL DEFAULT '', img_refs TEXT NOT NULL DEFAULT '',
            source_session_id INTEGER NOT NULL DEFAULT 0, source_msg_ids TEXT NOT NULL DEFAULT '',
            version INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0,
            created_ts INTEGER NOT NULL, updated_ts INTEGER NOT NULL)""")
        // session_id is the primary key, which is why advanceCursor can rely on at most one row
        // per session.
        db.execSQL("""CREATE TABLE IF NOT EXISTS kb_cursors (
            session_id INTEGER PRIMARY KEY, book_id INTEGER NOT NULL DEFAULT 0,
            last_msg_id INTEGER NOT NULL DEFAULT 0, updated_ts INTEGER NOT NULL)""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS kb_audit (
            id INTEGER PRIMARY KEY AUTOINCREMENT, entity_type TEXT NOT NULL,
            entity_id INTEGER NOT NULL DEFAULT 0, action TEXT NOT NULL,
            summary TEXT NOT NULL DEFAULT '', ts INTEGER NOT NULL)""")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * The caller passes the connection it just wrote on, so the log row goes through the same
     * database handle as the change it records.
     */
    private fun audit(db: SQLiteDatabase, type: String, id: Long, action: String, summary: String) {
        db.execSQL(
            "INSERT INTO kb_audit(entity_type,entity_id,action,summary,ts) VALUES(?,?,?,?,?)",
            arrayOf(type, id.toString(), action, summary, System.currentTimeMillis().toString())
        )
    }

    /**
     * last_insert_rowid() reports the last insert on this connection. Callers must run it straight
     * after their INSERT while still holding the lock. It returns -1 only if the query yields no
     * row.
     */
    private fun lastInsertId(db: SQLiteDatabase): Long {
        db.rawQuery("SELECT last_insert_rowid()", null).use { return if (it.moveToFirst()) it.getLong(0) else -1 }
    }

    // ---- Books ----

    fun createBook(title: String, keywords: String = "", summary: String = ""): Long = lock.withLock {
        // Arguments go through execSQL as strings, and the INTEGER column affinity converts
        // numeric text such as "1700000000000" back to integers.
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.execSQL(
            "INSERT INTO kb_books(title, keywords, summary, created_ts, updated_ts) VALUES(?,?,?,?,?)",
            arrayOf(title, keywords, summary, now.toString(), now.toString())
        )
        // The audit row is inserted after this read, so reading the id first returns the book's id
        // and not the audit row's.
        val id = lastInsertId(db)
        audit(db, "book", id, "create", "新建书: $title")
        id
    }

    fun getBook(id: Long): Book? = lock.withLock {
        readableDatabase.rawQuery(
            "SELECT id,title,keywords,summary,deleted,created_ts,updated_ts FROM kb_books WHERE id = ?",
            arrayOf(id.toString())
        ).use { if (it.moveToFirst()) bookRow(it) else null }
    }

    fun listBooks(includeDeleted: Boolean = false): List<Book> = lock.withLock {
        // An empty filter returns soft-deleted books as well. Sorting by updated_ts puts recently
        // edited, deleted, restored or touched books first, and id breaks ties.
        val w = if (includeDeleted) "" else " WHERE deleted = 0"
        readableDatabase.rawQuery(
            "SELECT id,title,keywords,summary,deleted,created_ts,updated_ts FROM kb_books$w ORDER BY updated_ts DESC, id DESC",
            null
        ).use { c -> buildList { while (c.moveToNext()) add(bookRow(c)) } }
    }

    /**
     * The UPDATE matches nothing when the id does not exist, but the audit row is still written.
     */
    fun updateBook(id: Long, title: String, keywords: String = "", summary: String = "") = lock.withLock {
        writableDatabase.execSQL(
            "UPDATE kb_books SET title=?, keywords=?, summary=?, updated_ts=? WHERE id=?",
            arrayOf(title, keywords, summary, System.currentTimeMillis().toString(), id.toString())
        )
        audit(writableDatabase, "book", id, "update", "更新书: $title")
    }

    /**
     * Only the book's flag changes. Its chapters and entries keep deleted=0, but searchEntries
     * hides them through the b.deleted join condition.
     */
    fun softDeleteBook(id: Long) = lock.withLock {
        val db = writableDatabase
        db.execSQL(
            "UPDATE kb_books SET deleted=1, updated_ts=? WHERE id=?",
            arrayOf(System.currentTimeMillis().toString(), id.toString())
        )
        audit(db, "book", id, "delete", "移入回收区")
    }

    fun restoreBook(id: Long) = lock.withLock {
        val db = writableDatabase
        db.execSQL(
            "UPDATE kb_books SET deleted=0, updated_ts=? WHERE id=?",
            arrayOf(System.currentTimeMillis().toString(), id.toString())
        )
        audit(db, "book", id, "restore", "从回收区恢复")
    }

    /** Refresh a book's updated_ts. */
    fun touchBook(id: Long) = lock.withLock {
        writableDatabase.execSQL(
            "UPDATE kb_books SET updated_ts=? WHERE id=?",
            arrayOf(System.currentTimeMillis().toString(), id.toString())
        )
    }

    // ---- Chapters ----

    fun createChapter(bookId: Long, title: String, keywords: String = "", summary: String = ""): Long = lock.withLock {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        // Numbers the new chapter one past the highest seq among live chapters. With live seqs 1,
        // 2 and 3 it gets 4, and with none COALESCE gives 0+1=1. A seq held only by a soft-deleted
        // chapter can therefore be issued again.
        val seq = db.rawQuery("SELECT COALESCE(MAX(seq),0)+1 FROM kb_chapters WHERE book_id=? AND deleted=0",
            arrayOf(bookId.toString())).use { if (it.moveToFirst()) it.getInt(0) else 1 }
        db.execSQL(
            "INSERT INTO kb_chapters(book_id,title,keywords,summary,seq,created_ts,updated_ts) VALUES(?,?,?,?,?,?,?)",
            arrayOf(bookId.toString(), title, keywords, summary, seq.toString(), now.toString(), now.toString())
        )
        val id = lastInsertId(db)
        audit(db, "chapter", id, "create", "新建章: $title")
        id
    }

    fun getChapter(id: Long): Chapter? = lock.withLock {
        readableDatabase.rawQuery(
            "SELECT id,book_id,title,keywords,summary,seq,deleted,created_ts,updated_ts FROM kb_chapters WHERE id = ?",
            arrayOf(id.toString())
        ).use { if (it.moveToFirst()) chapterRow(it) else null }
    }

    fun listChapters(bookId: Long, includeDeleted: Boolean = false): List<Chapter> = lock.withLock {
        // Results are sorted by last change, not by seq, so the seq order is not reflected here.
        val w = if (includeDeleted) "" else " AND deleted = 0"
        readableDatabase.rawQuery(
            "SELECT id,book_id,title,keywords,summary,seq,deleted,created_ts,updated_ts FROM kb_chapters WHERE book_id=?$w ORDER BY updated_ts DESC, id DESC",
            arrayOf(bookId.toString())
        ).use { c -> buildList { while (c.moveToNext()) add(chapterRow(c)) } }
    }

    fun updateChapter(id: Long, title: String, keywords: String = "", summary: String = "") = lock.withLock {
        writableDatabase.execSQL(
            "UPDATE kb_chapters SET title=?, keywords=?, summary=?, updated_ts=? WHERE id=?",
            arrayOf(title, keywords, summary, System.currentTimeMillis().toString(), id.toString())
        )
        audit(writableDatabase, "chapter", id, "update", "更新章: $title")
    }

    /**
     * Entries in the chapter keep their own flag. entryCountOfBook and searchEntries still exclude
     * them through the c.deleted condition.
     */
    fun softDeleteChapter(id: Long) = lock.withLock {
        val db = writableDatabase
        db.execSQL(
            "UPDATE kb_chapters SET deleted=1, updated_ts=? WHERE id=?",
            arrayOf(System.currentTimeMillis().toString(), id.toString())
        )
        audit(db, "chapter", id, "delete", "移入回收区")
    }

    fun restoreChapter(id: Long) = lock.withLock {
        val db = writableDatabase
        db.execSQL(
            "UPDATE kb_chapters SET deleted=0, updated_ts=? WHERE id=?",
            arrayOf(System.currentTimeMillis().toString(), id.toString())
        )
        audit(db, "chapter", id, "restore", "从回收区恢复")
    }

    // ---- Entries ----

    fun createEntry(
        chapterId: Long, title: String, content: String,
        sourceSessionId: Long = 0, sourceMsgIds: String = ""
    ): Long = lock.withLock {
        // The version, img_refs and deleted columns take their defaults of 1, '' and 0, and
        // creation time and update time start equal.
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.execSQL(
            "INSERT INTO kb_entries(chapter_id,title,content,source_session_id,source_msg_ids,created_ts,updated_ts) VALUES(?,?,?,?,?,?,?)",
            arrayOf(chapterId.toString(), title, content, sourceSessionId.toString(), sourceMsgIds, now.toString(), now.toString())
        )
        val id = lastInsertId(db)
        audit(db, "entry", id, "create", "新建条目: $title")
        id
    }

    fun getEntry(id: Long): Entry? = lock.withLock {
        readableDatabase.rawQuery(
            "SELECT id,chapter_id,title,content,img_refs,source_session_id,source_msg_ids,version,deleted,created_ts,updated_ts FROM kb_entries WHERE id = ?",
            arrayOf(id.toString())
        ).use { if (it.moveToFirst()) entryRow(it) else null }
    }

    fun listEntries(chapterId: Long, includeDeleted: Boolean = false): List<Entry> = lock.withLock {
        // Entries are sorted by creation time, unlike books and chapters, so editing an entry does
        // not move it in this list.
        val w = if (includeDeleted) "" else " AND deleted = 0"
        readableDatabase.rawQuery(
            "SELECT id,chapter_id,title,content,img_refs,source_session_id,source_msg_ids,version,deleted,created_ts,updated_ts FROM kb_entries WHERE chapter_id=?$w ORDER BY created_ts DESC, id DESC",
            arrayOf(chapterId.toString())
        ).use { c -> buildList { while (c.moveToNext()) add(entryRow(c)) } }
    }

    fun updateEntry(id: Long, title: String, content: String) = lock.withLock {
        val db = writableDatabase
        // Reads the row before the UPDATE so the audit can show the old and new version. Stored
        // version 3 gives the suffix "(v3→v4)", and a missing id gives no suffix.
        val old = getEntry(id)
        db.execSQL(
            "UPDATE kb_entries SET title=?, content=?, version=version+1, updated_ts=? WHERE id=?",
            arrayOf(title, content, System.currentTimeMillis().toString(), id.toString())
        )
        audit(db, "entry", id, "update", "更新条目: $title" + (old?.let { " (v${it.version}→v${it.version + 1})" } ?: ""))
    }

    fun softDeleteEntry(id: Long) = lock.withLock {
        val db = writableDatabase
        db.execSQL(
            "UPDATE kb_entries SET deleted=1, updated_ts=? WHERE id=?",
            arrayOf(System.currentTimeMillis().toString(), id.toString())
        )
        audit(db, "entry", id, "delete", "移入回收区")
    }

    fun restoreEntry(id: Long) = lock.withLock {
        val db = writableDatabase
        db.execSQL(
            "UPDATE kb_entries SET deleted=0, updated_ts=? WHERE id=?",
            arrayOf(System.currentTimeMillis().toString(), id.toString())
        )
        audit(db, "entry", id, "restore", "从回收区恢复")
    }

    /** Permanent delete of the entry row. */
    fun purgeEntry(id: Long) = lock.withLock {
        val db = writableDatabase
        val e = getEntry(id)
        db.delete("kb_entries", "id=?", arrayOf(id.toString()))
        audit(db, "entry", id, "purge", "彻底删除条目: ${e?.title ?: id}")
    }

    /** Non-deleted entries in non-deleted chapters of a book. */
    fun entryCountOfBook(bookId: Long): Int = lock.withLock {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM kb_entries e JOIN kb_chapters c ON e.chapter_id=c.id WHERE c.book_id=? AND e.deleted=0 AND c.deleted=0",
            arrayOf(bookId.toString())
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /** Non-deleted entries in chapter. */
    fun entryCount(chapterId: Long): Int = lock.withLock {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM kb_entries WHERE chapter_id=? AND deleted=0",
            arrayOf(chapterId.toString())
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /** Non-deleted chapters in book. */
    fun chapterCount(bookId: Long): Int = lock.withLock {
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM kb_chapters WHERE book_id=? AND deleted=0",
            arrayOf(bookId.toString())
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    // ---- Cursors ----

    fun getCursor(sessionId: Long): KbCursor? = lock.withLock {
        readableDatabase.rawQuery(
            "SELECT session_id,book_id,last_msg_id,updated_ts FROM kb_cursors WHERE session_id=?",
            arrayOf(sessionId.toString())
        ).use { if (it.moveToFirst()) KbCursor(it.getLong(0), it.getLong(1), it.getLong(2), it.getLong(3)) else null }
    }

    /**
     * Creates the session's row on first use and afterwards only moves last_msg_id forward, while
     * book_id is always overwritten. With 50 stored, a call with 40 keeps 50 and a call with 60
     * stores 60.
     */
    fun advanceCursor(sessionId: Long, bookId: Long, lastMsgId: Long) = lock.withLock {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        // This check and the following write happen under the same lock, so another call on this
        // instance cannot insert the row in between.
        if (getCursor(sessionId) == null) {
            db.execSQL(
                "INSERT INTO kb_cursors(session_id,book_id,last_msg_id,updated_ts) VALUES(?,?,?,?)",
                arrayOf(sessionId.toString(), bookId.toString(), lastMsgId.toString(), now.toString())
            )
        } else {
            // Arguments are bound as text; the cast makes MAX compare numerically.
            db.execSQL(
                "UPDATE kb_cursors SET book_id=?, last_msg_id=MAX(last_msg_id,CAST(? AS INTEGER)), updated_ts=? WHERE session_id=?",
                arrayOf(bookId.toString(), lastMsgId.toString(), now.toString(), sessionId.toString())
            )
        }
    }

    // ---- Lookup helpers ----

    /** Exact title match first, then substring match (either direction). */
    fun findBookByTitle(title: String): Book? = lock.withLock {
        // A blank or whitespace-only title returns null without querying.
        val q = title.trim()
        if (q.isEmpty()) return@withLock null
        readableDatabase.rawQuery(
            "SELECT id,title,keywords,summary,deleted,created_ts,updated_ts FROM kb_books WHERE deleted=0 AND title=?",
            arrayOf(q)
        ).use { if (it.moveToFirst()) return@withLock bookRow(it) }
        // Runs only when no live book has exactly the trimmed title. It returns the first row
        // SQLite yields, since no ORDER BY is given.
        readableDatabase.rawQuery(
            "SELECT id,title,keywords,summary,deleted,created_ts,updated_ts FROM kb_books WHERE deleted=0 AND (title LIKE ? OR ? LIKE title)",
            arrayOf("%$q%", q)
        ).use { if (it.moveToFirst()) return@withLock bookRow(it) }
        null
    }

    /**
     * Feeds a recycle view across all chapters, most recently deleted first, since soft delete
     * sets updated_ts. Entries in deleted chapters or books appear here only if their own flag is
     * set.
     */
    fun deletedEntries(): List<Entry> = lock.withLock {
        readableDatabase.rawQuery(
            "SELECT id,chapter_id,title,content,img_refs,source_session_id,source_msg_ids,version,deleted,created_ts,updated_ts FROM kb_entries WHERE deleted = 1 ORDER BY updated_ts DESC",
            null
        ).use { c -> buildList { while (c.moveToNext()) add(entryRow(c)) } }
    }

    /** Keyword search: substring match (LIKE) on entry title/content, chapter title/keywords,
     *  book title. Returns non-deleted entries whose chapter+book are also non-deleted,
     *  ordered newest first. LIKE wildcards in [query] are stripped. */
    fun searchEntries(query: String, limit: Int = 120): List<EntryHit> = lock.withLock {
        // Removing % and _ keeps user text from acting as LIKE wildcards. " 50%_off " becomes
        // "50off" and is searched as "%50off%". A query made only of those characters returns an
        // empty list.
        val q = query.trim().replace("%", "").replace("_", "")
        if (q.isEmpty()) return@withLock emptyList()
        val like = "%$q%"
        // The first eleven columns follow entryRow's order, so indexes 11 and 12 are the chapter
        // and book titles. The inner joins drop entries whose chapter or book row no longer
        // exists.
        readableDatabase.rawQuery(
            "SELECT e.id,e.chapter_id,e.title,e.content,e.img_refs,e.source_session_id,e.source_msg_ids,e.version,e.deleted,e.created_ts,e.updated_ts," +
                "c.title,b.title FROM kb_entries e JOIN kb_chapters c ON e.chapter_id=c.id JOIN kb_books b ON c.book_id=b.id " +
                "WHERE e.deleted=0 AND c.deleted=0 AND b.deleted=0 AND (e.title LIKE ? OR e.content LIKE ? OR c.title LIKE ? OR c.keywords LIKE ? OR b.title LIKE ?) " +
                "ORDER BY e.updated_ts DESC, e.id DESC LIMIT $limit",
            arrayOf(like, like, like, like, like)
        ).use { c -> buildList { while (c.moveToNext()) add(EntryHit(entryRow(c), c.getString(11), c.getString(12))) } }
    }

    /**
     * Pairs a search result with the titles of its chapter and book, so callers need no further
     * lookups.
     */
    data class EntryHit(val entry: Entry, val chapterTitle: String, val bookTitle: String)

    // ---- Audit log ----

    fun audits(entityType: String? = null, entityId: Long? = null, limit: Int = 100): List<Audit> = lock.withLock {
        /**
         * Builds the WHERE clause from whichever filters are non-null. With type "entry" and id 7
         * the result is "... WHERE entity_type=? AND entity_id=? ORDER BY id DESC LIMIT 100", with
         * id alone it is "WHERE entity_id=?", and with neither it is unfiltered.
         */
        val sb = StringBuilder("SELECT id,entity_type,entity_id,action,summary,ts FROM kb_audit")
        val args = mutableListOf<String>()
        if (entityType != null) { sb.append(" WHERE entity_type=?"); args.add(entityType) }
        if (entityId != null) {
            sb.append(if (entityType != null) " AND" else " WHERE")
            sb.append(" entity_id=?"); args.add(entityId.toString())
        }
        /**
         * Ordering by the autoincrement id returns the newest rows first, even when two rows share
         * the same millisecond ts.
         */
        sb.append(" ORDER BY id DESC LIMIT $limit")
        readableDatabase.rawQuery(sb.toString(), args.toTypedArray())
            .use { c ->
                buildList {
                    while (c.moveToNext()) add(
                        Audit(c.getLong(0), c.getString(1), c.getLong(2),
                            c.getString(3), c.getString(4), c.getLong(5))
                    )
                }
            }
    }

    /**
     * Column indexes must match the SELECT lists used with it, whose order is id, title, keywords,
     * summary, deleted, created_ts, updated_ts.
     */
    private fun bookRow(c: Cursor) = Book(
        c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) == 1, c.getLong(5), c.getLong(6)
    )

    /**
     * Expects the nine kb_chapters columns in the order used by getChapter and listChapters.
     */
    private fun chapterRow(c: Cursor) = Chapter(
        c.getLong(0), c.getLong(1), c.getString(2), c.getString(3), c.getString(4),
        c.getInt(5), c.getInt(6) == 1, c.getLong(7), c.getLong(8)
    )

    /**
     * Expects the eleven entry columns first, which is how searchEntries can append extra columns
     * after index 10.
     */
    private fun entryRow(c: Cursor) = Entry(
        c.getLong(0), c.getLong(1), c.getString(2), c.getString(3), c.getString(4),
        c.getLong(5), c.getString(6), c.getInt(7), c.getInt(8) == 1, c.getLong(9), c.getLong(10)
    )
}
