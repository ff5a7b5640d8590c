package com.brinevex.time.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

/**
 * Opens the database that the Dart app writes in the app's databases folder, and creates the tables
 * that the DAOs read when they are absent. The caller closes it.
 */
object AppDatabaseHelper {
    /**
     * Same file the Dart side writes; another name would open a new, empty database.
     */
    private const val DATABASE_NAME = "time.db"

    fun getDatabase(context: Context): SQLiteDatabase {
        // Each call opens a new handle, which its caller must close.
        val database = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null)
        // IF NOT EXISTS leaves the Dart app's tables and rows untouched; without it, opening a
        // database the Dart app already made would throw.
        database.execSQL("CREATE TABLE IF NOT EXISTS activities (id INTEGER PRIMARY KEY, remote_id INTEGER, " +
                "category_id INTEGER, type INTEGER, kind INTEGER, count INTEGER, title TEXT, duration_hr INTEGER, " +
                "duration_min INTEGER, duration_sec INTEGER, period INTEGER, config TEXT, selected_days TEXT, " +
                "color TEXT, status TEXT, need_sync INTEGER, created_at INTEGER, archived_at INTEGER, order_index INTEGER)")
        database.execSQL("CREATE TABLE IF NOT EXISTS reminders (id INTEGER PRIMARY KEY, remote_id INTEGER, " +
                "activity_id INTEGER, days_before_end INTEGER, hour_of_day INTEGER, minute INTEGER, " +
                "need_sync INTEGER, status TEXT)")
        database.execSQL("CREATE TABLE IF NOT EXISTS sessions (id INTEGER PRIMARY KEY, remote_id INTEGER, " +
                "activity_id INTEGER, activity_remote_id INTEGER, duration INTEGER, amount INTEGER, " +
                "created_at INTEGER, finished_at INTEGER, status TEXT, need_sync INTEGER)")
        return database
    }
}
