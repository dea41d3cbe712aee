/*
 * Small helpers for empty checks, operation options and error text from operation results.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class CommonUtils {

    /**
     * Both null and zero-length arrays count as empty; the String overload defers to StringUtils,
     * so blank text counts as empty too.
     */
    public static boolean isNull(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNull(String str) {
        return StringUtils.isNull(str);
    }

    /**
     * 操作选项
     * @param isShowMessage 是否提示操作信息
     */
    public static OperateOption getOperateOption(boolean isShowMessage) {
        OperateOption option = OperateOption.create();
        // The flag is stored as the text "true" or "false" under isshowmessage.
        option.setVariableValue("isshowmessage", String.valueOf(isShowMessage));
        return option;
    }

    /** 操作结果的全部错误信息，以分号连接 */
    public static String getErrDetail(OperationResult result) {
        // Joins every error message with ";". Errors "a" and "b" give "a;b", and no errors give an
        // empty string.
        return String.join(";", result.getAllErrorInfo());
    }
}
