/*
 * Keeps scheduled tasks in the SQLite table timer_tasks and lets callers list, create, edit,
 * enable, delete and record runs for them. Every read and write goes through one shared lock, so
 * calls from different threads never overlap on this helper. tryClaimSlot is the check-and-set a
 * scheduler can use so that each time slot of a task is taken by one caller only. The schema is
 * built whole on a fresh install and grown step by step from older versions on upgrade.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** 定时任务数据库操作。timer_tasks */
class TimerTaskDb(context: Context) : SQLiteOpenHelper(context, "timer.db", null, 5) {

    /**
     * Every query and write below runs inside this lock. It is reentrant, so code in the module
     * that already holds it can call these methods again without deadlocking.
     */
    internal val lock = ReentrantLock()

    data class Task(
        val id: Long,
        val name: String,
        val goal: String,
        val cronDesc: String,
        val enabled: Boolean,
        val lastRunTs: Long,
        val lastResult: String?,
        val sessionId: Long = 0,
        val mode: Int = 0,
        val allowTools: String = "",
        val lastSlotTs: Long = 0L,     // 已占位处理过的最大时刻槽时间戳
    )

    /**
     * Reads columns by position 0 to 10, so it only fits the SELECT lists in all and get, which
     * name the columns in this same order. enabled is true only when the stored value is 1.
     */
    private fun row(c: Cursor) = Task(
        c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
        c.getInt(4) == 1, c.getLong(5), c.getString(6), c.getLong(7), c.getInt(8),
        c.getString(9), c.getLong(10)
    )

    /**
     * Newest tasks come first because rows are ordered by id descending. An empty table gives an
     * empty list.
     */
    fun all(): List<Task> = lock.withLock {
        val list = mutableListOf<Task>()
        readableDatabase.rawQuery(
            "SELECT id, name, goal, cron_desc, enabled, last_run_ts, last_result, session_id, mode, allow_tools, last_slot_ts FROM timer_tasks ORDER BY id DESC", null
        ).use { while (it.moveToNext()) list.add(row(it)) }
        list
    }

    /**
     * Gives null when no row has this id.
     */
    fun get(id: Long): Task? = lock.withLock {
        readableDatabase.rawQuery(
            "SELECT id, name, goal, cron_desc, enabled, last_run_ts, last_result, session_id, mode, allow_tools, last_slot_ts FROM timer_tasks WHERE id = ?",
            arrayOf(id.toString())
        ).use { if (it.moveToFirst()) row(it) else null }
    }

    /**
     * New tasks always start enabled. last_run_ts, session_id and last_slot_ts take their default
     * of 0, and created_ts and updated_ts share one timestamp.
     */
    fun insert(name: String, goal: String, cronDesc: String, mode: Int = 0, allowTools: String = ""): Long = lock.withLock {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.execSQL(
            "INSERT INTO timer_tasks(name, goal, cron_desc, enabled, mode, allow_tools, created_ts, updated_ts) VALUES(?, ?, ?, 1, ?, ?, ?, ?)",
            arrayOf(name, goal, cronDesc, mode.toString(), allowTools, now.toString(), now.toString())
        )
        // Runs on the same connection and under the same lock as the insert, so it returns this
        // row's id. Gives -1 if no row comes back.
        db.rawQuery("SELECT last_insert_rowid()", null).use {
            if (it.moveToFirst()) it.getLong(0) else -1L
        }
    }

    /**
     * Leaves enabled, mode, session and run fields as they are. Leaving out allowTools resets it
     * to an empty string. An unknown id changes nothing.
     */
    fun update(id: Long, name: String, goal: String, cronDesc: String, allowTools: String = "") = lock.withLock {
        val now = System.currentTimeMillis().toString()
        writableDatabase.execSQL(
            "UPDATE timer_tasks SET name = ?, goal = ?, cron_desc = ?, allow_tools = ?, updated_ts = ? WHERE id = ?",
            arrayOf(name, goal, cronDesc, allowTools, now, id.toString())
        )
    }

    fun updateAllowTools(id: Long, allowTools: String) = lock.withLock {
        writableDatabase.execSQL(
            "UPDATE timer_tasks SET allow_tools = ?, updated_ts = ? WHERE id = ?",
            arrayOf(allowTools, System.currentTimeMillis().toString(), id.toString())
        )
    }

    /**
     * Stores 1 or 0, which matches the == 1 check in row.
     */
    fun setEnabled(id: Long, enabled: Boolean) = lock.withLock {
        writableDatabase.execSQL(
            "UPDATE timer_tasks SET enabled = ?, updated_ts = ? WHERE id = ?",
            arrayOf(if (enabled) 1 else 0, System.currentTimeMillis().toString(), id.toString())
        )
    }

    fun delete(id: Long) = lock.withLock {
        writableDatabase.execSQL("DELETE FROM timer_tasks WHERE id = ?", arrayOf(id.toString()))
    }

    /**
     * ts is the run time written to last_run_ts. updated_ts separately records when this write
     * happened.
     */
    fun setLastRun(id: Long, ts: Long, result: String) = lock.withLock {
        writableDatabase.execSQL(
            "UPDATE timer_tasks SET last_run_ts = ?, last_result = ?, updated_ts = ? WHERE id = ?",
            arrayOf(ts.toString(), result, System.currentTimeMillis().toString(), id.toString())
        )
    }

    /** 绑定会话到任务 */
    fun bindSession(taskId: Long, sessionId: Long) = lock.withLock {
        writableDatabase.execSQL(
            "UPDATE timer_tasks SET session_id = ?, updated_ts = ? WHERE id = ?",
            arrayOf(sessionId.toString(), System.currentTimeMillis().toString(), taskId.toString())
        )
    }

    /** 解绑会话（不删表中记录） */
    fun unbindSessionBySessionId(sessionId: Long) {
        // 0 is the stored value for an unbound task. Without this check, a call with 0 would match
        // every unbound row and rewrite its updated_ts.
        if (sessionId <= 0) return
        lock.withLock {
            writableDatabase.execSQL(
                "UPDATE timer_tasks SET session_id = 0, updated_ts = ? WHERE session_id = ?",
                arrayOf(System.currentTimeMillis().toString(), sessionId.toString())
            )
        }
    }

    /** 原子占位：仅当 last_slot_ts < slotTs 时更新成功，返回是否胜出 */
    fun tryClaimSlot(id: Long, slotTs: Long): Boolean {
        // A timestamp of zero or less can never be greater than the stored value, which is at
        // least its default of 0, so it is refused before touching the database.
        if (slotTs <= 0) return false
        var won = false
        lock.withLock {
            try {
                val cv = android.content.ContentValues().apply { put("last_slot_ts", slotTs) }
                // The check and the set happen in one statement. For example, with last_slot_ts at
                // 1000, claiming 2000 updates one row and wins. A second claim for 2000 fails
                // because 2000 < 2000 is false. An older slot or an unknown id also updates no
                // rows, so the stored value only ever grows.
                val n = writableDatabase.update(
                    "timer_tasks", cv, "id = ? AND last_slot_ts < ?",
                    arrayOf(id.toString(), slotTs.toString())
                )
                won = n > 0
            } catch (e: Exception) {
                // A failed update is logged and counts as a lost claim. The caller gets false and
                // never sees the exception.
                Log.e("TimerTaskDb", "占位失败 id=$id slot=$slotTs: ${e.message}")
            }
        }
        return won
    }

    /**
     * Pairs a task id and slot timestamp with the run's start time, end time and outcome flags.
     */
    data class RunRecord(
        val id: Long, val taskId: Long, val slotTs: Long, val startTs: Long, val endTs: Long,
        val ok: Boolean, val catchUp: Boolean, val result: String?
    )

    /** 轻量运行记录 */
    data class SlotRun(val id: Long, val startTs: Long, val endTs: Long, val okInt: Int, val catchUp: Boolean, val result: String?)

    /**
     * A fresh install gets the full current schema here and skips onUpgrade. Its columns must
     * therefore match what all the upgrade steps together add.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS timer_tasks (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "goal TEXT NOT NULL," +
                "cron_desc TEXT NOT NULL," +
                "enabled INTEGER NOT NULL DEFAULT 1," +
                "last_run_ts INTEGER NOT NULL DEFAULT 0," +
                "last_result TEXT," +
                "session_id INTEGER NOT NULL DEFAULT 0," +
                "mode INTEGER NOT NULL DEFAULT 0," +
                "allow_tools TEXT NOT NULL DEFAULT ''," +
                "last_slot_ts INTEGER NOT NULL DEFAULT 0," +
                "created_ts INTEGER NOT NULL," +
                "updated_ts INTEGER NOT NULL" +
            ")"
        )
        /**
         * The same call finishes upgrades to version 5, so new and upgraded databases both end up
         * with this table.
         */
        TimerRunsDbKt.createRunsTable(this, db)
    }

    /**
     * The steps are separate ifs with no else, so an upgrade from version 1 runs all four in
     * order, while one from version 3 only adds last_slot_ts and the runs table. Each added column
     * has a default, so existing rows meet NOT NULL.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE timer_tasks ADD COLUMN session_id INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE timer_tasks ADD COLUMN mode INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE timer_tasks ADD COLUMN allow_tools TEXT NOT NULL DEFAULT ''")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE timer_tasks ADD COLUMN last_slot_ts INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 5) {
            TimerRunsDbKt.createRunsTable(this, db)
        }
    }

}
