package io.github.dalvatro.nyral;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class MemoryDbSchemaKt {
    /**
     * Repeats the diag_archive table and index DDL from createAll exactly, so a database lacking
     * them gains the same columns and index as a new one.
     */
    public static final void ensureDiagArchive(MemoryDb memoryDb, SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(memoryDb, "<this>");
        Intrinsics.checkNotNullParameter(db, "db");
        db.execSQL("CREATE TABLE IF NOT EXISTS diag_archive (id INTEGER PRIMARY KEY AUTOINCREMENT,created_at INTEGER NOT NULL,device TEXT,level_max INTEGER NOT NULL DEFAULT 0,ok_count INTEGER NOT NULL DEFAULT 0,fail_count INTEGER NOT NULL DEFAULT 0,digest TEXT NOT NULL,detail_raw TEXT,session_id INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_diag_created ON diag_archive(created_at)");
    }

    /**
     * mem_index holds at most one row per memory row, keyed by mem_id equal to memory.id. The
     * memory table must already exist, because both the trigger and the final sweep reference it.
     */
    public static final void ensureMemIndex(MemoryDb memoryDb, SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(memoryDb, "<this>");
        Intrinsics.checkNotNullParameter(db, "db");
        db.execSQL("CREATE TABLE IF NOT EXISTS mem_index (mem_id INTEGER PRIMARY KEY,title TEXT NOT NULL DEFAULT '',status INTEGER NOT NULL DEFAULT 0,ts INTEGER NOT NULL DEFAULT 0,anchor TEXT,triggers TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mem_index_order ON mem_index(status, ts DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mem_index_ts ON mem_index(ts DESC)");
        // From here on the trigger keeps the two tables in step: deleting memory row 7 also
        // deletes mem_index row 7.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS trg_mem_index_del AFTER DELETE ON memory BEGIN DELETE FROM mem_index WHERE mem_id = OLD.id; END");
        // Removes index rows whose memory row was deleted while no trigger existed; on a freshly
        // created mem_index this deletes nothing.
        db.execSQL("DELETE FROM mem_index WHERE mem_id NOT IN (SELECT id FROM memory)");
    }

    /**
     * Returns unchanged when there is no sessions table. Otherwise it adds kind if it is missing
     * and then builds the index, which needs that column.
     */
    public static final void ensureSessionKind(MemoryDb memoryDb, SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(memoryDb, "<this>");
        Intrinsics.checkNotNullParameter(db, "db");
        Cursor tableCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'sessions'", null);
        boolean hasSessions;
        try {
            // moveToFirst is true only when sqlite_master returned the sessions row.
            hasSessions = tableCursor.moveToFirst();
        } catch (Throwable th) {
            CloseableKt.closeFinally(tableCursor, th);
            throw th;
        }
        CloseableKt.closeFinally(tableCursor, null);
        if (!hasSessions) {
            return;
        }
        Cursor columnCursor = db.rawQuery("PRAGMA table_info(sessions)", null);
        boolean hasKind = false;
        try {
            while (columnCursor.moveToNext()) {
                if (Intrinsics.areEqual(columnCursor.getString(1), "kind")) {
                    hasKind = true;
                    break;
                }
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(columnCursor, th);
            throw th;
        }
        CloseableKt.closeFinally(columnCursor, null);
        if (!hasKind) {
            // SQLite accepts a NOT NULL column through ADD COLUMN only with a non-null default, so
            // every existing session reads kind 0.
            db.execSQL("ALTER TABLE sessions ADD COLUMN kind INTEGER NOT NULL DEFAULT 0");
        }
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sessions_kind ON sessions(kind, mode, updated_at)");
    }

    /**
     * Uses the same table and column probe as ensureSessionKind, here for last_used, and builds no
     * index for it.
     */
    public static final void ensureSessionLastUsed(MemoryDb memoryDb, SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(memoryDb, "<this>");
        Intrinsics.checkNotNullParameter(db, "db");
        Cursor tableCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'sessions'", null);
        boolean hasSessions;
        try {
            hasSessions = tableCursor.moveToFirst();
        } catch (Throwable th) {
            CloseableKt.closeFinally(tableCursor, th);
            throw th;
        }
        CloseableKt.closeFinally(tableCursor, null);
        if (hasSessions) {
            Cursor columnCursor = db.rawQuery("PRAGMA table_info(sessions)", null);
            boolean hasLastUsed = false;
            try {
                while (columnCursor.moveToNext()) {
                    if (Intrinsics.areEqual(columnCursor.getString(1), "last_used")) {
                        hasLastUsed = true;
                        break;
                    }
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(columnCursor, th);
                throw th;
            }
            CloseableKt.closeFinally(columnCursor, null);
            if (!hasLastUsed) {
                // After this ALTER, every existing session reads last_used as 0.
                db.execSQL("ALTER TABLE sessions ADD COLUMN last_used INTEGER NOT NULL DEFAULT 0");
            }
        }
    }
}
