package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** Stand-in for the treasury base library's BillChangeHistoryHelper: versions of a bill kept as bos_billchangehistory records. */
public class BillChangeHistoryHelper {

    private static final String HISTORY_ENTITY = "bos_billchangehistory";

    /** Stores a full copy of the bill (with its entries) as its newest version. */
    public static void addChangeHistory(Long applyId, String applyEntity, String applyBillNo, String comment,
                                        String changeType, DynamicObject bill) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(HISTORY_ENTITY);
        history.set("billid", bill.getPkValue());
        history.set("entity", bill.getDataEntityType().getName());
        history.set("applyid", applyId);
        history.set("applyentity", applyEntity);
        history.set("billno", applyBillNo);
        history.set("comment", comment);
        history.set("changetype", changeType);
        history.set("createtime", DateUtils.getCurrentTime());
        history.set("snapshot", DataStore.toJson(bill));
        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /** The newest history record of the bill, whichever entity view saved it; null when none. */
    public static DynamicObject getLastChangeHistory(long billId, String entity) {
        DynamicObject last = null;
        DynamicObject[] histories = BusinessDataServiceHelper.load(HISTORY_ENTITY, "id,billid,applyid",
                new QFilter[]{new QFilter("billid", "=", billId)});
        // 记录ID递增，ID最大的为最新版本
        for (DynamicObject history : histories) {
            if (last == null || history.getLong("id") > last.getLong("id")) {
                last = history;
            }
        }
        return last;
    }

    /** The bill as its newest version holds it; that version is deleted. Null when none. */
    public static DynamicObject genDelChangeHistory(long billId, String entity) {
        DynamicObject last = getLastChangeHistory(billId, entity);
        if (last == null) {
            return null;
        }
        DynamicObject bill = DataStore.fromJson(entity, last.getString("snapshot"));
        DeleteServiceHelper.delete(HISTORY_ENTITY, new QFilter[]{new QFilter("id", "=", last.getPkValue())});
        return bill;
    }
}
