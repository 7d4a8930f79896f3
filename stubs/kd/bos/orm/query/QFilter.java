package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's query filter, evaluated in memory. and/or change the filter in place.
 * A dotted path goes through references and entry rows (true when any row matches); values are compared
 * as a database holds them: numbers by value, booleans as 1/0, an object by its id, an unset number as 0.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in extra: whether a record passes every filter given (none given: all pass). */
    public static boolean matches(QFilter[] filters, DynamicObject record) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(record));
    }

    public boolean test(DynamicObject record) {
        boolean result = values(record, property).stream().anyMatch(this::matchesValue);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean matchesValue(Object actual) {
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return listed(actual);
            case "not in":
                return !listed(actual);
            default:
                // Any other operator, such as like or is null, throws here, whereas the platform's
                // query filter accepts them.
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private boolean listed(Object actual) {
        Collection<?> list = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
        return list.stream().anyMatch(v -> compare(actual, v) == 0);
    }

    /** The values a dotted path reaches from a record: an entry's name alone stands for its rows' ids. */
    public static List<Object> values(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = obj.get(head);
        List<Object> out = new ArrayList<>();
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                if (dot < 0) {
                    out.add(row.getPkValue());
                } else {
                    out.addAll(values(row, path.substring(dot + 1)));
                }
            }
        } else if (dot < 0) {
            out.add(v);
        } else {
            DynamicObject ref = v instanceof DynamicObject ? (DynamicObject) v : DataStore.find(DynamicObject.toLong(v));
            if (ref == null) {
                out.add(null);
            } else {
                out.addAll(values(ref, path.substring(dot + 1)));
            }
        }
        return out;
    }

    /** Compares two values as the database would hold them. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if ((na != null || a == null) && (nb != null || b == null) && (a != null || b != null)) {
            return (na == null ? BigDecimal.ZERO : na).compareTo(nb == null ? BigDecimal.ZERO : nb);
        }
        return String.valueOf(a == null ? "" : a).compareTo(String.valueOf(b == null ? "" : b));
    }

    private static long time(Object v) {
        Date date = v instanceof Date ? (Date) v : v == null ? null : DataStore.parseDate(v.toString());
        return date == null ? 0 : date.getTime();
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean || "true".equals(v) || "false".equals(v)) {
            return Boolean.parseBoolean(v.toString()) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number || (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?"))) {
            return new BigDecimal(v.toString().trim());
        }
        return null;
    }
}
