/*
 * Text helpers: blank checks that trim first, and joining of array elements.
 */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public class StringUtils {

    /** null、空串或只有空格（宿主的空值 " "）都为空 */
    public static boolean isNull(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isNull(str);
    }

    /** 用分隔符连接各元素 */
    public static String join(String separator, Object[] array) {
        // String.valueOf turns null elements into "null", and an empty array gives an empty
        // string.
        return Arrays.stream(array).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
