// 宿主平台（kd.bos）的替身：内存中的结果集
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet {

    private final List<Row> rows;
    private final Iterator<Row> cursor;

    public DataSet(List<Row> rows) {
        this.rows = rows;
        this.cursor = rows.iterator();
    }

    public boolean hasNext() {
        return cursor.hasNext();
    }

    public Row next() {
        return cursor.next();
    }

    public GroupbyDataSet groupBy(String[] groupCols) {
        return new GroupbyDataSet(rows, groupCols);
    }

    public void close() {
    }
}
