// 宿主平台（kd.bos）的替身：从内存实体库删除
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DeleteServiceHelper {

    public static void delete(DynamicObjectType entityType, Object[] pks) {
        MemoryStore.delete(entityType.getName(), pks);
    }
}
