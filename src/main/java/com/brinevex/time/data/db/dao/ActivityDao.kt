/*
 * Reads activity rows from a SQLite database supplied by the caller and maps each row into an
 * Activity. Both queries run inside a Single's flatMap body, so the query runs only when the
 * Single is subscribed, on whatever thread that subscription uses. The DAO keeps no state of its
 * own. Each call opens its own cursor and closes it after reading.
 */
package com.brinevex.time.data.db.dao

import android.database.sqlite.SQLiteDatabase
import com.brinevex.time.data.db.models.Activity
import io.reactivex.Single

class ActivityDao {

    /**
     * Emits each activity that is neither marked deleted nor archived, sorted by order_index and
     * then by id. An empty table yields an empty list.
     */
    fun getAllActive(database: SQLiteDatabase): Single<List<Activity>> {
        // The seed list is ignored. It exists only so that the query in the lambda is deferred
        // until subscription.
        return Single.just(listOf<Activity>()).flatMap {
            // Ties in order_index fall back to id descending. For example, with order_index 0 for
            // ids 3 and 7, id 7 comes first.
            val cursor = database.rawQuery("SELECT * FROM activities WHERE status != 'deleted' AND archived_at IS NULL ORDER BY order_index ASC, id DESC", arrayOf())
            val data = mutableListOf<Activity>()
            while (cursor.moveToNext()) {
                // Arguments are positional, so their order must match the Activity constructor's
                // parameter order. A column missing from the table makes getColumnIndex return -1.
                data.add(Activity(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("remote_id")),
                        cursor.getInt(cursor.getColumnIndex("category_id")),
                        cursor.getInt(cursor.getColumnIndex("type")),
                        cursor.getInt(cursor.getColumnIndex("kind")),
                        cursor.getInt(cursor.getColumnIndex("count")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getInt(cursor.getColumnIndex("duration_hr")),
                        cursor.getInt(cursor.getColumnIndex("duration_min")),
                        cursor.getInt(cursor.getColumnIndex("duration_sec")),
                        cursor.getInt(cursor.getColumnIndex("period")),
                        cursor.getString(cursor.getColumnIndex("config")),
                        cursor.getString(cursor.getColumnIndex("selected_days")),
                        cursor.getString(cursor.getColumnIndex("color")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getInt(cursor.getColumnIndex("need_sync")),
                        cursor.getInt(cursor.getColumnIndex("created_at")),
                        cursor.getInt(cursor.getColumnIndex("archived_at")),
                        cursor.getInt(cursor.getColumnIndex("order_index"))
                ))
            }
            // The whole result set is copied into the list before the cursor is released, so the
            // emitted list does not depend on the cursor.
            cursor.close()
            Single.just(data)
        }
    }

    /**
     * Emits the activity with the given id whatever its status or archive state, or null when no
     * row has that id.
     */
    fun findById(database: SQLiteDatabase, id: Int): Single<Activity?> {
        // The seed value 1 is unused and serves only to defer the query.
        return Single.just(1).flatMap {
            val cursor = database.rawQuery("SELECT * FROM activities WHERE id = ?", arrayOf(id.toString()))
            var data: Activity? = null
            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                data = Activity(
                        cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getInt(cursor.getColumnIndex("remote_id")),
                        cursor.getInt(cursor.getColumnIndex("category_id")),
                        cursor.getInt(cursor.getColumnIndex("type")),
                        cursor.getInt(cursor.getColumnIndex("kind")),
                        cursor.getInt(cursor.getColumnIndex("count")),
                        cursor.getString(cursor.getColumnIndex("title")),
                        cursor.getInt(cursor.getColumnIndex("duration_hr")),
                        cursor.getInt(cursor.getColumnIndex("duration_min")),
                        cursor.getInt(cursor.getColumnIndex("duration_sec")),
                        cursor.getInt(cursor.getColumnIndex("period")),
                        cursor.getString(cursor.getColumnIndex("config")),
                        cursor.getString(cursor.getColumnIndex("selected_days")),
                        cursor.getString(cursor.getColumnIndex("color")),
                        cursor.getString(cursor.getColumnIndex("status")),
                        cursor.getInt(cursor.getColumnIndex("need_sync")),
                        cursor.getInt(cursor.getColumnIndex("created_at")),
                        cursor.getInt(cursor.getColumnIndex("archived_at")),
                        cursor.getInt(cursor.getColumnIndex("order_index"))
                )
            }
            cursor.close()
            Single.just(data)
        }
    }
}
