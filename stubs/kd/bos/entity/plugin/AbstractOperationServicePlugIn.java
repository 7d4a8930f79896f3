package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's operation service base: the runner hands it the bills that passed validation. */
public abstract class AbstractOperationServicePlugIn {

    protected Map<String, String> operationVariable = new HashMap<>();

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities);
}
