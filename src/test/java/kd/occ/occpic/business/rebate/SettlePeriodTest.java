/*
 * Covers how RebateHelper splits a date range into settlement periods keyed "start#end", how it
 * names and numbers them, which periods each push type selects, and the date arithmetic for each
 * period code. split calls getSettlePeriodMap with no cache. target builds an unsaved rebate
 * target running from 2024-01-15 to 2024-04-10. indexes returns the index of each period selected
 * for a given current date.
 */
package kd.occ.occpic.business.rebate;

import static kd.occ.occpic.business.TestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.occpic.common.pojo.SettlePeriod;

class SettlePeriodTest {

    private static List<String> keys(Map<String, SettlePeriod> periods) {
        // The assertions compare these lists in order, so they pass only if the returned map
        // iterates its periods in date order.
        return new ArrayList<>(periods.keySet());
    }

    private static List<String> names(Map<String, SettlePeriod> periods) {
        return periods.values().stream().map(SettlePeriod::getName).collect(Collectors.toList());
    }

    private static Map<String, SettlePeriod> split(String settlePeriod, String start, String end) {
        return RebateHelper.getSettlePeriodMap(settlePeriod, date(start), date(end), null);
    }

    private static DynamicObject target(String settlePeriod, String pushType, String customDateRange) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("occpic_rebatetarget");
        target.set("settleperiod", settlePeriod);
        target.set("pushtype", pushType);
        target.set("starttime", date("20240115"));
        target.set("endtime", date("20240410"));
        target.set("customdaterange", customDateRange);
        return target;
    }

    private static List<Integer> indexes(DynamicObject target, String now) {
        return RebateHelper.getSplitSettlePeriodList(target, date(now), null).stream().map(SettlePeriod::getIndex).collect(Collectors.toList());
    }

    @Test
    void settlementPeriodsOfADateRange() {
        Map<String, Map<String, SettlePeriod>> cache = new HashMap<>();
        Map<String, SettlePeriod> months = RebateHelper.getSettlePeriodMap(target("B", "A", null), cache);
        // Monthly code B clips the first and last months to the range and gives February 2024 its
        // leap day: 0115-0131, 0201-0229, 0301-0331, 0401-0410.
        assertEquals(Arrays.asList("20240115#20240131", "20240201#20240229", "20240301#20240331", "20240401#20240410"), keys(months));
        assertEquals(Arrays.asList("2024年01月", "2024年02月", "2024年03月", "2024年04月"), names(months));
        SettlePeriod last = months.get("20240401#20240410");
        assertEquals(4, last.getIndex());
        // A period's end date is carried to the last second of its final day.
        assertEquals("2024-04-10 23:59:59", DateUtil.getDateFormat(last.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
        assertEquals("B#20240115#20240410", RebateHelper.buildSettlePeriodCacheKey("B", date("20240115"), date("20240410")));
        // The map is stored under "period#start#end", and a later call with the same arguments
        // returns that same instance from the cache.
        assertSame(months, cache.get("B#20240115#20240410"));
        assertSame(months, RebateHelper.getSettlePeriodMap("B", date("20240115"), date("20240410"), cache));
    }

    @Test
    void eachPeriodTypeSplitsOnItsCalendarBounds() {
        assertEquals(Arrays.asList("20230601#20231231", "20240101#20240331"), keys(split("A", "20230601", "20240331")));
        assertEquals(Arrays.asList("2023年", "2024年"), names(split("A", "20230601", "20240331")));
        Map<String, SettlePeriod> quarters = split("E", "20231201", "20240815");
        assertEquals(Arrays.asList("20231201#20231231", "20240101#20240331", "20240401#20240630", "20240701#20240815"), keys(quarters));
        assertEquals("2024年第1季度", names(quarters).get(1));
        Map<String, SettlePeriod> weeks = split("C", "20240103", "20240116");
        // Weeks end on Sunday: 2024-01-03 is a Wednesday, so the first week stops at 0107 and the
        // next runs Monday 0108 to Sunday 0114.
        assertEquals(Arrays.asList("20240103#20240107", "20240108#20240114", "20240115#20240116"), keys(weeks));
        assertEquals("2024年第2周", names(weeks).get(1));
        Map<String, SettlePeriod> whole = split("D", "20240103", "20240116");
        assertEquals(Arrays.asList("20240103#20240116"), keys(whole));
        assertEquals(Arrays.asList("全生命周期"), names(whole));
        // A range of a single day gives one period, while a start after the end or an unknown code
        // gives no periods.
        assertEquals(Arrays.asList("20240105#20240105"), keys(split("B", "20240105", "20240105")));
        assertTrue(split("B", "20240201", "20240131").isEmpty());
        assertTrue(split("X", "20240101", "20240131").isEmpty());
    }

    @Test
    void pushTypesPickThePeriodsToPush() {
        // Push type A selects every period whatever the current date.
        assertEquals(Arrays.asList(1, 2, 3, 4), indexes(target("B", "A", null), "20240101"));
        // Push type B selects only periods that have ended by the current date. On 0310 only
        // January and February have ended, and on 0120 even the January period (ending 0131) is
        // still open.
        assertEquals(Arrays.asList(1, 2), indexes(target("B", "B", null), "20240310"));
        assertEquals(Arrays.asList(1, 2, 3, 4), indexes(target("B", "B", null), "20240520"));
        assertTrue(indexes(target("B", "B", null), "20240120").isEmpty());
        // The custom ranges select periods 3 and 1, returned in period order rather than in the
        // listed order, and the range inside March selects nothing.
        assertEquals(Arrays.asList(1, 3), indexes(target("B", "C", "20240301#20240331@20240305#20240310@20240101#20240131"), "20240101"));
        assertTrue(indexes(target("B", "C", " "), "20240101").isEmpty());
        assertTrue(indexes(target("B", "Z", null), "20240101").isEmpty());
    }

    @Test
    void periodDateArithmetic() {
        // Adding one quarter to 0131 lands on 0430, the last day of the target month.
        assertEquals("2024-04-30", DateUtil.getDateFormat(RebateHelper.calAddDateForSettlePeriod("E", date("20240131"), 1)));
        assertEquals("2023-12-27", DateUtil.getDateFormat(RebateHelper.calAddDateForSettlePeriod("C", date("20240103"), -1)));
        assertEquals("2024-01-01", DateUtil.getDateFormat(RebateHelper.calFistDayForSettlePeriod("C", date("20240103"))));
        assertEquals("2024-12-31", DateUtil.getDateFormat(RebateHelper.calLastDayForSettlePeriod("A", date("20240603"))));
        // For 2024-05-20, a Monday, the end of the previous period is 0331 for a quarter, 0430 for
        // a month, Sunday 0519 for a week and 20231231 for a year. Code D returns the date itself.
        assertEquals("2024-03-31", DateUtil.getDateFormat(RebateHelper.calEndDayOfLastPeriod("E", date("20240520"))));
        assertEquals("2024-04-30", DateUtil.getDateFormat(RebateHelper.calEndDayOfLastPeriod("B", date("20240520"))));
        assertEquals("2024-05-19", DateUtil.getDateFormat(RebateHelper.calEndDayOfLastPeriod("C", date("20240520"))));
        assertEquals("2023-12-31", DateUtil.getDateFormat(RebateHelper.calEndDayOfLastPeriod("A", date("20240520"))));
        assertEquals("2024-05-20", DateUtil.getDateFormat(RebateHelper.calEndDayOfLastPeriod("D", date("20240520"))));
    }
}
