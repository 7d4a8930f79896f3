package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service: flat rows holding the selected fields as written, a
 * reference giving its id; selecting an entry's field gives a row for each of its rows.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = new DynamicObjectType(entity);
        // Only one sort field is used here, with an optional asc or desc after it, whereas the
        // host platform's orderBy takes a comma-separated list of fields, each with its own
        // direction.
        String[] order = orderBy == null || orderBy.isBlank() ? null : orderBy.trim().split("\\s+");
        List<String> selected = Arrays.stream((order == null ? fields : fields + "," + order[0]).split(","))
                .map(String::trim).distinct().toList();
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (DynamicObject record : DataStore.records(entity, filters)) {
            String entry = selected.stream().filter(f -> f.contains(".")).map(f -> f.substring(0, f.indexOf('.')))
                    .filter(e -> record.get(e) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = rows.addNew();
                for (String field : selected) {
                    boolean inEntry = entryRow != null && field.startsWith(entry + ".");
                    List<Object> values = inEntry ? QFilter.values(entryRow, field.substring(entry.length() + 1))
                            : QFilter.values(record, field);
                    Object value = values.isEmpty() ? null : values.get(0);
                    row.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        if (order != null) {
            Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(order[0]), b.get(order[0]));
            rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byField.reversed() : byField);
        }
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new MemDataSet(query(entity, fields, filters, orderBy, -1));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.records(entity, filters).isEmpty();
    }
}
