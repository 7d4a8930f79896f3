/*
 * Keeps properties in an insertion-ordered map and converts on read: a missing number reads as 0
 * and a missing or blank decimal as BigDecimal.ZERO. A missing entry collection is created and
 * stored on first access. get falls back between a name and its "_id" form. getDynamicObject swaps
 * a stored id for the record DataStore finds and writes that record back onto this object.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's data object: a bag of properties. A reference holds the referenced
 * record or just its id; getDynamicObject resolves an id to the stored record. Typed getters convert.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The property names that hold a value. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** A multi-select row's value is written as "fbasedataid_id" and read as "fbasedataid", or the other way round. */
    public Object get(String name) {
        if (!values.containsKey(name) && values.containsKey(name + "_id")) {
            return values.get(name + "_id");
        }
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (!values.containsKey(name) && ref != null && values.get(ref) != null) {
            return toLong(values.get(ref));
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? null : toLong(id);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v == null || v.toString().isBlank()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof String ? DataStore.parseDate((String) v) : (Date) v;
    }

    /** Resolves a stored id to the stored record, kept on this object once resolved. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        long id = toLong(v);
        DynamicObject ref = id == 0 ? null : DataStore.find(id);
        if (ref != null) {
            set(name, ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** Stand-in extra: a deep copy, entries included; without ids when keepIds is false. */
    public DynamicObject copy(boolean keepIds) {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                ((DynamicObjectCollection) v).forEach(row -> rows.add(row.copy(keepIds)));
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            if (keepIds || !"id".equals(k)) {
                copy.values.put(k, v);
            }
        });
        return copy;
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || v.toString().isBlank() ? 0 : new BigDecimal(v.toString().trim()).longValue();
    }

    @Override
    public String toString() {
        return DataStore.toJson(this);
    }
}
