package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Stand-in for the host platform's save service: writes bills to the in-memory store, new ones getting ids. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DataStore.put(bill);
        }
        return bills;
    }

    public static void update(DynamicObject... bills) {
        save(bills);
    }
}
