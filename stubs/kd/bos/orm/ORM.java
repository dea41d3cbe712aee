// 宿主平台（kd.bos）的替身：ORM 查询，读内存实体库
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        List<DynamicObject> objs = MemoryStore.load(entityName, filters, null);
        return objs.isEmpty() ? null : objs.get(0);
    }
}
