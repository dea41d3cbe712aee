// 宿主平台（kd.bos）的替身：实体对象，属性值按名称存放，引用按id经内存库读取
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObject {

    /** 已保存对象里对另一实体的引用，只记id */
    private static final class Ref {
        private final Object id;

        private Ref(Object id) {
            this.id = id;
        }
    }

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** 按路径取值，如 "a.b.c"，中间引用缺失时为null */
    public Object get(String path) {
        Object value = this;
        for (String name : path.split("\\.")) {
            DynamicObject obj = value instanceof DynamicObject ? (DynamicObject) value : MemoryStore.find(value);
            if (obj == null) {
                return null;
            }
            value = obj.values.get(name);
            if (value instanceof Ref) {
                value = MemoryStore.find(((Ref) value).id);
            }
        }
        return value;
    }

    /** 路径上的全部取值：分录取每一行，引用取其id，供过滤条件比较 */
    public List<Object> values(String path) {
        List<Object> current = Collections.singletonList(this);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                DynamicObject obj = value instanceof DynamicObject ? (DynamicObject) value
                        : MemoryStore.find(value instanceof Ref ? ((Ref) value).id : value);
                Object child = obj == null ? null : obj.values.get(name);
                if (child instanceof Collection) {
                    next.addAll((Collection<?>) child);
                } else {
                    next.add(child);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>(current.size());
        for (Object value : current) {
            result.add(value instanceof Ref ? ((Ref) value).id
                    : value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return result;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : MemoryStore.find(value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            value = new DynamicObjectCollection(name);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** 复制对象及其分录；stored 为 true 时已有id的引用只记id（存入内存库的形式） */
    public DynamicObject copy(boolean stored) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy(stored));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = stored && ref.getPkValue() != null ? new Ref(ref.getPkValue()) : ref.copy(stored);
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    /** 给对象及其分录行中没有id的分配新id */
    public void assignIds() {
        if (getPkValue() == null) {
            values.put("id", MemoryStore.nextId());
        }
        for (Object value : values.values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    row.assignIds();
                }
            }
        }
    }

    /** 以本对象为底，覆盖上另一对象的属性值 */
    public DynamicObject merge(DynamicObject other) {
        DynamicObject merged = copy(false);
        merged.values.putAll(other.values);
        return merged;
    }
}
