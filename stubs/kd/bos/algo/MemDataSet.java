/*
 * Holds query rows as an in-memory list: filter accepts exactly one "field op value" condition,
 * throws IllegalArgumentException otherwise and tests it through QFilter; groupBy keeps the first
 * row per distinct key; rows iterate as getLong only.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform's data set engine: a list of flat query rows. */
public class MemDataSet implements DataSet {

    private static final Pattern CONDITION = Pattern.compile("\\s*([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<)\\s*'?([^']*)'?\\s*");
    private final List<DynamicObject> rows;

    public MemDataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(new ArrayList<>(rows));
    }

    @Override
    public DataSet filter(String expression) {
        Matcher m = CONDITION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException(expression);
        }
        QFilter filter = new QFilter(m.group(1), m.group(2), m.group(3));
        List<DynamicObject> kept = new ArrayList<>();
        rows.stream().filter(filter::test).forEach(kept::add);
        return new MemDataSet(kept);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            DynamicObject group = new DynamicObject(row.getDataEntityType());
            for (String field : fields) {
                key.add(row.get(field));
                group.set(field, row.get(field));
            }
            groups.putIfAbsent(key, group);
        }
        return () -> new MemDataSet(new ArrayList<>(groups.values()));
    }

    @Override
    public void close() {
        rows.clear();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().<Row>map(row -> row::getLong).iterator();
    }
}
