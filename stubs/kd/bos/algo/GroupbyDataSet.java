// 宿主平台（kd.bos）的替身：按列分组并汇总
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final List<Row> rows;
    private final String[] groupCols;
    private final List<String> sumCols = new ArrayList<>();

    GroupbyDataSet(List<Row> rows, String[] groupCols) {
        this.rows = rows;
        this.groupCols = groupCols;
    }

    public GroupbyDataSet sum(String col) {
        sumCols.add(col);
        return this;
    }

    /** 每组一行：分组列加各汇总列之和 */
    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String col : groupCols) {
                key.add(row.get(col));
            }
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                for (String col : groupCols) {
                    group.put(col, row.get(col));
                }
                for (String col : sumCols) {
                    group.put(col, BigDecimal.ZERO);
                }
                groups.put(key, group);
            }
            for (String col : sumCols) {
                BigDecimal amount = row.getBigDecimal(col);
                group.put(col, ((BigDecimal) group.get(col)).add(amount == null ? BigDecimal.ZERO : amount));
            }
        }
        List<Row> result = new ArrayList<>(groups.size());
        for (Map<String, Object> group : groups.values()) {
            result.add(new Row(group));
        }
        return new DataSet(result);
    }
}
