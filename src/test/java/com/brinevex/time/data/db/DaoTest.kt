/*
 * Robolectric tests of the three DAOs against the database that AppDatabaseHelper opens, with rows
 * inserted in snake_case columns as the Dart app writes them. Each query is read with blockingGet,
 * and the database is closed after each test.
 */
package com.brinevex.time.data.db

import android.content.ContentValues
import com.brinevex.time.data.db.dao.ActivityDao
import com.brinevex.time.data.db.dao.ReminderDao
import com.brinevex.time.data.db.dao.SessionDao
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val database = AppDatabaseHelper.getDatabase(RuntimeEnvironment.getApplication())

    @After
    fun close() = database.close()

    /** A row as the Dart app writes it. */
    private fun insert(table: String, vararg values: Pair<String, Any?>) {
        database.insert(table, null, ContentValues().apply {
            // Strings go in as text and anything else is cast to Int?, so only ints, strings and
            // nulls may be passed.
            for ((column, value) in values) if (value is String) put(column, value) else put(column, value as Int?)
        })
    }

    @Test
    fun activitiesAreReadActiveByOrderIndexOrById() {
        insert("activities", "id" to 1, "title" to "Read", "order_index" to 2, "status" to "published", "kind" to 2, "duration_min" to 5)
        insert("activities", "id" to 2, "title" to "Run", "order_index" to 1, "status" to "published")
        insert("activities", "id" to 3, "title" to "Swim", "order_index" to 1, "status" to "published")
        insert("activities", "id" to 4, "title" to "Deleted", "order_index" to 0, "status" to "deleted")
        // Activity 4 is deleted and activity 5 archived, so getAllActive leaves both out while
        // findById still returns them.
        insert("activities", "id" to 5, "title" to "Archived", "order_index" to 0, "status" to "published", "archived_at" to 100)
        val dao = ActivityDao()

        // The lowest order_index comes first and activity 1, at index 2, comes last; activities 2
        // and 3 share index 1 and come out 3 before 2.
        assertEquals(listOf(3, 2, 1), dao.getAllActive(database).blockingGet().map { it.id })
        val read = dao.findById(database, 1).blockingGet()!!
        // A duration_min of 5, with no hours or seconds, gives a totalPeriodSeconds of 300.
        assertEquals(listOf("Read", 2, 300), listOf(read.title, read.kind, read.totalPeriodSeconds))
        assertEquals(listOf("Deleted", "Archived"), listOf(4, 5).map { dao.findById(database, it).blockingGet()!!.title })
    }

    @Test
    fun remindersAreReadByActivityWhateverTheirStatus() {
        insert("reminders", "id" to 1, "activity_id" to 7, "hour_of_day" to 8, "minute" to 30, "status" to "published")
        insert("reminders", "id" to 2, "activity_id" to 7, "hour_of_day" to 20, "minute" to 0, "status" to "deleted")
        insert("reminders", "id" to 3, "activity_id" to 8, "hour_of_day" to 9, "minute" to 0, "status" to "published")
        val dao = ReminderDao()

        // Both reminders of activity 7 return, the deleted one too, in the order they were
        // inserted; a null activity id matches none.
        assertEquals(listOf(8 to 30, 20 to 0), dao.findByActivityId(database, 7).blockingGet().map { it.hourOfDay to it.minute })
        assertEquals(0, dao.findByActivityId(database, null).blockingGet().size)
    }

    @Test
    fun sessionSumsTakeTheBoundsAndLeaveDeletedOut() {
        // Each duration equals its creation time, so the sum shows which rows counted.
        for ((createdAt, status) in listOf(99 to "published", 100 to "published", 150 to "deleted", 200 to "published", 201 to "published")) {
            insert("sessions", "activity_id" to 1, "created_at" to createdAt, "duration" to createdAt, "amount" to 1, "status" to status)
        }
        insert("sessions", "activity_id" to 2, "created_at" to 150, "duration" to 1000, "amount" to 10, "status" to "published")
        val dao = SessionDao()

        // Both bounds are inclusive: 100 + 200 = 300, which leaves out 99, 201, the deleted 150
        // and activity 2's row.
        assertEquals(300, dao.findSumDurationByActivityIdBetween(database, 1, 100, 200).blockingGet())
        assertEquals(2, dao.findSumAmountByActivityIdBetween(database, 1, 100, 200).blockingGet())
        // When no rows match, the sum is 0, not null.
        assertEquals(0, dao.findSumDurationByActivityIdBetween(database, 3, 100, 200).blockingGet())
        assertEquals(0, dao.findSumAmountByActivityIdBetween(database, 1, 300, 400).blockingGet())
    }
}
