/*
 * Repairs the stored amounts of audited credit-use records and then recomputes each credit limit's
 * used and pre-used amounts from them. process works in two passes. First, getUpdateCreditUse
 * corrects every limit's uses and they are saved together. Then reCalCreditLimitAmt rebuilds each
 * limit's organization, credit type and organization-plus-type entries and header from a fresh
 * query, and the limits are saved together. The order matters because the second pass reads the
 * uses back through QueryServiceHelper rather than from the objects corrected in the first pass.
 */
package kd.tmc.creditm.business.opservice.creditlimit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.helper.CreditLimitUpdateAmtHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 额度更新使用金额
 */
public class CreditLimitUseAmtUpdateService extends AbstractTmcBizOppService {


    @Override
    public List<String> getSelector() {
        // Adds the header fields and the three entry collections with their amount columns, so the
        // recalculation finds them loaded on each limit.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("forexquote");
        selector.add("orgsharetype");
        selector.add("isgrouplimit");
        selector.add("credittype");
        selector.add("useamt");
        selector.add("preuseamt");
        selector.add("avaramt");
        selector.add("creditprop");
        selector.add("totalamt");

        selector.add("entry_org");
        selector.add("entry_org.pid");
        selector.add("o_avaramt");
        selector.add("o_org");
        selector.add("o_totalamt");
        selector.add("o_singleamt");
        selector.add("o_useamt");
        selector.add("o_preamt");

        selector.add("entry_type");
        selector.add("entry_type.pid");
        selector.add("t_credittype");
        selector.add("t_avaramt");
        selector.add("t_totalamt");
        selector.add("t_singleamt");
        selector.add("t_useamt");
        selector.add("t_preamt");

        selector.add("entry_mult");
        selector.add("entry_mult.pid");
        selector.add("m_org");
        selector.add("m_credittype");
        selector.add("m_avaramt");
        selector.add("m_totalamt");
        selector.add("m_useamt");
        selector.add("m_preamt");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> creditLists = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Uses from all limits in the batch are gathered into one list so that a single save
            // writes them.
            List<DynamicObject> updateCreditUse = getUpdateCreditUse(dataEntity.getLong("id"));
            creditLists.addAll(updateCreditUse);
        }
        if (creditLists.size() > 0) {
            SaveServiceHelper.save(creditLists.toArray(new DynamicObject[0]));
            // The list is cleared and reused for the limits of the second pass.
            creditLists.clear();
        }

        for (DynamicObject dataEntity : dataEntities) {
            // reCalCreditLimitAmt returns the limit in every case, so every limit in the batch is
            // saved.
            DynamicObject creditLimit = reCalCreditLimitAmt(dataEntity);
            if (creditLimit != null) {
                creditLists.add(creditLimit);
            }
        }
        if (creditLists.size() > 0) {
            SaveServiceHelper.save(creditLists.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查找额度下已审核的使用记录,修正预占用和实占用金额
     */
    private List<DynamicObject> getUpdateCreditUse(long creditLimitId) {
        List<DynamicObject> creditUses = new ArrayList<>();
        // Loads only the four amount fields of every audited use of the limit, which is enough to
        // edit and save them.
        DynamicObject[] creditUseArr = TmcDataServiceHelper.load("cfm_credituse", "amount,preamount,returnamt,realamt",
                new QFilter[]{new QFilter("creditlimit", "=", creditLimitId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
        for (DynamicObject creditUse : creditUseArr) {
            boolean needUpdate = false;
            BigDecimal amount = creditUse.getBigDecimal("amount");
            BigDecimal preAmount = creditUse.getBigDecimal("preamount");
            BigDecimal returnAmt = creditUse.getBigDecimal("returnamt");
            BigDecimal realAmt = creditUse.getBigDecimal("realamt");
            if (amount.compareTo(BigDecimal.ZERO) > 0 && preAmount.compareTo(BigDecimal.ZERO) > 0) {//同时有占用金额和预占用金额时,预占用金额置为0
                creditUse.set("preamount", BigDecimal.ZERO);
                needUpdate = true;
            }
            // This compares against the pre-correction preamount; whenever preamount was zeroed,
            // needUpdate is already set, so realamt is recomputed in that case anyway.
            BigDecimal realAmount = amount.add(preAmount).subtract(returnAmt);
            if (realAmt.compareTo(realAmount) != 0) {//实占用金额不相等,将实占用更新
                needUpdate = true;
            }
            if(needUpdate) {
                // realamt is recomputed from the fields as they now stand; e.g. amount 300,
                // preamount 200 zeroed and returnamt 50 give 250. Uses that need no change are
                // neither returned nor saved.
                creditUse.set("realamt", creditUse.getBigDecimal("amount").add(creditUse.getBigDecimal("preamount")).subtract(creditUse.getBigDecimal("returnamt")));
                creditUses.add(creditUse);
            }
        }
        return creditUses;
    }

    /**
     * 根据已审核的使用记录重算额度数据
     *
     * @return 需要更新的额度主表数据
     */
    public static DynamicObject reCalCreditLimitAmt(DynamicObject creditLimit) {
        // Only CIRCLE limits deduct the returned amount; for other limits it counts as zero.
        boolean isCircle = CreditPropEnum.CIRCLE.getValue().equals(creditLimit.getString("creditprop"));
        Long creditLimitId = creditLimit.getLong("id");
        List<Pair<Long, Long>> orgTypes = CreditLimitUpdateAmtHelper.getOrgType(creditLimit.getLong("id"));
        Map<Long, Pair<BigDecimal, BigDecimal>> orgMap = new HashMap<>();
        Map<Long, Pair<BigDecimal, BigDecimal>> typeMap = new HashMap<>();
        Map<String, Pair<BigDecimal, BigDecimal>> orgTypeMap = new HashMap<>();
        BigDecimal useAmtTotal = BigDecimal.ZERO;
        BigDecimal preAmtTotal = BigDecimal.ZERO;
        for (Pair<Long, Long> orgType: orgTypes) {
            Long orgId = orgType.getLeft();
            Long typeId = orgType.getRight();
            // 查出该额度在此组织、授信类型下已审核的授信使用记录
            DynamicObjectCollection orgTypeUses = QueryServiceHelper.query("cfm_credituse",
                    "id,currency,bizcurrency,credittype,org,creditrate,bizcreditamount,amount,realamt,preamount,returnamt",
                    new QFilter[]{
                            new QFilter("creditlimit", "=", creditLimitId),
                            new QFilter("org", "=", orgId),
                            new QFilter("credittype", "=", typeId),
                            new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                    });
            if (EmptyUtil.isEmpty(orgTypeUses)) {
                continue;
            }
            for (DynamicObject creditUse : orgTypeUses) {
                BigDecimal returnAmount = isCircle ? creditUse.getBigDecimal("returnamt") : BigDecimal.ZERO;
                BigDecimal useAmt = creditUse.getBigDecimal("amount");
                BigDecimal preAmt = creditUse.getBigDecimal("preamount");
                // With a positive actual amount, the return is taken off it. Otherwise a CIRCLE
                // limit takes the return off preamount, and any other limit uses realamt as the
                // pre-used figure; e.g. a non-CIRCLE use with amount 0 and realamt 200 adds 200 to
                // pre-used.
                if (useAmt != null && useAmt.compareTo(BigDecimal.ZERO) > 0) {
                    useAmt = useAmt.subtract(returnAmount == null ? BigDecimal.ZERO : returnAmount);
                } else {
                    preAmt = isCircle ? preAmt.subtract(returnAmount == null ? BigDecimal.ZERO : returnAmount) : creditUse.getBigDecimal("realamt");
                }
                useAmtTotal = useAmtTotal.add( useAmt == null ? BigDecimal.ZERO : useAmt);
                preAmtTotal = preAmtTotal.add(preAmt == null ? BigDecimal.ZERO : preAmt);
                // Each of the three maps holds a (used, pre-used) pair, keyed by organization, by
                // credit type and by "orgId#typeId"; null amounts count as zero.
                Pair<BigDecimal, BigDecimal> orgAmts = orgMap.getOrDefault(orgId, Pair.of(BigDecimal.ZERO, BigDecimal.ZERO));
                useAmt = useAmt == null ? BigDecimal.ZERO : useAmt;
                preAmt = preAmt == null ? BigDecimal.ZERO : preAmt;
                orgMap.put(orgId, Pair.of(orgAmts.getLeft().add(useAmt),
                        orgAmts.getRight().add(preAmt)));
                Pair<BigDecimal, BigDecimal> typeAmts = typeMap.getOrDefault(typeId, Pair.of(BigDecimal.ZERO, BigDecimal.ZERO));
                typeMap.put(typeId, Pair.of(typeAmts.getLeft().add(useAmt),
                        typeAmts.getRight().add(preAmt)));
                String orgTypeKey = String.valueOf(orgId) + "#" + String.valueOf(typeId);
                Pair<BigDecimal, BigDecimal> orgTypeAmts = orgTypeMap.getOrDefault(orgTypeKey, Pair.of(BigDecimal.ZERO, BigDecimal.ZERO));
                orgTypeMap.put(orgTypeKey, Pair.of(orgTypeAmts.getLeft().add(useAmt),
                        orgTypeAmts.getRight().add(preAmt)));
            }
        }
            // The entries and header are rewritten unconditionally, so a limit with no audited
            // uses gets its sums from empty maps and zero totals.
            CreditLimitUpdateAmtHelper.dealOrgEntryAmt(creditLimit, orgMap);
            CreditLimitUpdateAmtHelper.dealTypeEntryAmt(creditLimit, typeMap);
            CreditLimitUpdateAmtHelper.dealMultEntryAmt(creditLimit, orgTypeMap);
            CreditLimitUpdateAmtHelper.dealHeadAmt(creditLimit, useAmtTotal, preAmtTotal);
            return creditLimit;
    }

}
