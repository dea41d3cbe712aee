// 宿主平台（kd.bos）的替身：查询为结果集，只含所选列，引用列给出其id
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * This stub ignores algoKey.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.load(entityName, filters, orderBy)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String col : selectFields.split(",")) {
                Object value = obj.get(col.trim());
                values.put(col.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
