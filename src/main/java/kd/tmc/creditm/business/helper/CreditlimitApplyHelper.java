/*
 * Applies credit-adjustment bills to a credit limit and persists the results.
 * getCreditLimitApplyBill looks for another unaudited adjustment bill on the same limit.
 * saveHistoryVersion records the limit as a change-history snapshot tied to the bill.
 * creditmApplyChange copies the bill's header fields onto the limit, rebuilds the org, type and
 * multi-dimension entry tables from the bill, and then sends the total-amount difference to the
 * linked framework. updateLimits saves the changed limits and runs the usage-amount update
 * operation on them.
 */
package kd.tmc.creditm.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditlimitApplyHelper {
    /*
     * 获取是否存在与授信额度有关联 非审核结束的授信调整 单据
     */
    public static DynamicObject getCreditLimitApplyBill(long limitId, long applyId) {
        // Matches every bill on this limit whose status is not audited, so the caller gets the
        // bill number of one pending adjustment, or no row when there is none.
        QFilter filter = new QFilter("creditlimit", "=", limitId)
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        // A set applyId leaves out that bill itself, so a bill being resubmitted does not count as
        // its own pending conflict.
        if (EmptyUtil.isNoEmpty(applyId)) {
            filter.and("id", "!=", applyId);
        }
        return QueryServiceHelper.queryOne("creditm_apply", "billno", new QFilter[]{filter});
    }

    /**
     * The bill's id, number and comment label the snapshot under the tag "SX". The limit object
     * passed in is itself recorded, so it is changed only briefly.
     */
    public static void saveHistoryVersion(DynamicObject applyBill, DynamicObject limit) {
        // 余额信息，附加单据等信息会影响历史版本的值展示
        DynamicObjectCollection srcBills = limit.getDynamicObjectCollection("sourcebillids");
        // Detaching the source-bill collection keeps it out of the recorded snapshot.
        limit.set("sourcebillids", null);
        BillChangeHistoryHelper.addChangeHistory((Long) applyBill.getPkValue(), "creditm_apply",
                applyBill.getString("billno"), applyBill.getString("comment"),
                "SX", limit);

        // Restores the same collection so the caller's limit keeps its source-bill links if it is
        // saved afterwards.
        limit.set("sourcebillids", srcBills);
    }

    public static void creditmApplyChange(DynamicObject applyBill, DynamicObject limit, String applyType) {
        //判断是否为授信变更
        if (!CreditmApplyTypeEnum.isChange(applyType)) {
            return;
        }
        // The old total is read before the bill overwrites it, because the framework write-back
        // below needs the difference. For example, an old total of 500 and a new one of 800 sends
        // +300, and a new one of 400 sends -100.
        BigDecimal totalAmt = limit.getBigDecimal("totalamt");
        limit.set("contractno", applyBill.getString("contractno"));
        limit.set("totalamt", applyBill.getString("totalamt"));
        limit.set("credittype", applyBill.getDynamicObject("credittype"));
        limit.set("startdate", applyBill.getDate("startdate"));
        limit.set("enddate", applyBill.getDate("enddate"));
        limit.set("guartype", applyBill.getString("guartype"));
        limit.set("isgrouplimit", applyBill.getBoolean("isgrouplimit"));
        limit.set("orgsharetype", applyBill.getString("orgsharetype"));
        // Both single-dimension tables are rebuilt, first orgs and then types, and after them the
        // combined org and type table.
        entryOrgChange(applyBill, limit, true);
        entryOrgChange(applyBill, limit, false);
        entryMultChange(applyBill, limit);

        // A limit without a framework has nothing to write back, so the change ends here.
        DynamicObject frameWork = limit.getDynamicObject("framework");
        if (EmptyUtil.isEmpty(frameWork)) {
            return;
        }
        CreditFrameworkHelper.creditWriteBackFrame(frameWork.getLong("id"),
                limit.getDynamicObject("org").getLong("id"),
                limit.getDynamicObject("credittype").getLong("id"),
                applyBill.getBigDecimal("totalamt").subtract(totalAmt));

    }

    /**
     * The limit's rows are cleared first, so after this call the table holds exactly the bill's
     * rows. Only orgs, credit types and the total are copied.
     */
    private static void entryMultChange(DynamicObject applyBill, DynamicObject limit) {
        DynamicObjectCollection limitEntrys = limit.getDynamicObjectCollection("entry_mult");
        DynamicObjectCollection applyEntrys = applyBill.getDynamicObjectCollection("entry_mult");
        limitEntrys.clear();
        for (DynamicObject applyEntry : applyEntrys) {
            DynamicObject entry = limitEntrys.addNew();
            CreditlimitHelper.setMultEntryVal(applyEntry, entry, "m_org");
            CreditlimitHelper.setMultEntryVal(applyEntry, entry, "m_credittype");
            entry.set("m_totalamt", applyEntry.getBigDecimal("m_totalamt"));
        }
    }

    /**
     * The isOrg flag picks the org table with o_ fields or the type table with t_ fields. Rows
     * keep the bill rows' id and pid. The available amount is the total plus the single amount, so
     * a total of 1000 and a single amount of 200 give 1200.
     */
    public static void entryOrgChange(DynamicObject applyBill, DynamicObject limit, boolean isOrg) {
        DynamicObjectCollection limitEntrys = limit.getDynamicObjectCollection(isOrg ? "entry_org" : "entry_type");
        DynamicObjectCollection applyEntrys = applyBill.getDynamicObjectCollection(isOrg ? "entry_org" : "entry_type");
        limitEntrys.clear();
        for (DynamicObject applyEntry : applyEntrys) {
            DynamicObject entry = limitEntrys.addNew();
            CreditlimitHelper.setMultEntryVal(applyEntry, entry, isOrg ? "o_org" : "t_credittype");
            entry.set("id", applyEntry.getLong("id"));
            entry.set("pid", applyEntry.getLong("pid"));
            String field = isOrg ? "o_totalamt" : "t_totalamt";
            entry.set(field, applyEntry.getBigDecimal(field));
            BigDecimal amount = applyEntry.getBigDecimal(field);
            field = isOrg ? "o_singleamt" : "t_singleamt";
            entry.set(field, applyEntry.getBigDecimal(field));
            amount = amount.add(applyEntry.getBigDecimal(field));
            field = isOrg ? "o_avaramt" : "t_avaramt";
            entry.set(field, amount);
            // A framework's unallocated amount goes back too.
            if (isOrg) {
                entry.set("o_notallocationamt", applyEntry.get("o_notallocationamt"));
            }
        }
    }

    /**
     * A null or empty list does nothing. Limits are saved before the operation runs, so the
     * operation, which is given only their ids, works on the stored rows.
     */
    public static void updateLimits(List<DynamicObject> limits) {
        if (EmptyUtil.isEmpty(limits)) {
            return;
        }
        SaveServiceHelper.save(limits.toArray(new DynamicObject[0]));
        Object[] limitIds = limits.stream().map(o -> o.getLong("id")).toArray();
        // 修改授信使用金额
        TmcOperateServiceHelper.execOperate("credituseamtupdate", "cfm_creditlimit", limitIds, OperateOption.create());
    }
}
