package io.github.dalvatro.nyral;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class MemoryDbInitKt {
    /**
     * Uses plain CREATE without IF NOT EXISTS for most tables and indexes, so calling it on a
     * database that already holds them throws.
     */
    public static final void createAll(MemoryDb memoryDb, SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(memoryDb, "<this>");
        Intrinsics.checkNotNullParameter(db, "db");
        db.execSQL("CREATE TABLE memory (id INTEGER PRIMARY KEY AUTOINCREMENT,content TEXT NOT NULL,ts INTEGER NOT NULL,embedding BLOB NOT NULL,session_title TEXT)");
        db.execSQL("CREATE INDEX idx_memory_ts ON memory(ts)");
        db.execSQL("CREATE TABLE summary (id INTEGER PRIMARY KEY,content TEXT NOT NULL,ts INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE pending (id INTEGER PRIMARY KEY AUTOINCREMENT,role TEXT NOT NULL,content TEXT NOT NULL,ts INTEGER NOT NULL,session_id INTEGER,msg_no INTEGER)");
        // The sessions table made here has no last_used column; that column is added only when
        // openInit runs ensureSessionLastUsed.
        db.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,updated_at INTEGER NOT NULL,pinned INTEGER NOT NULL DEFAULT 0,mode INTEGER NOT NULL DEFAULT 0,kind INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE session_msgs (id INTEGER PRIMARY KEY AUTOINCREMENT,session_id INTEGER NOT NULL,role TEXT NOT NULL,content TEXT NOT NULL,ts INTEGER,date TEXT,seq INTEGER NOT NULL,tools TEXT, thinking TEXT, timeline TEXT, rendered TEXT, rendered_version INTEGER DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_sms_sid ON session_msgs(session_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sessions_kind ON sessions(kind, mode, updated_at)");
        db.execSQL("CREATE TABLE IF NOT EXISTS diag_archive (id INTEGER PRIMARY KEY AUTOINCREMENT,created_at INTEGER NOT NULL,device TEXT,level_max INTEGER NOT NULL DEFAULT 0,ok_count INTEGER NOT NULL DEFAULT 0,fail_count INTEGER NOT NULL DEFAULT 0,digest TEXT NOT NULL,detail_raw TEXT,session_id INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_diag_created ON diag_archive(created_at)");
        // Must come after the memory table is created, because ensureMemIndex installs a trigger
        // on memory and sweeps mem_index against it.
        MemoryDbSchemaKt.ensureMemIndex(memoryDb, db);
    }

    /**
     * Every structural step either checks first or uses IF NOT EXISTS, so repeating this on an
     * up-to-date database adds nothing new.
     */
    public static final void openInit(MemoryDb memoryDb, SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(memoryDb, "<this>");
        Intrinsics.checkNotNullParameter(db, "db");
        Cursor sessionMsgsInfo = db.rawQuery("PRAGMA table_info(session_msgs)", null);
        Intrinsics.checkNotNullExpressionValue(sessionMsgsInfo, "rawQuery(...)");
        boolean hasDate = false;
        boolean hasTools = false;
        boolean hasThinking = false;
        boolean hasRenderedVersion = false;
        boolean hasTimeline = false;
        boolean hasRendered = false;
        boolean hasTs = false;
        while (sessionMsgsInfo.moveToNext()) {
            String string = sessionMsgsInfo.getString(1);
            if (string != null) {
                switch (string) {
                    case "tools":
                        hasTools = true;
                        break;
                    case "thinking":
                        hasThinking = true;
                        break;
                    case "rendered":
                        hasRendered = true;
                        break;
                    case "rendered_version":
                        hasRenderedVersion = true;
                        break;
                    case "timeline":
                        hasTimeline = true;
                        break;
                    case "date":
                        hasDate = true;
                        break;
                    case "ts":
                        hasTs = true;
                        break;
                }
            }
        }
        sessionMsgsInfo.close();
        // After these ALTERs, existing message rows read NULL in each added column, except
        // rendered_version, which reads its default of 0.
        if (!hasTs) {
            db.execSQL("ALTER TABLE session_msgs ADD COLUMN ts INTEGER");
        }
        if (!hasDate) {
            db.execSQL("ALTER TABLE session_msgs ADD COLUMN date TEXT");
        }
        if (!hasThinking) {
            db.execSQL("ALTER TABLE session_msgs ADD COLUMN thinking TEXT");
        }
        if (!hasTools) {
            db.execSQL("ALTER TABLE session_msgs ADD COLUMN tools TEXT");
        }
        if (!hasTimeline) {
            db.execSQL("ALTER TABLE session_msgs ADD COLUMN timeline TEXT");
        }
        if (!hasRendered) {
            db.execSQL("ALTER TABLE session_msgs ADD COLUMN rendered TEXT");
        }
        if (!hasRenderedVersion) {
            db.execSQL("ALTER TABLE session_msgs ADD COLUMN rendered_version INTEGER DEFAULT 0");
        }
        // Same probe for pending, where only session_id and msg_no are checked.
        Cursor pendingInfo = db.rawQuery("PRAGMA table_info(pending)", null);
        Intrinsics.checkNotNullExpressionValue(pendingInfo, "rawQuery(...)");
        boolean hasSessionId = false;
        boolean hasMsgNo = false;
        while (pendingInfo.moveToNext()) {
            String column = pendingInfo.getString(1);
            if (Intrinsics.areEqual(column, "session_id")) {
                hasSessionId = true;
            } else if (Intrinsics.areEqual(column, "msg_no")) {
                hasMsgNo = true;
            }
        }
        pendingInfo.close();
        if (!hasSessionId) {
            db.execSQL("ALTER TABLE pending ADD COLUMN session_id INTEGER");
        }
        if (!hasMsgNo) {
            db.execSQL("ALTER TABLE pending ADD COLUMN msg_no INTEGER");
        }
        // Same probe for memory's src_session_id and src_msg_no. createAll never creates these
        // columns, so a fresh database also gains them here.
        Cursor memoryInfo = db.rawQuery("PRAGMA table_info(memory)", null);
        Intrinsics.checkNotNullExpressionValue(memoryInfo, "rawQuery(...)");
        boolean hasSrcSessionId = false;
        boolean hasSrcMsgNo = false;
        while (memoryInfo.moveToNext()) {
            String column = memoryInfo.getString(1);
            if (Intrinsics.areEqual(column, "src_session_id")) {
                hasSrcSessionId = true;
            } else if (Intrinsics.areEqual(column, "src_msg_no")) {
                hasSrcMsgNo = true;
            }
        }
        memoryInfo.close();
        if (!hasSrcSessionId) {
            db.execSQL("ALTER TABLE memory ADD COLUMN src_session_id INTEGER");
        }
        if (!hasSrcMsgNo) {
            db.execSQL("ALTER TABLE memory ADD COLUMN src_msg_no INTEGER");
        }
        // This index can only be built after both src columns exist, which is why it follows the
        // ALTERs.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mem_src ON memory(src_session_id, src_msg_no)");
        // ensureSessionKind must run before the kind update below, since an older sessions table
        // may lack kind.
        MemoryDbSchemaKt.ensureSessionKind(memoryDb, db);
        MemoryDbSchemaKt.ensureSessionLastUsed(memoryDb, db);
        MemoryDbSchemaKt.ensureDiagArchive(memoryDb, db);
        // A row from sqlite_master means mem_index exists. Only an empty result leads to
        // ensureMemIndex, so its orphan sweep is skipped on databases that already have the table.
        Cursor memIndexCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='mem_index'", null);
        boolean hasMemIndex;
        try {
            hasMemIndex = memIndexCursor.moveToNext();
        } catch (Throwable th) {
            CloseableKt.closeFinally(memIndexCursor, th);
            throw th;
        }
        memIndexCursor.close();
        if (!hasMemIndex) {
            MemoryDbSchemaKt.ensureMemIndex(memoryDb, db);
        }
        // On every open, each session stored with kind 2 is rewritten to kind 0, so after opening
        // no session row holds kind 2.
        db.execSQL("UPDATE sessions SET kind = 0 WHERE kind = 2");
        // Truncate oversized stored text columns to 200000 characters
        for (String column : (List<String>) CollectionsKt.listOf(new String[]{"content", "thinking", "tools", "timeline", "rendered"})) {
            db.execSQL("UPDATE session_msgs SET " + column + " = substr(" + column
                    + ", 1, 200000) WHERE length(" + column + ") > 200000");
        }
        // Any Throwable raised here is swallowed, so a failure in this last step never aborts
        // opening.
        try {
            MemoryDbSessionKt.scrubStoredOnce(memoryDb, db);
        } catch (Throwable ignored) {
            // best effort; failures are ignored
        }
    }
}
