/*
 * Loads every reminder linked to one activity from a caller-supplied SQLite database and maps each
 * row to a Reminder in cursor order. The query runs only when the returned Single is subscribed.
 */
package com.brinevex.time.data.db.dao

import android.database.sqlite.SQLiteDatabase
import com.brinevex.time.data.db.models.Reminder
import io.reactivex.Single

class ReminderDao {

    fun findByActivityId(database: SQLiteDatabase, activity_id: Int?): Single<List<Reminder>> {
        return Single.just(listOf<Reminder>()).flatMap {
            // No status filter is applied, so reminders of any status are returned. A null
            // activity_id is bound as the text "null" by Kotlin's toString.
            val cursor = database.rawQuery("SELECT * FROM reminders WHERE activity_id = ?", arrayOf(activity_id.toString()))
            val data = mutableListOf<Reminder>()
            while (cursor.moveToNext()) {
                // Positional arguments must stay in the Reminder constructor's parameter order.
                data.add(Reminder(
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getInt(cursor.getColumnIndex("remote_id")),
                            cursor.getInt(cursor.getColumnIndex("activity_id")),
                            cursor.getInt(cursor.getColumnIndex("days_before_end")),
                            cursor.getInt(cursor.getColumnIndex("hour_of_day")),
                            cursor.getInt(cursor.getColumnIndex("minute")),
                            cursor.getInt(cursor.getColumnIndex("need_sync")),
                            cursor.getString(cursor.getColumnIndex("status"))
                ))
            }
            cursor.close()
            Single.just(data)
        }
    }
}
