package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the host platform's delete service: removes the matching records from the in-memory store. */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", filters);
        for (DynamicObject bill : bills) {
            DataStore.remove((Long) bill.getPkValue());
        }
        return bills.length;
    }
}
