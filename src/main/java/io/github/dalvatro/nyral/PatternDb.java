/*
 * Creates and opens the SQLite file pattern.db at schema version 1, with one patterns table keyed
 * by an autoincrement id.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** 操作模式库 (pattern.db)：按签名存工具序列及成功/失败/命中计数。 */
public final class PatternDb extends SQLiteOpenHelper {
    public PatternDb(Context context) {
        super(context, "pattern.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The counts default to 0, while signature, tool_seq and updated_ts must be given on every
        // insert.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS patterns ("
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "signature TEXT NOT NULL,"
                        + "tool_seq TEXT NOT NULL,"
                        + "ok_count INTEGER NOT NULL DEFAULT 0,"
                        + "fail_count INTEGER NOT NULL DEFAULT 0,"
                        + "hit_count INTEGER NOT NULL DEFAULT 0,"
                        + "updated_ts INTEGER NOT NULL)");
        // The index is not unique, so several rows may share one signature; it only speeds up
        // lookups by signature.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_patterns_sig ON patterns(signature)");
    }

    /**
     * Empty, so raising the version number runs no migration and leaves the existing tables as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
    }
}
