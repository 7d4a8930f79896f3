/*
 * Writes allocations back to a group credit framework bill and sums the amounts of source bills.
 * creditWriteBackFrame loads the framework, finds the organization share row through
 * getFrameOrgRow, lowers that row's unallocated amount and saves. getSrcCreditLimitAmount adds up
 * the total amount of every referenced source limit bill.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 集团授信框架额度回写
 */
public class CreditFrameworkHelper {

    /**
     * 回写授信框架：框架中覆盖该组织的组织共享行，未分配额度减去 amt（正数为分配，负数为释放），并保存框架
     */
    public static void creditWriteBackFrame(long frameworkId, long orgId, long typeId, BigDecimal amt) {
        DynamicObject framework = TmcDataServiceHelper.loadSingle(frameworkId, "cfm_creditlimit");
        DynamicObject orgRow = getFrameOrgRow(framework, orgId);
        // No row covers the organization, so nothing is changed or saved.
        if (orgRow == null) {
            return;
        }
        // Example: an unallocated amount of 1000 and amt 300 leave 700, while amt -300 gives 1300.
        orgRow.set("o_notallocationamt", orgRow.getBigDecimal("o_notallocationamt").subtract(amt));
        TmcDataServiceHelper.save(new DynamicObject[]{framework});
    }

    /**
     * 来源额度单（续授信/合并的来源）已有的总授信额度之和
     */
    public static BigDecimal getSrcCreditLimitAmount(DynamicObject limit) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : limit.getDynamicObjectCollection("sourcebillids")) {
            DynamicObject srcLimit = row.getDynamicObject("fbasedataid");
            // Reference rows with no base data are skipped instead of failing.
            if (srcLimit != null) {
                amount = amount.add(srcLimit.getBigDecimal("totalamt"));
            }
        }
        return amount;
    }

    /**
     * 框架中覆盖该组织的组织共享行：优先直接包含该组织的行，其次（向下共享时）包含其上级组织的行；无则返回 null
     */
    static DynamicObject getFrameOrgRow(DynamicObject framework, long orgId) {
        DynamicObject coverRow = null;
        for (DynamicObject row : framework.getDynamicObjectCollection("entry_org")) {
            Set<Long> orgIds = CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("o_org"));
            // A direct match is returned at once, even if an earlier row already qualified as a
            // covering row.
            if (orgIds.contains(orgId)) {
                return row;
            }
            // Only the first row accepted by checkMultOrg is kept as the fallback.
            if (coverRow == null && CreditlimitHelper.checkMultOrg(orgIds, orgId, framework.getString("orgsharetype"))) {
                coverRow = row;
            }
        }
        return coverRow;
    }
}
