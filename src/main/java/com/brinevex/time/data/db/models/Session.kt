/*
 * Room entity for one recorded session of an Activity, linked by foreign key through _activity_id,
 * plus row types for aggregate query results.
 */
package com.brinevex.time.data.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * With no onDelete action, deleting an Activity still referenced by sessions fails.
 */
@Entity(foreignKeys = [
    ForeignKey(entity = Activity::class,
               parentColumns = ["id"],
               childColumns = ["_activity_id"])
                      ])
class Session {

    // Loaded separately; the stored link is activityId
    @Ignore
    var activity: Activity? = null

    /**
     * Under autoGenerate, 0 or null counts as unset, so insert assigns a new id.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = 0

    var remoteId: Int? = null

    /**
     * Indexed so foreign key checks avoid full table scans.
     */
    @ColumnInfo(name = "_activity_id",index = true)
    var activityId : Int? = null

    var activityRemoteId: Int? = null

    var duration: Int? = null

    var amount: Int? = null

    var createdAt: Int? = null

    var finishedAt: Int? = null

    var status: String? = null

    var needSync: Int? = null

    // Result holders for aggregate queries
    data class TotalDurationPoko(
        var total_duration: Int
                                )

    /**
     * Field names must match the aliases of the query filling them.
     */
    data class TotalAmountPoko(
        var total_amount: Int
                                )

    companion object {
        const val STATUS_ACTIVE = "published"
        const val STATUS_DELETED = "deleted"
    }
}
