package com.brinevex.time.data.db.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * The widgets get activities from the Dart "activities" callback as JSON, parsed by Gson under
 * these field names, with this period's values that the table doesn't hold.
 */
@Entity
class Activity(
    @PrimaryKey
    var id: Int?,
    var remoteId: Int?,
    var categoryId: Int?,
    // 1 goal, 2 limit, 3 simple, 4 progress
    var type: Int?,
    // 1 timer, 2 check, 3 count
    var kind: Int?,
    var count: Int?,
    var title: String?,
    var durationHr: Int?,
    var durationMin: Int?,
    var durationSec: Int?,
    var period: Int?,
    var config: String?,
    var selectedDays: String?,
    var color: String?,
    var status: String?,
    var needSync: Int?,
    var createdAt: Int?,
    var archivedAt: Int?,
    var orderIndex: Int?
) {

    @Ignore
    var activityEnabled: Boolean = false

    // Epoch milliseconds of a scheduled start; 0 for none
    @Ignore
    var scheduledDate: Long = 0

    @Ignore
    var hasPrime: Boolean = false

    @Ignore
    var amountThisPeriod: Int = 0

    @Ignore
    var timeSpentThisPeriod: Long = 0

    // Null while no value is set this period
    @Ignore
    var progressThisPeriod: Double? = null

    /**
     * Example: 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725; a null part counts as 0.
     */
    val totalPeriodSeconds: Int
        get() = (durationHr ?: 0) * 3600 + (durationMin ?: 0) * 60 + (durationSec ?: 0)
}
