/*
 * Totals either the session duration or the amount for one activity over an inclusive created_at
 * window, skipping sessions marked deleted. Each query runs deferred inside a Single and emits 0
 * when nothing matches.
 */
package com.brinevex.time.data.db.dao

import android.database.sqlite.SQLiteDatabase
import io.reactivex.Single

class SessionDao {

    /**
     * With the activity filter, GROUP BY yields at most one row. When no sessions match there is
     * no row at all, so data stays null and 0 is emitted. For example, durations 30 and 45 inside
     * the window give 75.
     */
    fun findSumDurationByActivityIdBetween(database: SQLiteDatabase, activity_id: Int?, start_time: Long?, end_time: Long?): Single<Int> {
        return Single.just(0).flatMap {
            val cursor = database.rawQuery("SELECT SUM(duration) as total_duration FROM sessions WHERE activity_id = ? AND " +
                    "created_at >= ? AND created_at <= ? AND status != 'deleted' " +
                    "GROUP BY activity_id ", arrayOf(activity_id.toString(), start_time.toString(), end_time.toString()))
            var data: Int? = null
            if (cursor.moveToFirst()) {
                data = cursor.getInt(cursor.getColumnIndex("total_duration"))
            }
            cursor.close()
            Single.just(data ?: 0)
        }
    }

    /**
     * Works the same way as the duration query but sums the amount column, with the same fallback
     * to zero.
     */
    fun findSumAmountByActivityIdBetween(database: SQLiteDatabase, activity_id: Int?, start_time: Long?, end_time: Long?): Single<Int> {
        return Single.just(0).flatMap {
            val cursor = database.rawQuery("SELECT SUM(amount) as total_amount FROM sessions WHERE activity_id = ? AND " +
                    "created_at >= ? AND created_at <= ? AND status != 'deleted' " +
                    "GROUP BY activity_id ", arrayOf(activity_id.toString(), start_time.toString(), end_time.toString()))
            var data: Int? = null
            if (cursor.moveToFirst()) {
                data = cursor.getInt(cursor.getColumnIndex("total_amount"))
            }
            cursor.close()
            Single.just(data ?: 0)
        }
    }
}
