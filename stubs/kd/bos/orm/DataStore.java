package kd.bos.orm;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: an in-memory store of records per entity. Ids are Long and
 * unique across the whole store; a stored record holds a reference as the referenced record's id.
 * Records are handed out as copies, so nothing changes the store but a save or a delete.
 */
public final class DataStore {

    private static Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static Map<Long, String> owners = new HashMap<>();
    private static long lastId = 100000;

    static {
        loadPresets();
    }

    private DataStore() {
    }

    /** Empties the store down to the module's preset records. */
    public static synchronized void clear() {
        tables = new HashMap<>();
        owners = new HashMap<>();
        loadPresets();
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** A copy of the stored record with that id, whatever its entity; null when none. */
    public static synchronized DynamicObject find(long id) {
        String entity = owners.get(id);
        return entity == null ? null : tables.get(entity).get(id).copy(true);
    }

    /**
     * Copies of the stored records of an entity (or of the entity a view reads) that pass the filters,
     * typed as the entity asked for.
     */
    public static synchronized List<DynamicObject> records(String entity, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> copies = new ArrayList<>();
        tables.getOrDefault(storeOf(entity), Map.of()).values().stream().filter(r -> QFilter.matches(filters, r))
                .forEach(r -> copies.add(retype(r, type)));
        return copies;
    }

    /** Stores a record: it and its entry rows get new ids where they have none; references become ids. */
    public static synchronized void put(DynamicObject bill) {
        String entity = storeOf(bill.getDataEntityType().getName());
        assignIds(bill);
        long id = (Long) bill.getPkValue();
        if (owners.containsKey(id) && !owners.get(id).equals(entity)) {
            tables.get(owners.get(id)).remove(id);
        }
        tables.computeIfAbsent(entity, k -> new LinkedHashMap<>())
                .put(id, flatten(bill, new DynamicObject(EntityMetadataCache.getDataEntityType(entity))));
        owners.put(id, entity);
        lastId = Math.max(lastId, id);
    }

    public static synchronized void remove(long id) {
        String entity = owners.remove(id);
        if (entity != null) {
            tables.get(entity).remove(id);
        }
    }

    /** The store as it is now, for a transaction to go back to. */
    static synchronized Object[] snapshot() {
        return new Object[]{copy(tables), new HashMap<>(owners)};
    }

    @SuppressWarnings("unchecked")
    static synchronized void restore(Object[] snapshot) {
        tables = copy((Map<String, Map<Long, DynamicObject>>) snapshot[0]);
        owners = new HashMap<>((Map<Long, String>) snapshot[1]);
    }

    private static Map<String, Map<Long, DynamicObject>> copy(Map<String, Map<Long, DynamicObject>> source) {
        Map<String, Map<Long, DynamicObject>> copy = new HashMap<>();
        source.forEach((entity, rows) -> {
            Map<Long, DynamicObject> table = new LinkedHashMap<>();
            rows.forEach((id, r) -> table.put(id, r.copy(true)));
            copy.put(entity, table);
        });
        return copy;
    }

    private static String storeOf(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getStoreName();
    }

    private static DynamicObject retype(DynamicObject stored, DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        copy.getValues().putAll(stored.copy(true).getValues());
        return copy;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getPkValue() == null || (Long) obj.getPkValue() == 0L) {
            obj.set("id", newId());
        }
        obj.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(DataStore::assignIds));
    }

    private static DynamicObject flatten(DynamicObject obj, DynamicObject target) {
        obj.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType());
                src.forEach(row -> rows.add(flatten(row, new DynamicObject(row.getDataEntityType()))));
                v = rows;
            }
            target.set(k, v);
        });
        return target;
    }

    // ---- JSON: the data file, the printed records and the snapshots of change history ----

    /** Loads a data file {"entity": [records...]} into the store; nested arrays become entry rows. */
    public static synchronized void load(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        root.entrySet().forEach(e -> e.getValue().getAsJsonArray()
                .forEach(r -> put(fromJson(new DynamicObject(EntityMetadataCache.getDataEntityType(e.getKey())), r.getAsJsonObject()))));
    }

    /**
     * Loads the module's preset records (creditm-presets.json), before any data file: each gets a new id from the
     * store, and a field that holds the file's id of another preset record is pointed at that record's new id.
     */
    private static void loadPresets() {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(DataStore.class.getResourceAsStream("/creditm-presets.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Map<Object, Object> ids = new HashMap<>();
        List<DynamicObject> presets = new ArrayList<>();
        root.entrySet().forEach(e -> e.getValue().getAsJsonArray().forEach(r -> {
            presets.add(fromJson(new DynamicObject(EntityMetadataCache.getDataEntityType(e.getKey())), r.getAsJsonObject()));
            ids.put(presets.get(presets.size() - 1).getPkValue(), newId());
        }));
        presets.forEach(r -> {
            r.getValues().replaceAll((k, v) -> ids.getOrDefault(v, v));
            put(r);
        });
    }

    public static DynamicObject fromJson(String entity, String json) {
        return fromJson(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), JsonParser.parseString(json).getAsJsonObject());
    }

    public static String toJson(DynamicObject obj) {
        return toJsonObject(obj).toString();
    }

    /** Every stored record as JSON, by entity. */
    public static synchronized String dump() {
        JsonObject root = new JsonObject();
        new TreeMap<>(tables).forEach((entity, rows) -> {
            JsonArray array = new JsonArray();
            rows.values().forEach(r -> array.add(toJsonObject(r)));
            root.add(entity, array);
        });
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root);
    }

    private static DynamicObject fromJson(DynamicObject obj, JsonObject json) {
        json.entrySet().forEach(e -> {
            JsonElement v = e.getValue();
            if (v.isJsonArray()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                v.getAsJsonArray().forEach(r -> fromJson(rows.addNew(), r.getAsJsonObject()));
            } else if (v.isJsonPrimitive()) {
                obj.set(e.getKey(), fromPrimitive(v.getAsJsonPrimitive()));
            } else if (v.isJsonNull()) {
                obj.set(e.getKey(), null);
            }
        });
        return obj;
    }

    private static Object fromPrimitive(JsonPrimitive p) {
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String text = p.getAsString();
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        String text = p.getAsString();
        Date date = text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?") ? parseDate(text) : null;
        return date != null ? date : text;
    }

    private static JsonObject toJsonObject(DynamicObject obj) {
        JsonObject json = new JsonObject();
        obj.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                JsonArray rows = new JsonArray();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(toJsonObject(r)));
                json.add(k, rows);
            } else if (v instanceof DynamicObject) {
                json.addProperty(k, (Number) ((DynamicObject) v).getPkValue());
            } else if (v instanceof Number) {
                json.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                json.addProperty(k, (Boolean) v);
            } else if (v instanceof Date) {
                json.addProperty(k, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v));
            } else {
                json.addProperty(k, v == null ? null : v.toString());
            }
        });
        return json;
    }

    /** Parses yyyy-MM-dd or yyyy-MM-dd HH:mm:ss; null when the text is neither. */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
