/*
 * Date helpers built on Joda-Time that use the device's default time zone and the current time.
 * Two searches step day by day from today to find the nth day that matches either a weekday set or
 * a fixed interval from a start date. calculatePeriods builds start and end bounds for the current
 * day, week, month and year, and getPeriodDateTime shifts one of those bounds by whole periods.
 * The remaining helpers give the next local midnight in millis and format seconds as a clock
 * string.
 */
package com.brinevex.time.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class DateTimeUtil {

    /**
     * Values for the weekDay argument of calculatePeriods; any value other than 0 and -1 gives a
     * Monday week start.
     */
    public static int WEEK_START_SUNDAY = 0;
    public static int WEEK_START_MONDAY = 1;
    public static int WEEK_START_SATURDAY = -1;

    /**
     * Weekdays use Joda numbering, 1 for Monday to 7 for Sunday, and the result is at midnight. A
     * positive index n gives the nth selected day after today, and 0 the latest selected day on or
     * before today. A negative -n gives the selected day n matches before that. For example, with
     * {1,3,5} and today Tuesday, index 1 gives Wednesday and 2 gives Friday.
     */
    public static DateTime getSelectedDayByIndex(int index, List<Integer> selectedWeekdays) {
        DateTime currDate = DateTime.now();
        boolean positiveIndex = index > 0;
        int toAdd = 0;
        if (index < 0) {
            index = index * -1;
        }

        // if should start in future and current day is not an active weekday, subtract 1 from index
        if (positiveIndex && !selectedWeekdays.contains(currDate.getDayOfWeek())) {
            index--;
        }

        // count the matching weekdays passed and the days to advance from current date
        int matchedDays = 0;
        // selectedWeekdays must hold at least one value from 1 to 7; otherwise nothing matches and
        // the loop never ends.
        while (true) {
            int dayVal;
            if (positiveIndex) {
                dayVal = currDate.getDayOfWeek() + toAdd;
                if (dayVal >= 8) {
                    // Wraps forward into 1..7. For example, Friday (5) plus 9 is 14, 14 % 7 is 0,
                    // and 0 maps to 7 (Sunday).
                    dayVal = dayVal % 7;
                }
                dayVal = dayVal == 0 ? 7 : dayVal;
            } else {
                dayVal = currDate.getDayOfWeek() - toAdd;
                // Wraps backward into 1..7. For example, Tuesday (2) minus 2 is 0, giving 7 - 0 =
                // 7 (Sunday); minus 3 is -1, giving 7 - 1 = 6 (Saturday).
                dayVal = dayVal <= 0 ? 7 - (dayVal * -1 % 7) : dayVal;
            }
            if (selectedWeekdays.contains(dayVal)) {
                // For index 0 the first matching day is returned.
                if (matchedDays >= index) {
                    if (positiveIndex) {
                        // Rebuilt at midnight before shifting, which drops today's time of day.
                        return new DateTime(currDate.getYear(), currDate.getMonthOfYear(), currDate.getDayOfMonth(), 0, 0).plusDays(toAdd);
                    } else {
                        return new DateTime(currDate.getYear(), currDate.getMonthOfYear(), currDate.getDayOfMonth(), 0, 0).minusDays(toAdd);
                    }
                }
                matchedDays++;
            }
            toAdd++;
        }
    }

    /**
     * Interval days are counted from startDate's date every dayInterval days, in either direction,
     * so dayInterval must be nonzero. Indexes follow getSelectedDayByIndex: n > 0 is the nth
     * interval day after today, and 0 is the latest one on or before today.
     */
    public static DateTime getEveryXDayByIndex(int index, int dayInterval, DateTime startDate) {
        DateTime currDate = DateTime.now();

        // Java % keeps the sign of the left side, so a past start gives zero or a negative
        // remainder, and only zero counts. For example, with interval 3 and a start 4 days ago, -4
        // % 3 is -1, so today is not on the interval.
        boolean startsOnInterval = Days.daysBetween(currDate.toLocalDate(), startDate.toLocalDate()).getDays() % dayInterval == 0;
        boolean positiveIndex = index > 0;
        if (index < 0) {
            index = index * -1;
        }
        if (positiveIndex && !startsOnInterval) {
            index--;
        }

        int dayIndex = 0;
        // start at 0 and loop forever, find the next available day
        while (true) {
            // Continuing that example, two days ahead gives -6 % 3 = 0, so index 1 returns that
            // day's midnight.
            int i = Days.daysBetween(currDate.toLocalDate(), startDate.toLocalDate()).getDays() % dayInterval;
            boolean isInterval = i == 0;
            if (isInterval) {
                if (dayIndex == index) {
                    return new DateTime(currDate.getYear(), currDate.getMonthOfYear(), currDate.getDayOfMonth(), 0, 0);
                }
                dayIndex++;
            }
            if (positiveIndex) {
                currDate = currDate.plusDays(1);
            } else {
                currDate = currDate.minusDays(1);
            }
        }
    }

    /**
     * timePeriod 1 to 4 means day, week, month or year, keyed as in calculatePeriods. A positive
     * timeAgo moves back that many periods and a negative one moves forward. With getStart false,
     * the result is one second before the next period starts. For example, month with timeAgo 2
     * takes this month's start, goes back 2 months, forward 1, then minus 1 s: the last second of
     * the month before last.
     */
    public static DateTime getPeriodDateTime(int timePeriod, int timeAgo, boolean getStart, int weekDay) {
        Map<Integer, Map<Integer, DateTime>> periods = calculatePeriods(DateTime.now(), weekDay);
        // Always starts from the period's start (key 0), so getStart only decides whether an end
        // is derived from it.
        DateTime period = periods.get(timePeriod).get(0);
        int timeAgoAbs = timeAgo;
        if (timeAgo < 0) {
            timeAgoAbs = timeAgo * -1;
        }
        DateTime newPeriodDate = null;
        if (timePeriod == 1) {
            newPeriodDate = new DateTime(period.getYear(), period.getMonthOfYear(), period.getDayOfMonth(), 0, 0, 0);
            if (timeAgo < 0) {
                newPeriodDate = newPeriodDate.plusDays(timeAgoAbs);
            } else {
                newPeriodDate = newPeriodDate.minusDays(timeAgoAbs);
            }
            if (!getStart) {
                newPeriodDate = newPeriodDate.plusDays(1).minusSeconds(1);
            }
        } else if (timePeriod == 2) {
            newPeriodDate = new DateTime(period.getYear(), period.getMonthOfYear(), period.getDayOfMonth(), 0, 0, 0);
            if (timeAgo < 0) {
                newPeriodDate = newPeriodDate.plusDays(timeAgoAbs * 7);
            } else {
                newPeriodDate = newPeriodDate.minusDays(timeAgoAbs * 7);
            }
            if (!getStart) {
                newPeriodDate = newPeriodDate.plusDays(7).minusSeconds(1);
            }
        } else if (timePeriod == 3) {
            newPeriodDate = new DateTime(period.getYear(), period.getMonthOfYear(), period.getDayOfMonth(), 0, 0, 0);
            if (timeAgo < 0) {
                newPeriodDate = newPeriodDate.plusMonths(timeAgoAbs);
            } else {
                newPeriodDate = newPeriodDate.minusMonths(timeAgoAbs);
            }
            if (!getStart) {
                // Adding the month before subtracting a second lands on the true last day,
                // whatever the month's length.
                newPeriodDate = newPeriodDate.plusMonths(1).minusSeconds(1);
            }
        } else if (timePeriod == 4) {
            newPeriodDate = new DateTime(period.getYear(), period.getMonthOfYear(), period.getDayOfMonth(), 0, 0, 0);
            if (timeAgo < 0) {
                newPeriodDate = newPeriodDate.plusYears(timeAgoAbs);
            } else {
                newPeriodDate = newPeriodDate.minusYears(timeAgoAbs);
            }
            if (!getStart) {
                newPeriodDate = newPeriodDate.plusYears(1).minusSeconds(1);
            }
        }
        return newPeriodDate;
    }

    /**
     * Returns keys 1 for day, 2 for week, 3 for month and 4 for year. Each maps 0 to the start at
     * 00:00:00 and 1 to the end at 23:59:59 of the period that holds currDate.
     */
    public static Map<Integer, Map<Integer, DateTime>> calculatePeriods(DateTime currDate, int weekDay) {
        // get the start of the week for the dates - mondays
        DateTime startWeekDate = currDate.withDayOfWeek(1);
        if (weekDay == WEEK_START_SUNDAY) {
            // if start weekdays on sunday, set the start day to last sunday
            if (currDate.getDayOfWeek() != 7) {
                // Joda weeks run Monday to Sunday, so going back a week and taking day 7 lands on
                // the Sunday just before this week; from Wednesday, that is 3 days back.
                startWeekDate = currDate.minusWeeks(1).withDayOfWeek(7);
            } else {
                startWeekDate = currDate;
            }
        } else if (weekDay == WEEK_START_SATURDAY) {
            // if start weekdays on saturday, set the start date to th last saturday
            if (currDate.getDayOfWeek() != 6) {
                // Sunday is special-cased: going back a week and taking day 6 would land 8 days
                // back instead of 1. From Wednesday, the general step lands 4 days back.
                if (currDate.getDayOfWeek() == 7) {
                    // if it's sunday, just subtract 1 day
                    startWeekDate = currDate.minusDays(1);
                } else {
                    // otherwise go back 1 week and then to the previous saturday
                    startWeekDate = currDate.minusWeeks(1).withDayOfWeek(6);
                }
            } else {
                startWeekDate = currDate;
            }
        }
        DateTime startDay = new DateTime(currDate.getYear(), currDate.getMonthOfYear(), currDate.getDayOfMonth(), 0, 0, 0);
        DateTime endDay = new DateTime(currDate.getYear(), currDate.getMonthOfYear(), currDate.getDayOfMonth(), 23, 59, 59);
        DateTime startWeek = new DateTime(startWeekDate.getYear(), startWeekDate.getMonthOfYear(), startWeekDate.getDayOfMonth(), 0, 0, 0);
        // The end is the start date at 23:59:59 plus 6 days; a Monday start gives Sunday 23:59:59.
        DateTime endWeek = new DateTime(startWeekDate.getYear(), startWeekDate.getMonthOfYear(), startWeekDate.getDayOfMonth(), 23, 59, 59).plusDays(6);
        DateTime startMonth = new DateTime(currDate.getYear(), currDate.getMonthOfYear(), 1, 0, 0, 0);
        // The 1st at 23:59:59, plus a month, minus a day gives the last day of any month; the year
        // end below follows the same rule and lands on December 31.
        DateTime endMonth = new DateTime(currDate.getYear(), currDate.getMonthOfYear(), 1, 23, 59, 59).plusMonths(1).minusDays(1);
        DateTime startYear = new DateTime(currDate.getYear(), 1, 1, 0, 0, 0);
        DateTime endYear = new DateTime(currDate.getYear(), 1, 1, 23, 59, 59).plusYears(1).minusDays(1);

        Map<Integer, Map<Integer, DateTime>> periods = new HashMap<>();

        Map<Integer, DateTime> currDateRange = new HashMap<>();
        currDateRange.put(0, startDay);
        currDateRange.put(1, endDay);
        Map<Integer, DateTime> currWeekRange = new HashMap<>();
        currWeekRange.put(0, startWeek);
        currWeekRange.put(1, endWeek);
        Map<Integer, DateTime> currMonthRange = new HashMap<>();
        currMonthRange.put(0, startMonth);
        currMonthRange.put(1, endMonth);
        Map<Integer, DateTime> currYearRange = new HashMap<>();
        currYearRange.put(0, startYear);
        currYearRange.put(1, endYear);

        periods.put(1, currDateRange);
        periods.put(2, currWeekRange);
        periods.put(3, currMonthRange);
        periods.put(4, currYearRange);
        return periods;
    }

    public static long getStartOfTomorrowWithOffset() {
        LocalDateTime currDate = LocalDateTime.now();
        // Local midnight of the next day, converted to epoch millis in the default time zone.
        LocalDateTime morrow = new LocalDateTime(currDate.getYear(), currDate.getMonthOfYear(), currDate.getDayOfMonth(), 0, 0, 0).plusDays(1);
        return morrow.toDateTime().getMillis();
    }

    /**
     * Formats as HH:MM:SS, dropping hours when they are 0; hours above 99 print in full. For
     * example, 3725 gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so 01:02:05, while 65 gives
     * 01:05.
     */
    public static String getHumanFromSeconds(Integer seconds) {
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) -
                TimeUnit.SECONDS.toHours(seconds) * 60;
        long secs = TimeUnit.SECONDS.toSeconds(seconds) -
                TimeUnit.SECONDS.toMinutes(seconds) * 60;
        String human = "";
        if (hours > 0) {
            human += hours < 10 ? "0" + hours : String.valueOf(hours);
            human += ":";
        }
        human += minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        human += ":";
        human += secs < 10 ? "0" + secs : String.valueOf(secs);
        return human;
    }

}
