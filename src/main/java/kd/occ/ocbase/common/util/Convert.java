/*
 * Reads a value as Long: numbers through longValue, text trimmed then parsed (" 42 " gives 42),
 * and null as 0.
 */
package kd.occ.ocbase.common.util;

public class Convert {

    /** 数值取long，其余按文本解析，null为0 */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
