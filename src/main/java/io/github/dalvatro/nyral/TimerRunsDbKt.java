/*
 * Keeps a ledger of timer task executions in the timer_runs table and claims schedule slots in
 * timer_tasks. A run normally begins with beginRun inserting a placeholder row with ok=-1;
 * finishRun later fills in end_ts, ok and result, or inserts a complete row through recordRun when
 * there is no placeholder id. hasFinishedRun and runOfSlot look up a (task_id, slot_ts) pair,
 * recentRuns lists rows by start time, and reclaimSlot moves a task's last_slot_ts forward. Every
 * database method except createRunsTable runs under the lock from getLock$app_release, and
 * finishRun and recordRun trim the table to the newest 200 ids.
 */
package io.github.dalvatro.nyral;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * 执行台账：用 task_id 关联任务；去重 = 同一 (task, slot_ts) 有 ok>=0 的行就算执行过了。
 */
public final class TimerRunsDbKt {
    /**
     * 起跑先写一行 ok=-1 的占位台账，返回 run id（失败返回 -1）；
     * 没收尾的行一直停在 ok=-1，不算执行过。
     */
    public static final long beginRun(TimerTaskDb taskDb, long taskId, long slotTs, long startTs, boolean catchUp) {
        Intrinsics.checkNotNullParameter(taskDb, "<this>");

        Lock lock = taskDb.getLock$app_release();

        // The lock is held around the insert so it cannot interleave with the update and pruning
        // done by finishRun and recordRun on the same table.
        lock.lock();

        try {
            long now = System.currentTimeMillis();
            ContentValues cv = new ContentValues();
            cv.put("task_id", taskId);
            cv.put("slot_ts", slotTs);
            cv.put("start_ts", startTs);
            // end_ts stays 0 and ok stays -1 until finishRun updates this row, so hasFinishedRun
            // ignores the row in the meantime.
            cv.put("end_ts", 0L);
            cv.put("ok", -1);
            cv.put("catch_up", catchUp ? 1 : 0);
            cv.put("created_ts", now);

            // SQLiteDatabase.insert returns the new row id, or -1 on a database error; finishRun
            // treats that -1 the same way as the -1 from the catch path below.
            long id = taskDb.getWritableDatabase().insert("timer_runs", (String) null, cv);

            return id;
        } catch (Exception e) {
            String message = e.getMessage();

            Log.w("TimerTaskDb", "写运行占位失败: " + message);

            return -1L;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates the ledger table and its start_ts index with IF NOT EXISTS, so repeated calls leave
     * existing rows alone. It uses the given db and takes no lock. Rows inserted without an ok
     * value get the column default 0.
     */
    public static final void createRunsTable(TimerTaskDb taskDb, SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(taskDb, "<this>");
        Intrinsics.checkNotNullParameter(db, "db");
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS timer_runs (id INTEGER PRIMARY KEY AUTOINCREMENT,task_id INTEGER NOT NULL DEFAULT 0,slot_ts INTEGER NOT NULL DEFAULT 0,start_ts INTEGER NOT NULL DEFAULT 0,end_ts INTEGER NOT NULL DEFAULT 0,ok INTEGER NOT NULL DEFAULT 0,catch_up INTEGER NOT NULL DEFAULT 0,result TEXT,created_ts INTEGER NOT NULL DEFAULT 0)");
        // This index serves the start_ts >= ? filter in recentRuns.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_runs_start ON timer_runs(start_ts)");
    }

    public static final void finishRun(TimerTaskDb taskDb, long runId, long taskId, long slotTs, long startTs, boolean ok, boolean catchUp, String result) {
        Intrinsics.checkNotNullParameter(taskDb, "<this>");

        // A non-positive id, such as beginRun's -1, has no placeholder to update, so a complete
        // row is inserted instead. This branch returns before locking here because recordRun takes
        // the lock itself.
        if (runId <= 0) {
            recordRun(taskDb, taskId, slotTs, startTs, ok, catchUp, result);

            return;
        }

        Lock lock = taskDb.getLock$app_release();

        lock.lock();

        try {
            long endTs = System.currentTimeMillis();
            // The ok = -1 condition lets only an unfinished placeholder change. A second call for
            // the same runId leaves the stored outcome as it is, and matching zero rows raises no
            // error.
            taskDb.getWritableDatabase().execSQL(
                    "UPDATE timer_runs SET end_ts = ?, ok = ?, result = ? WHERE id = ? AND ok = -1",
                    new String[]{String.valueOf(endTs), ok ? "1" : "0", result != null ? StringsKt.take(result, 300) : null, String.valueOf(runId)});
            // Keeps only the 200 highest ids and drops all older rows, including placeholders that
            // were never finished.
            taskDb.getWritableDatabase().execSQL(
                    "DELETE FROM timer_runs WHERE id NOT IN (SELECT id FROM timer_runs ORDER BY id DESC LIMIT 200)");
        } catch (Exception e) {
            String message = e.getMessage();

            Log.w("TimerTaskDb", "收尾台账失败: " + message);
        } finally {
            lock.unlock();
        }
    }

    public static final boolean hasFinishedRun(TimerTaskDb taskDb, long taskId, long slotTs) {
        Intrinsics.checkNotNullParameter(taskDb, "<this>");

        // A non-positive slot is always reported as not run, without a query.
        if (slotTs <= 0) {
            return false;
        }

        Lock lock = taskDb.getLock$app_release();

        lock.lock();

        try {
            Cursor c = taskDb.getReadableDatabase().rawQuery(
                    "SELECT 1 FROM timer_runs WHERE task_id = ? AND slot_ts = ? AND ok >= 0 LIMIT 1",
                    new String[]{String.valueOf(taskId), String.valueOf(slotTs)});

            Cursor it = c;
            boolean result;
            try {
                // moveToFirst is true only when some row for this pair has ok 0 or 1; placeholders
                // at -1 do not count.
                result = it.moveToFirst();
            } catch (Throwable t) {
                CloseableKt.closeFinally(c, t);
                throw t;
            }
            CloseableKt.closeFinally(c, null);
            return result;
        } catch (Exception e) {
            // Any exception also yields false, the same answer as when no matching row exists.
            return false;
        } finally {
            lock.unlock();
        }
    }

    /** 近 N 天的执行台账，按 id 倒序。 */
    public static final List<TimerTaskDb.RunRecord> recentRuns(TimerTaskDb taskDb, int days) {
        Intrinsics.checkNotNullParameter(taskDb, "<this>");
        // The window is computed in long milliseconds. For days=7 it is 7*24*3600*1000 =
        // 604,800,000 ms before now. Zero days keeps only rows started from now on, and negative
        // days moves the bound into the future.
        long since = System.currentTimeMillis() - (((long) days) * 24 * 3600 * 1000L);
        Lock lock = taskDb.getLock$app_release();
        lock.lock();
        try {
            Cursor c = taskDb.getReadableDatabase().rawQuery(
                    "SELECT id, task_id, slot_ts, start_ts, end_ts, ok, catch_up, result FROM timer_runs WHERE start_ts >= ? ORDER BY id DESC",
                    new String[]{String.valueOf(since)});
            Cursor it = c;
            ArrayList<TimerTaskDb.RunRecord> out;
            try {
                out = new ArrayList<>();
                while (it.moveToNext()) {
                    // ok and catch_up become true only for a stored value of 1, so an unfinished
                    // placeholder (ok=-1) reads as not ok here.
                    out.add(new TimerTaskDb.RunRecord(it.getLong(0), it.getLong(1), it.getLong(2),
                            it.getLong(3), it.getLong(4), it.getInt(5) == 1,
                            it.getInt(6) == 1, it.getString(7)));
                }
            } catch (Throwable t) {
                CloseableKt.closeFinally(c, t);
                throw t;
            }
            CloseableKt.closeFinally(c, null);
            return out;
        } catch (Exception e) {
            // Errors give an empty list rather than null.
            return new ArrayList<TimerTaskDb.RunRecord>();
        } finally {
            lock.unlock();
        }
    }

    /** 把任务的 last_slot_ts 认领到该槽（仅当当前值不超过该槽），认领成功返回 true。 */
    public static final boolean reclaimSlot(TimerTaskDb taskDb, long taskId, long slotTs) {
        Intrinsics.checkNotNullParameter(taskDb, "<this>");

        // Non-positive slots are refused before the database is touched.
        if (slotTs <= 0) {
            return false;
        }

        Lock lock = taskDb.getLock$app_release();

        lock.lock();

        try {

            SQLiteDatabase db = taskDb.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("last_slot_ts", slotTs);

            // The WHERE clause makes the claim conditional within one statement. With last_slot_ts
            // 100, claiming 100 or 150 matches and returns true, while claiming 50 matches nothing
            // and returns false. Equal values succeed, so the same slot can be claimed again, and
            // an unknown taskId yields false.
            long rows = db.update("timer_tasks", cv, "id = ? AND last_slot_ts <= ?",
                        new String[]{String.valueOf(taskId), String.valueOf(slotTs)});

            return rows > 0;
        } catch (Exception e) {
            String message = e.getMessage();

            Log.e("TimerTaskDb", "重认领失败 id=" + taskId + ": " + message);

            return false;
        } finally {
            lock.unlock();
        }
    }

    public static final void recordRun(TimerTaskDb taskDb, long taskId, long slotTs, long startTs, boolean ok, boolean catchUp, String result) {
        Intrinsics.checkNotNullParameter(taskDb, "<this>");

        Lock lock = taskDb.getLock$app_release();

        lock.lock();

        try {
            long now = System.currentTimeMillis();
            SQLiteDatabase it = taskDb.getWritableDatabase();
            // The row is written already finished: end_ts and created_ts share the same now, and
            // ok is 1 or 0, never -1.
            it.execSQL("INSERT INTO timer_runs(task_id, slot_ts, start_ts, end_ts, ok, catch_up, result, created_ts) VALUES(?,?,?,?,?,?,?,?)",
                    new String[]{String.valueOf(taskId), String.valueOf(slotTs), String.valueOf(startTs),
                            String.valueOf(now), ok ? "1" : "0", catchUp ? "1" : "0",
                            result != null ? StringsKt.take(result, 300) : null, String.valueOf(now)});

            // This is the same pruning as in finishRun and keeps the 200 highest ids.
            taskDb.getWritableDatabase().execSQL("DELETE FROM timer_runs WHERE id NOT IN (SELECT id FROM timer_runs ORDER BY id DESC LIMIT 200)");
        } catch (Exception e) {
            String message = e.getMessage();
            Log.w("TimerTaskDb", "写执行台账失败: " + message);
        } finally {
            lock.unlock();
        }
    }

    /** 该任务该槽的一笔执行台账（最新一条），没有则返回 null。 */
    public static final TimerTaskDb.SlotRun runOfSlot(TimerTaskDb taskDb, long taskId, long slotTs) {
        Intrinsics.checkNotNullParameter(taskDb, "<this>");
        Lock lock = taskDb.getLock$app_release();
        lock.lock();
        try {
            Cursor c = taskDb.getReadableDatabase().rawQuery(
                    "SELECT id, start_ts, end_ts, ok, catch_up, result FROM timer_runs WHERE task_id = ? AND slot_ts = ? ORDER BY id DESC LIMIT 1",
                    new String[]{String.valueOf(taskId), String.valueOf(slotTs)});
            Cursor it = c;
            TimerTaskDb.SlotRun run;
            try {
                // Unlike RunRecord, the raw ok integer is kept, so callers can tell -1
                // (unfinished) apart from 0 and 1. Ordering by id DESC picks the newest row when a
                // pair has several.
                run = !it.moveToFirst() ? null
                        : new TimerTaskDb.SlotRun(it.getLong(0), it.getLong(1), it.getLong(2),
                        it.getInt(3), it.getInt(4) == 1, it.getString(5));
            } catch (Throwable t) {
                CloseableKt.closeFinally(c, t);
                throw t;
            }
            CloseableKt.closeFinally(c, null);
            return run;
        } catch (Exception e) {
            // Query errors return null, the same result as when no row exists.
            return null;
        } finally {
            lock.unlock();
        }
    }
}
