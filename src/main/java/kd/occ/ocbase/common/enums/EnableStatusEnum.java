/*
 * Enable status codes as stored text; ENABLE is stored and compared as "1".
 */
package kd.occ.ocbase.common.enums;

/**
 * 启用状态
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
