/*
 * Tests DateTimeUtil's period and day arithmetic with Joda-Time's clock fixed at a Wednesday
 * afternoon and set back to the system clock after each test. day gives a midnight, and lastSecond
 * gives the 23:59:59 that ends a period.
 */
package com.brinevex.time.utils

import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class DateTimeUtilTest {
    /** Wednesday 9 December 2026, 15:30. */
    private val now = DateTime(2026, 12, 9, 15, 30)

    init {
        DateTimeUtils.setCurrentMillisFixed(now.millis)
    }

    @After
    fun realClock() = DateTimeUtils.setCurrentMillisSystem()

    private fun day(month: Int, day: Int, year: Int = 2026) = DateTime(year, month, day, 0, 0)
    private fun lastSecond(month: Int, day: Int, year: Int = 2026) = DateTime(year, month, day, 23, 59, 59)

    @Test
    fun periodsStartAndEndNowOrSomePeriodsAway() {
        // Period 1 is a day, 2 a week, 3 a month and 4 a year. The second argument counts periods
        // back, with negative values counting forward, and the boolean picks the start or the end.
        val monday = DateTimeUtil.WEEK_START_MONDAY
        assertEquals(listOf(day(12, 9), lastSecond(12, 9), day(12, 7)), listOf(
                DateTimeUtil.getPeriodDateTime(1, 0, true, monday), DateTimeUtil.getPeriodDateTime(1, 0, false, monday),
                DateTimeUtil.getPeriodDateTime(1, 2, true, monday)))
        assertEquals(listOf(day(11, 30), lastSecond(12, 6), day(12, 14)), listOf(
                DateTimeUtil.getPeriodDateTime(2, 1, true, monday), DateTimeUtil.getPeriodDateTime(2, 1, false, monday),
                DateTimeUtil.getPeriodDateTime(2, -1, true, monday)))
        assertEquals(listOf(day(11, 1), lastSecond(11, 30), day(1, 1, 2027)), listOf(
                DateTimeUtil.getPeriodDateTime(3, 1, true, monday), DateTimeUtil.getPeriodDateTime(3, 1, false, monday),
                DateTimeUtil.getPeriodDateTime(3, -1, true, monday)))
        assertEquals(listOf(day(1, 1), lastSecond(12, 31), day(1, 1, 2025)), listOf(
                DateTimeUtil.getPeriodDateTime(4, 0, true, monday), DateTimeUtil.getPeriodDateTime(4, 0, false, monday),
                DateTimeUtil.getPeriodDateTime(4, 1, true, monday)))
    }

    @Test
    fun weeksStartOnTheChosenDay() {
        // Index 2 of calculatePeriods holds the week, as a start and end pair.
        fun week(date: DateTime, weekStart: Int) = DateTimeUtil.calculatePeriods(date, weekStart)[2]!!.let { it[0] to it[1] }
        val saturday = DateTime(2026, 12, 12, 10, 0)
        val sunday = DateTime(2026, 12, 13, 10, 0)

        assertEquals(day(12, 7) to lastSecond(12, 13), week(now, DateTimeUtil.WEEK_START_MONDAY))
        assertEquals(day(12, 6) to lastSecond(12, 12), week(now, DateTimeUtil.WEEK_START_SUNDAY))
        assertEquals(day(12, 5) to lastSecond(12, 11), week(now, DateTimeUtil.WEEK_START_SATURDAY))
        // A day that is itself the week's first day starts its own week. Under a Saturday start, a
        // Sunday belongs to the week begun the day before, and under a Monday start, to the week
        // begun six days before.
        assertEquals(listOf(day(12, 13), day(12, 12), day(12, 12), day(12, 7)), listOf(
                week(sunday, DateTimeUtil.WEEK_START_SUNDAY), week(sunday, DateTimeUtil.WEEK_START_SATURDAY),
                week(saturday, DateTimeUtil.WEEK_START_SATURDAY), week(sunday, DateTimeUtil.WEEK_START_MONDAY)).map { it.first })
    }

    @Test
    fun selectedWeekdaysAndEveryXDaysAreFoundByIndex() {
        val mondayWednesdayFriday = listOf(1, 3, 5)
        // Index 0 is the latest selected weekday on or before today, which here is today itself, a
        // Wednesday numbered 3. Higher indexes step forward through the selected days and -1 steps
        // back.
        assertEquals(listOf(day(12, 9), day(12, 11), day(12, 14), day(12, 7)), listOf(0, 1, 2, -1).map {
            DateTimeUtil.getSelectedDayByIndex(it, mondayWednesdayFriday)
        })
        // With only Thursday selected, index 0 is last week's Thursday and index 1 is tomorrow.
        assertEquals(day(12, 10), DateTimeUtil.getSelectedDayByIndex(1, listOf(4)))
        // The series runs every three days from the anchor; index 0 is its last day on or before
        // today, two days back, and index 1 is tomorrow.
        assertEquals(listOf(day(12, 7), day(12, 10), day(12, 13), day(12, 4)), listOf(0, 1, 2, -1).map {
            DateTimeUtil.getEveryXDayByIndex(it, 3, day(12, 1))
        })
    }

    @Test
    fun tomorrowStartsAtMidnightAndSecondsReadAsClockTime() {
        assertEquals(day(12, 10).millis, DateTimeUtil.getStartOfTomorrowWithOffset())
        // 3725 s is 1 h 2 min 5 s; under an hour the hours are dropped, and 90000 s stays 25
        // hours, not folded into days.
        assertEquals(listOf("01:02:05", "01:05", "00:00", "25:00:00"), listOf(3725, 65, 0, 90000).map {
            DateTimeUtil.getHumanFromSeconds(it)
        })
    }
}
