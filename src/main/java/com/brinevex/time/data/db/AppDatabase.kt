/*
 * Room database over the Activity, Reminder and Session tables; Room generates the implementation
 * and each abstract accessor hands out that table's DAO.
 */
package com.brinevex.time.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

import com.brinevex.time.data.db.dao.ActivityDao
import com.brinevex.time.data.db.dao.ReminderDao
import com.brinevex.time.data.db.dao.SessionDao
import com.brinevex.time.data.db.models.Activity
import com.brinevex.time.data.db.models.Reminder
import com.brinevex.time.data.db.models.Session

/**
 * Changing any entity's columns requires raising this version with a migration.
 */
@Database(entities = [
    Activity::class,
    Reminder::class,
    Session::class
                     ], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun activityDao(): ActivityDao
    abstract fun reminderDao(): ReminderDao
    abstract fun sessionDao(): SessionDao
}
