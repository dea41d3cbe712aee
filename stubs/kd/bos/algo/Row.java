// 宿主平台（kd.bos）的替身：结果集中的一行
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String col) {
        return values.get(col);
    }

    public BigDecimal getBigDecimal(String col) {
        Object value = values.get(col);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
