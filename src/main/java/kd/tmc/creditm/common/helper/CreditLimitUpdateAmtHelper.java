/*
 * Rewrites the used and pre-occupied amounts on a credit limit from totals the caller supplies.
 * getOrgType reads one limit's audited use records and returns their distinct (org, credit type)
 * pairs. The three entry methods take maps from an org id, a credit type id or an "org#type"
 * string to a (used, pre-occupied) pair. For every row of entry_org, entry_type or entry_mult they
 * add up the pairs that row covers. Rows are written through setRowAmt and the head through
 * dealHeadAmt, and each leaves the available amount to CreditLimitAmtHelper. getReturnAmt stands
 * apart: it reprices a use record's return entries at a new rate.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度单金额全量重算：按已审核使用记录的汇总（已用, 预占）改写单头及各共享分录的金额。
 */
public class CreditLimitUpdateAmtHelper {

    /**
     * 额度单已审核使用记录中不重复的（组织, 授信类别）组合，无授信类别时为 0
     */
    public static List<Pair<Long, Long>> getOrgType(long limitId) {
        DynamicObjectCollection uses = QueryServiceHelper.query("cfm_credituse", "org,credittype",
                new QFilter[]{new QFilter("creditlimit", "=", limitId)
                        .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
        // A LinkedHashSet drops repeated pairs, since Pair compares by value, and keeps query
        // order; for example, uses (2,30), (6,30), (2,30) give [(2,30), (6,30)].
        Set<Pair<Long, Long>> orgTypes = new LinkedHashSet<>();
        for (DynamicObject use : uses) {
            orgTypes.add(Pair.of(use.getLong("org"), use.getLong("credittype")));
        }
        return new ArrayList<>(orgTypes);
    }

    /**
     * 组织共享分录：每行的已用、预占为其覆盖的各组织汇总之和
     */
    public static void dealOrgEntryAmt(DynamicObject limit, Map<Long, Pair<BigDecimal, BigDecimal>> orgMap) {
        // The share type is read once and passed to every coverage check, so whether a row covers
        // an org depends on it and not only on the orgs the row lists.
        String orgShareType = limit.getString("orgsharetype");
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_org")) {
            BigDecimal useAmt = BigDecimal.ZERO;
            BigDecimal preAmt = BigDecimal.ZERO;
            // Every key is tested against every row, so one key's totals count in each row that
            // covers it, and the rows' sums need not add up to the head totals.
            for (Map.Entry<Long, Pair<BigDecimal, BigDecimal>> orgAmt : orgMap.entrySet()) {
                if (CreditLimitAmtHelper.isCoverOrg(row, "o_org", orgAmt.getKey(), orgShareType)) {
                    useAmt = useAmt.add(orgAmt.getValue().getLeft());
                    preAmt = preAmt.add(orgAmt.getValue().getRight());
                }
            }
            // A row that covers no key is still written, with zeros, which replaces whatever
            // amounts it held before.
            setRowAmt(row, "o_", useAmt, preAmt);
        }
    }

    /**
     * 类别共享分录：每行的已用、预占为其所含各授信类别汇总之和
     */
    public static void dealTypeEntryAmt(DynamicObject limit, Map<Long, Pair<BigDecimal, BigDecimal>> typeMap) {
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_type")) {
            Set<Long> typeIds = CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("t_credittype"));
            BigDecimal useAmt = BigDecimal.ZERO;
            BigDecimal preAmt = BigDecimal.ZERO;
            for (Map.Entry<Long, Pair<BigDecimal, BigDecimal>> typeAmt : typeMap.entrySet()) {
                if (typeIds.contains(typeAmt.getKey())) {
                    useAmt = useAmt.add(typeAmt.getValue().getLeft());
                    preAmt = preAmt.add(typeAmt.getValue().getRight());
                }
            }
            setRowAmt(row, "t_", useAmt, preAmt);
        }
    }

    /**
     * 混合共享分录：汇总键为"组织id#类别id"，每行取同时覆盖组织和类别的汇总之和
     */
    public static void dealMultEntryAmt(DynamicObject limit, Map<String, Pair<BigDecimal, BigDecimal>> orgTypeMap) {
        String orgShareType = limit.getString("orgsharetype");
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_mult")) {
            Set<Long> typeIds = CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("m_credittype"));
            BigDecimal useAmt = BigDecimal.ZERO;
            BigDecimal preAmt = BigDecimal.ZERO;
            for (Map.Entry<String, Pair<BigDecimal, BigDecimal>> orgTypeAmt : orgTypeMap.entrySet()) {
                // Keys must be "orgId#typeId" with numeric parts; a key without "#" or with
                // non-numeric text throws and ends the whole recalculation.
                String[] ids = orgTypeAmt.getKey().split("#");
                // Both conditions must hold, so a total for a listed org under a credit type the
                // row lacks adds nothing.
                if (typeIds.contains(Long.parseLong(ids[1]))
                        && CreditLimitAmtHelper.isCoverOrg(row, "m_org", Long.parseLong(ids[0]), orgShareType)) {
                    useAmt = useAmt.add(orgTypeAmt.getValue().getLeft());
                    preAmt = preAmt.add(orgTypeAmt.getValue().getRight());
                }
            }
            setRowAmt(row, "m_", useAmt, preAmt);
        }
    }

    /**
     * 单头：写入已用、预占合计，可用 = 总额度 - 已用 - 预占
     */
    public static void dealHeadAmt(DynamicObject limit, BigDecimal useAmt, BigDecimal preAmt) {
        // Used and pre-occupied are set before setHeadAvarAmt because available derives from them:
        // total 1000, used 150 and pre-occupied 0 give 850.
        limit.set("useamt", useAmt);
        limit.set("preuseamt", preAmt);
        CreditLimitAmtHelper.setHeadAvarAmt(limit);
    }

    /**
     * 按新汇率重算返还分录：每行返还额度 = 应用币种金额 × 汇率（按精度四舍五入），返回其合计
     */
    public static BigDecimal getReturnAmt(DynamicObject use, BigDecimal rate, int precision) {
        BigDecimal returnAmt = BigDecimal.ZERO;
        for (DynamicObject entry : use.getDynamicObjectCollection("returnentry")) {
            // Each row is rounded half-up before it is summed, so the returned total equals the
            // sum of the stored rows; for example, 1.005 at rate 1 and precision 2 gives 1.01.
            BigDecimal amt = entry.getBigDecimal("e_bizamount").multiply(rate).setScale(precision, RoundingMode.HALF_UP);
            // The entry itself is updated, so the passed use object changes as well as the
            // returned total.
            entry.set("e_amount", amt);
            returnAmt = returnAmt.add(amt);
        }
        return returnAmt;
    }

    /**
     * The prefix picks the entry's fields, for example "o_" gives o_useamt and o_preamt; both are
     * set before the available amount is worked out for the same prefix.
     */
    private static void setRowAmt(DynamicObject row, String prefix, BigDecimal useAmt, BigDecimal preAmt) {
        row.set(prefix + "useamt", useAmt);
        row.set(prefix + "preamt", preAmt);
        CreditLimitAmtHelper.setRowAvarAmt(row, prefix);
    }
}
