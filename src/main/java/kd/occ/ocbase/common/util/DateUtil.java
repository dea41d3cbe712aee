/*
 * Date helpers that convert java.util.Date to java.time values in the system default zone, do the
 * calendar arithmetic there, and convert back. Methods that return a day return that day's
 * midnight in the same zone. The differences count calendar days, months, quarters, years or
 * Monday-starting weeks, not elapsed time.
 */
package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 日期工具：周从周一开始，季度为自然季度
 */
public class DateUtil {

    /**
     * Every conversion uses ZoneId.systemDefault, so results follow the JVM's zone setting.
     */
    private static LocalDateTime toDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    private static LocalDate toDay(Date date) {
        return toDateTime(date).toLocalDate();
    }

    private static Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static Date toDate(LocalDate day) {
        return toDate(day.atStartOfDay());
    }

    /** 格式为 yyyy-MM-dd */
    public static String getDateFormat(Date date) {
        return getDateFormat(date, "yyyy-MM-dd");
    }

    public static String getDateFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** 按格式解析日期文本 */
    public static Date formatDate(String dateString, String pattern) {
        try {
            // A parse failure is rethrown as KDBizException carrying the parser's message.
            return new SimpleDateFormat(pattern).parse(dateString);
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** 当天0点 */
    public static Date getNowDate() {
        return toDate(LocalDate.now());
    }

    /** 上月第一天 */
    public static Date getlastFirstDayOfMonth() {
        // The month is subtracted before the day is set to 1, so a call made in January gives
        // December 1 of the previous year.
        return toDate(LocalDate.now().minusMonths(1).withDayOfMonth(1));
    }

    public static Date getDayFirst(Date date) {
        return toDate(toDay(date));
    }

    /** 当天 23:59:59 */
    public static Date getDayLast2(Date date) {
        // The result is 23:59:59 with zero milliseconds, so a time inside the day's last second
        // falls after it.
        return toDate(toDay(date).atTime(LocalTime.of(23, 59, 59)));
    }

    /** 相差天数：date1 - date2 */
    public static int dayDiff(Date date1, Date date2) {
        // Counts calendar days and ignores the time of day: 23:00 on one day to 01:00 on the next
        // gives 1. The result is positive when date1 is the later date.
        return (int) ChronoUnit.DAYS.between(toDay(date2), toDay(date1));
    }

    public static int yearDiff(Date endDate, Date startDate) {
        // Compares only the year numbers, so the last day of one year and the first day of the
        // next differ by 1.
        return toDay(endDate).getYear() - toDay(startDate).getYear();
    }

    public static int quarterDiff(Date endDate, Date startDate) {
        return quarterIndex(toDay(endDate)) - quarterIndex(toDay(startDate));
    }

    private static int quarterIndex(LocalDate day) {
        // Numbers quarters consecutively across years (year * 4 + quarter), so the fourth quarter
        // of one year and the first quarter of the next are 1 apart.
        return day.getYear() * 4 + day.get(IsoFields.QUARTER_OF_YEAR);
    }

    public static int monthDiff(Date endDate, Date startDate) {
        LocalDate end = toDay(endDate);
        LocalDate start = toDay(startDate);
        // Month difference that ignores days: January 31 to February 1 gives 1, and January 1 to
        // January 31 gives 0.
        return (end.getYear() - start.getYear()) * 12 + end.getMonthValue() - start.getMonthValue();
    }

    public static int weekDiff(Date endDate, Date startDate) {
        // Both dates are first moved back to their Monday. Two days in the same Monday-to-Sunday
        // week give 0, and a Sunday to the following Monday gives 1.
        return (int) ChronoUnit.WEEKS.between(toDay(getFirstDayOfWeek(startDate)), toDay(getFirstDayOfWeek(endDate)));
    }

    public static Date yearAdd(Date date, int years) {
        return toDate(toDateTime(date).plusYears(years));
    }

    public static Date monthAdd(Date date, int months) {
        // plusMonths keeps the time of day and clamps to the last day of the month, so January 31
        // plus one month gives the last day of February.
        return toDate(toDateTime(date).plusMonths(months));
    }

    public static Date dayAdd(Date date, int days) {
        return toDate(toDateTime(date).plusDays(days));
    }

    public static Date getFirstDayOfYear(Date date) {
        return toDate(toDay(date).withDayOfYear(1));
    }

    public static Date getLastDayOfYear(Date date) {
        return toDate(toDay(date).with(TemporalAdjusters.lastDayOfYear()));
    }

    public static Date getLastDayOfLastYear(Date date) {
        return toDate(toDay(date).withDayOfYear(1).minusDays(1));
    }

    public static Date getFirstDayOfQuarter(Date date) {
        LocalDate day = toDay(date);
        // Maps quarter 1 to 4 to its first month. A day in August is in quarter 3, so (3 - 1) * 3
        // + 1 = 7, giving July 1.
        return toDate(day.withMonth((day.get(IsoFields.QUARTER_OF_YEAR) - 1) * 3 + 1).withDayOfMonth(1));
    }

    public static Date getLastDayOfQuarter(Date date) {
        // Takes the quarter's first day, adds three months and subtracts one day, so July 1 gives
        // September 30.
        return toDate(toDay(getFirstDayOfQuarter(date)).plusMonths(3).minusDays(1));
    }

    public static Date getLastDayOfLastQuarter(Date date) {
        return toDate(toDay(getFirstDayOfQuarter(date)).minusDays(1));
    }

    public static Date getFirstDayOfMonth(Date date) {
        return toDate(toDay(date).withDayOfMonth(1));
    }

    public static Date getLastDayOfMonth(Date date) {
        return toDate(toDay(date).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static Date getLastDayOfLastMonth(Date date) {
        return toDate(toDay(date).withDayOfMonth(1).minusDays(1));
    }

    /** 本周周一 */
    public static Date getFirstDayOfWeek(Date date) {
        // previousOrSame leaves a Monday as it is and moves a Sunday back six days to its Monday.
        return toDate(toDay(date).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
    }

    /** 本周周日 */
    public static Date getLastDayOfWeek(Date date) {
        // nextOrSame leaves a Sunday as it is, so together with getFirstDayOfWeek each week runs
        // Monday to Sunday.
        return toDate(toDay(date).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
    }

    /** 上周周日 */
    public static Date getLastDayOfLastWeek(Date date) {
        // The day before this week's Monday, which is the Sunday that ends the previous week.
        return toDate(toDay(getFirstDayOfWeek(date)).minusDays(1));
    }

    /** 如 2024年第1季度 */
    public static String getQuarterString(Date date) {
        LocalDate day = toDay(date);
        return String.format(ResManager.loadKDString("%1$s年第%2$s季度", "DateUtil_0", "occ-ocbase-common", new Object[0]),
                day.getYear(), day.get(IsoFields.QUARTER_OF_YEAR));
    }

    /** 如 2024年第1周（按周一开始的周所在的年） */
    public static String getWeekString(Date date) {
        LocalDate day = toDay(date);
        // Uses the ISO week-based year, which can differ from the calendar year. A Monday at the
        // very end of December can already be week 1 of the next year, and early January days can
        // belong to the last week of the previous year.
        return String.format(ResManager.loadKDString("%1$s年第%2$s周", "DateUtil_1", "occ-ocbase-common", new Object[0]),
                day.get(IsoFields.WEEK_BASED_YEAR), day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
    }
}
