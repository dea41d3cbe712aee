// 宿主平台（kd.bos）的替身：过滤条件，在内存中逐个对象求值，多个条件为"且"
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** 条件全部成立；同一分录上的条件须由同一行满足（宿主按分录行关联） */
    public static boolean test(QFilter[] filters, DynamicObject obj) {
        List<QFilter> all = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collect(all);
                }
            }
        }
        return holds(all, obj);
    }

    private void collect(List<QFilter> all) {
        all.add(this);
        for (QFilter nest : nests) {
            nest.collect(all);
        }
    }

    private static boolean holds(List<QFilter> filters, DynamicObject obj) {
        Map<String, List<QFilter>> entries = new LinkedHashMap<>();
        for (QFilter filter : filters) {
            String[] parts = filter.property.split("\\.", 2);
            if (parts.length > 1 && obj.get(parts[0]) instanceof DynamicObjectCollection) {
                entries.computeIfAbsent(parts[0], name -> new ArrayList<>()).add(new QFilter(parts[1], filter.cp, filter.value));
            } else if (!filter.matchAny(obj)) {
                return false;
            }
        }
        for (Map.Entry<String, List<QFilter>> entry : entries.entrySet()) {
            boolean matched = false;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getKey())) {
                matched = matched || holds(entry.getValue(), row);
            }
            if (!matched) {
                return false;
            }
        }
        return true;
    }

    /** 本条件成立：路径上任一取值满足比较 */
    private boolean matchAny(DynamicObject obj) {
        List<Object> actuals = isNumber(property) ? Arrays.asList((Object) property) : obj.values(property);
        boolean matched = false;
        for (Object actual : actuals) {
            matched = matched || match(actual);
        }
        return matched;
    }

    private boolean match(Object actual) {
        switch (cp.trim().toLowerCase()) {
        case "=":
            return same(actual, value);
        case "!=":
        case "<>":
            return !same(actual, value);
        case "in":
            Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            for (Object option : options) {
                if (same(actual, option)) {
                    return true;
                }
            }
            return false;
        default:
            Integer result = isBlank(actual) || isBlank(value) ? null : compare(actual, value);
            if (result == null) {
                return false;
            }
            switch (cp.trim()) {
            case ">":
                return result > 0;
            case "<":
                return result < 0;
            case ">=":
                return result >= 0;
            case "<=":
                return result <= 0;
            // Other operators, such as like or not in, throw here (or give false when either side
            // is blank), though the platform's QFilter accepts them.
            default:
                throw new IllegalArgumentException("QFilter: " + cp);
            }
        }
    }

    /** 未设的值等于宿主的空值，也等于数值0（宿主给空引用和空数值存0） */
    private static boolean same(Object a, Object b) {
        if (isBlank(a) || isBlank(b)) {
            return isBlank(a) && isBlank(b) || a == null && isZero(b) || b == null && isZero(a);
        }
        Integer result = compare(a, b);
        return result != null && result == 0;
    }

    /** 宿主的空值：null、"" 和 " " */
    private static boolean isBlank(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }

    private static boolean isZero(Object value) {
        return value instanceof Number && new BigDecimal(value.toString()).signum() == 0;
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || value instanceof String && ((String) value).trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** 数值与数字串按数值比较，日期按时间，其余按文本；null 排在最前 */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }
}
