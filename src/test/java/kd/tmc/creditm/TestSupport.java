package kd.tmc.creditm;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Test support: a fresh store from JSON, and operations run as the host runs them. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Empties the store and loads the JSON resource (a path on the test class path) or JSON text. */
    public static void load(String resourceOrJson) {
        DataStore.clear();
        DataStore.load(resourceOrJson.trim().startsWith("{") ? new StringReader(resourceOrJson)
                : new InputStreamReader(TestSupport.class.getResourceAsStream(resourceOrJson), StandardCharsets.UTF_8));
    }

    /** Adds the records of a JSON text to the store as it is. */
    public static void add(String json) {
        DataStore.load(new StringReader(json));
    }

    /** Runs an operation on stored bills; variables are "key=value" strings. */
    public static OperationResult run(String entity, String opKey, Object[] ids, String... variables) {
        OperateOption option = OperateOption.create();
        for (String variable : variables) {
            String[] kv = variable.split("=", 2);
            option.setVariableValue(kv[0], kv[1]);
        }
        return OperationServiceHelper.executeOperate(opKey, entity, ids, option);
    }

    public static OperationResult run(String entity, String opKey, long id, String... variables) {
        return run(entity, opKey, new Object[]{id}, variables);
    }

    /** The stored record with that id, or null. */
    public static DynamicObject get(long id) {
        return DataStore.find(id);
    }

    /** All error messages of a result, joined, for assertions on their text. */
    public static String errors(OperationResult result) {
        return result.getErrorMessages().values() + (result.getMessage() == null ? "" : result.getMessage());
    }
}
