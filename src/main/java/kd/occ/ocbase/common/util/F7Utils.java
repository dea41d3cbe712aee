/*
 * Joins query column names with commas, so id and number give "id,number".
 */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.List;

public class F7Utils {

    /** 查询列以逗号连接 */
    public static String getSelectCols(String[] cols) {
        return getSelectCols(Arrays.asList(cols));
    }

    public static String getSelectCols(List<String> cols) {
        return String.join(",", cols);
    }
}
