// 宿主平台（kd.bos）的替身：内存中的实体库，保存和读取都是副本，id在所有实体间唯一
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final AtomicLong IDS = new AtomicLong(1000000L);
    /** id → 已保存的对象（每个对象只存一份，从不交给调用方） */
    private static Map<Long, DynamicObject> objects = new LinkedHashMap<>();

    private MemoryStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void save(DynamicObject obj) {
        obj.assignIds();
        Long id = ((Number) obj.getPkValue()).longValue();
        DynamicObject stored = obj.copy(true);
        DynamicObject old = objects.get(id);
        objects.put(id, old == null ? stored : old.merge(stored));
    }

    public static synchronized void delete(String entityName, Object[] pks) {
        for (Object pk : pks) {
            DynamicObject old = find(pk);
            if (old != null && old.getDataEntityType().getName().equals(entityName)) {
                objects.remove(((Number) pk).longValue());
            }
        }
    }

    /** 按id取副本，id不是数字或不存在时为null */
    public static synchronized DynamicObject find(Object id) {
        if (!(id instanceof Number)) {
            return null;
        }
        DynamicObject stored = objects.get(((Number) id).longValue());
        return stored == null ? null : stored.copy(false);
    }

    /** 按过滤条件取某实体的副本，orderBy 形如 "todate ASC" */
    public static synchronized List<DynamicObject> load(String entityName, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : objects.values()) {
            if (stored.getDataEntityType().getName().equals(entityName) && QFilter.test(filters, stored)) {
                result.add(stored.copy(false));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = (a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0]));
            result.sort(parts.length > 1 && "DESC".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        return result;
    }

    /** 事务开始时的库 */
    public static synchronized Map<Long, DynamicObject> snapshot() {
        return new LinkedHashMap<>(objects);
    }

    /** 事务回滚：库回到开始时的样子 */
    public static synchronized void restore(Map<Long, DynamicObject> snapshot) {
        objects = new LinkedHashMap<>(snapshot);
    }

    /** 清空库（测试之间用） */
    public static synchronized void clear() {
        objects = new LinkedHashMap<>();
    }
}
