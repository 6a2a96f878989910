/*
 * Small session helpers over MemoryDb that each hold the database's lock for the whole query or
 * update and release it in finally, even when the SQL throws.
 */
package io.github.dalvatro.nyral;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.Lock;

public final class MemoryDbDiagKt {

    /** Set a session's pinned flag. */
    public static final void setPinned(MemoryDb db, long sessionId, boolean p) {
        Lock lock = db.getLock$app_release();
        lock.lock();
        try {
            // The flag is stored as 1 or 0.
            db.getWritableDatabase().execSQL("UPDATE sessions SET pinned = ? WHERE id = ?", new Long[] {Long.valueOf(p ? 1L : 0L), Long.valueOf(sessionId)});
        } finally {
            lock.unlock();
        }
    }

    /** Delete a session together with its messages. */
    public static final void deleteSession(MemoryDb db, long sessionId) {
        Lock lock = db.getLock$app_release();
        lock.lock();
        try {
            SQLiteDatabase w = db.getWritableDatabase();
            // Messages are removed before their session row; both statements run under one hold of
            // the lock but as separate statements.
            w.execSQL("DELETE FROM session_msgs WHERE session_id = ?", new String[] {String.valueOf(sessionId)});
            w.execSQL("DELETE FROM sessions WHERE id = ?", new String[] {String.valueOf(sessionId)});
        } finally {
            lock.unlock();
        }
    }

    /** Whether a session row still exists. */
    public static final boolean sessionExists(MemoryDb db, long sessionId) {
        // Non-positive ids return false at once, without taking the lock or querying.
        if (sessionId <= 0) return false;
        java.util.concurrent.locks.Lock lock = db.getLock$app_release();
        lock.lock();
        try {
            try (android.database.Cursor c = db.getReadableDatabase()
                    .rawQuery("SELECT 1 FROM sessions WHERE id = ?", new String[] { String.valueOf(sessionId) })) {
                // True when the query yields at least one row.
                return c.moveToFirst();
            }
        } finally {
            lock.unlock();
        }
    }

    /** Title of a session, or null if the session does not exist. */
    public static final String sessionTitleOf(MemoryDb db, long sessionId) {
        Lock lock = db.getLock$app_release();
        lock.lock();
        try {
            try (Cursor c = db.getReadableDatabase().rawQuery("SELECT title FROM sessions WHERE id = ?", new String[] {String.valueOf(sessionId)})) {
                // An absent row gives null, and a row whose title is SQL NULL also returns null
                // through getString.
                if (!c.moveToFirst()) return null;
                return c.getString(0);
            }
        } finally {
            lock.unlock();
        }
    }
}
