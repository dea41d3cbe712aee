/*
 * Fixtures for the handle tests. reset clears MemoryStore and sets current user 7, and save
 * creates and stores an object from name-value pairs. reload loads a stored object again by key
 * and entity name, day, date and dec build values, and assertAmount compares amounts by value.
 */
package kd.occ.occpic.business;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;

/** 测试数据：往宿主替身里存对象 */
public final class TestData {

    private TestData() {
    }

    /** 清空实体库，设当前用户 */
    public static void reset() {
        MemoryStore.clear();
        // User 7 is the value the handle test expects as the modifier of updated accounts.
        RequestContext.get().setCurrUserId(7L);
    }

    /** 新建并保存，属性按名称、值成对给出 */
    public static DynamicObject save(String entityName, Object... properties) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < properties.length; i += 2) {
            obj.set((String) properties[i], properties[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    public static DynamicObject reload(DynamicObject obj) {
        // Loads by primary key and the object's own entity name, so assertions read what is stored
        // after the code under test has run.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /** 今天加 offset 天 */
    public static Date day(int offset) {
        // Midnight today shifted by offset days, so two calls with the same offset in one test
        // give equal dates unless the day changes in between.
        return DateUtil.dayAdd(DateUtil.getNowDate(), offset);
    }

    public static Date date(String yyyyMMdd) {
        return DateUtil.formatDate(yyyyMMdd, "yyyyMMdd");
    }

    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /** 金额相等（不计小数位数） */
    public static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "70" matches 70.00; a null or non-BigDecimal actual value
        // fails the assertion.
        assertTrue(actual instanceof BigDecimal && new BigDecimal(expected).compareTo((BigDecimal) actual) == 0,
                "expected " + expected + " but was " + actual);
    }
}
