package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the treasury base library's TmcDataServiceHelper: loading and saving through the host's data services. */
public class TmcDataServiceHelper {

    /**
     * The fields argument is ignored here and whole records come back, whereas the host platform's
     * loader fills in only the listed fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return BusinessDataServiceHelper.loadSingle(pk, entity, fields);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entity, fields, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** A new bill with the same values: no id on the bill or its entry rows. */
    public static DynamicObject clone(DynamicObject obj) {
        return obj.copy(false);
    }
}
