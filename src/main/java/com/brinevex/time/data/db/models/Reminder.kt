/*
 * One row of the reminders table, its snake_case columns held as camelCase properties, every field
 * nullable.
 */
package com.brinevex.time.data.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class Reminder(
    @PrimaryKey
    var id: Int?,
    var remoteId: Int?,
    var activityId: Int?,
    var daysBeforeEnd: Int?,
    var hourOfDay: Int?,
    var minute: Int?,
    var needSync: Int?,
    var status: String?
)
