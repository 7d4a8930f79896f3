/*
 * Applies a signed amount to a limit bill held in memory. The head and each matching organization,
 * type and mixed share row have their used or pre-occupied amount raised by amt, and their
 * available amount is then recomputed. Rows are matched by their multi-select ids, with
 * organizations going through isCoverOrg and the bill's share type. None of the deal methods save.
 * batchUpdateHeadAmt is the only method here that persists: it reloads each limit bill and use
 * record, compares it with the expected old values, and only then updates.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 授信额度单金额增量更新：占用或预占（正数）、返还（负数）时，
 * 更新单头及覆盖该组织、授信类别的组织、类别、混合共享分录的金额。
 */
public class CreditLimitAmtHelper {

    /**
     * 组织共享分录：覆盖该组织的每一行，已用（预占时为预占）金额加上 amt，并重算可用额度
     */
    public static void dealOrgEntryAmt(DynamicObject limit, long orgId, boolean isPre, BigDecimal amt) {
        String orgShareType = limit.getString("orgsharetype");
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_org")) {
            // Every covering row is updated, not just the first, so overlapping rows all move by
            // amt.
            if (isCoverOrg(row, "o_org", orgId, orgShareType)) {
                addAmt(row, isPre ? "o_preamt" : "o_useamt", amt);
                setRowAvarAmt(row, "o_");
            }
        }
    }

    /**
     * 类别共享分录：授信类别包含该类别的每一行（类别为 0 时无行匹配）
     */
    public static void dealTypeEntryAmt(DynamicObject limit, long typeId, boolean isPre, BigDecimal amt) {
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_type")) {
            if (CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("t_credittype")).contains(typeId)) {
                addAmt(row, isPre ? "t_preamt" : "t_useamt", amt);
                setRowAvarAmt(row, "t_");
            }
        }
    }

    /**
     * 混合共享分录：同时覆盖该组织和该授信类别的每一行。注意参数顺序为类别在前、组织在后
     */
    public static void dealMultEntryAmt(DynamicObject limit, long typeId, long orgId, boolean isPre, BigDecimal amt) {
        String orgShareType = limit.getString("orgsharetype");
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_mult")) {
            // Both conditions must hold, so a row for the type but a different organization is
            // left alone.
            if (CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("m_credittype")).contains(typeId)
                    && isCoverOrg(row, "m_org", orgId, orgShareType)) {
                addAmt(row, isPre ? "m_preamt" : "m_useamt", amt);
                setRowAvarAmt(row, "m_");
            }
        }
    }

    /**
     * 单头：已用（预占时为预占）金额加上 amt，可用 = 总额度 - 已用 - 预占
     */
    public static void dealHeadAmt(DynamicObject limit, boolean isPre, BigDecimal amt) {
        addAmt(limit, isPre ? "preuseamt" : "useamt", amt);
        // Unlike the rows, the head's available amount is not floored at zero. Example: total
        // 1000, used 800 and pre-occupied 300 give -100.
        setHeadAvarAmt(limit);
    }

    /**
     * 乐观更新：额度单行 {新可用额度, id, 原可用额度}，仅当库中可用额度仍为原值时写入；
     * 占用单行 {新返还金额, id, 原返还金额, 原实际占用}，仅当库中返还金额、实际占用仍为原值时写入。
     * 库中已被并发修改时抛出异常。
     */
    public static void batchUpdateHeadAmt(List<Object[]> limitRows, List<Object[]> useRows) {
        for (Object[] row : limitRows) {
            // row[1] is the bill id and row[2] is the available amount read before the change. A
            // missing bill fails the same way as a changed one.
            DynamicObject limit = TmcDataServiceHelper.loadSingle(row[1], "cfm_creditlimit");
            if (limit == null || limit.getBigDecimal("avaramt").compareTo((BigDecimal) row[2]) != 0) {
                throw new KDBizException(ResManager.loadKDString("授信额度单数据已被其他操作修改，请重试。",
                        "CreditLimitAmtHelper_0", "tmc-creditm-common", new Object[0]));
            }
            // Only the available amount is set on the reloaded bill; its used and pre-occupied
            // values stay as stored.
            limit.set("avaramt", row[0]);
            SaveServiceHelper.update(limit);
        }
        // Null use rows mean that only limit bills are checked and updated.
        if (useRows == null) {
            return;
        }
        for (Object[] row : useRows) {
            DynamicObject use = TmcDataServiceHelper.loadSingle(row[1], "cfm_credituse");
            // The return amount must still equal row[2] and the actual occupation must still equal
            // row[3].
            if (use == null || use.getBigDecimal("returnamt").compareTo((BigDecimal) row[2]) != 0
                    || use.getBigDecimal("realamt").compareTo((BigDecimal) row[3]) != 0) {
                throw new KDBizException(ResManager.loadKDString("授信使用记录已被其他操作修改，请重试。",
                        "CreditLimitAmtHelper_1", "tmc-creditm-common", new Object[0]));
            }
            use.set("returnamt", row[0]);
            SaveServiceHelper.update(use);
        }
    }

    /**
     * 分录的组织（o_org/m_org）包含该组织，或向下共享时包含其上级组织
     */
    static boolean isCoverOrg(DynamicObject row, String orgField, long orgId, String orgShareType) {
        Set<Long> orgIds = CreditLimitHelper.getCollIds(row.getDynamicObjectCollection(orgField));
        return CreditlimitHelper.checkMultOrg(orgIds, orgId, orgShareType);
    }

    /**
     * 分录可用额度，最小为 0：组织、类别行 = 分配 + 限定 - 已用 - 预占；混合行 = 分配 - 已用 - 预占
     */
    static void setRowAvarAmt(DynamicObject row, String prefix) {
        row.set(prefix + "avaramt", getRowAvarAmt(row, prefix));
    }

    /**
     * Mixed rows leave out the singleamt term. Example: an o_ row with total 500, single 100, used
     * 350 and pre-occupied 300 gives 600 - 650 = -50, which is returned as 0.
     */
    static BigDecimal getRowAvarAmt(DynamicObject row, String prefix) {
        BigDecimal amt = row.getBigDecimal(prefix + "totalamt");
        if (!"m_".equals(prefix)) {
            amt = amt.add(row.getBigDecimal(prefix + "singleamt"));
        }
        return amt.subtract(row.getBigDecimal(prefix + "useamt")).subtract(row.getBigDecimal(prefix + "preamt"))
                .max(BigDecimal.ZERO);
    }

    static void setHeadAvarAmt(DynamicObject limit) {
        limit.set("avaramt", limit.getBigDecimal("totalamt")
                .subtract(limit.getBigDecimal("useamt")).subtract(limit.getBigDecimal("preuseamt")));
    }

    private static void addAmt(DynamicObject obj, String field, BigDecimal amt) {
        // The amount is added rather than overwritten, so a negative amt returns occupation.
        obj.set(field, obj.getBigDecimal(field).add(amt));
    }
}
