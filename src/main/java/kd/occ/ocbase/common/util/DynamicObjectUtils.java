/*
 * Helpers for reading and writing reference properties of a DynamicObject by primary key.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    /** 引用属性的主键（文本），无值时为空串 */
    public static String getStrPkValue(DynamicObject obj, String property) {
        // The property may hold a referenced object or a bare key. For an object its primary key
        // is used; null gives an empty string.
        Object value = obj.get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : value.toString();
    }

    /** 引用属性的主键（long），无值时为0 */
    public static long getDynamicObjectLPkValue(DynamicObject obj, String property) {
        return obj.getLong(property);
    }

    /** 按主键设置引用属性 */
    public static void setDynamicObjectLPkValue(DynamicObject obj, String property, Long pkValue) {
        obj.set(property, pkValue);
    }
}
