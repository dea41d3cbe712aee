// 宿主平台（kd.bos）的替身：事务句柄，标记回滚后最外层关闭时实体库回到事务开始时的样子
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Map<Long, DynamicObject> snapshot;
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
        this.snapshot = outer == null ? MemoryStore.snapshot() : null;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (outer == null) {
            TX.end();
            if (rollback) {
                // Restores only the entity store; SQL run through DB is not undone.
                MemoryStore.restore(snapshot);
            }
        }
    }
}
