/*
 * Re-rates the audited credit-use records of open credit limits at the current exchange rate and
 * rebuilds the limits' used and pre-used amounts. process hands each limit that is not closed to
 * updateCreditLimit. That method reloads the limit's audited uses for each organization and credit
 * type pair, rewrites those whose stored rate differs, and totals every use into per-organization,
 * per-type, per-pair and header sums. Changed uses are saved inside updateCreditLimit, and the
 * limits it returns are saved together by process. A limit with no changed uses comes back as null
 * and is not saved.
 */
package kd.tmc.creditm.business.opservice.creditlimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.CreditLimitUpdateAmtHelper;
import kd.tmc.creditm.common.helper.RateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 根据汇率更新额度
 */
public class CreditLimitUpdateByRateService extends AbstractTmcBizOppService {


    @Override
    public List<String> getSelector() {
        // Adds the header fields and the organization, credit type and organization-plus-type
        // entry collections with their amount columns, so these are loaded on each limit.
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
            // Closed limits are skipped entirely, so their uses keep their old rates.
            if (dataEntity.getBoolean("isclose")) {
                continue;
            }
            DynamicObject creditLimit = updateCreditLimit(dataEntity);
            if (creditLimit != null) {
                creditLists.add(creditLimit);
            }
        }
        // All changed limits are saved in one call; nothing is saved when every limit was closed
        // or unchanged.
        if (creditLists.size() > 0) {
            SaveServiceHelper.save(creditLists.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按最新汇率重算使用记录并更新额度数据,无变化时返回null
     */
    public static DynamicObject updateCreditLimit(DynamicObject creditLimit) {
        // Only CIRCLE limits deduct returned amounts from usage; for any other property the return
        // counts as zero in the sums.
        boolean isCircle = CreditPropEnum.CIRCLE.getValue().equals(creditLimit.getString("creditprop"));
        Long creditLimitId = creditLimit.getLong("id");
        List<Pair<Long, Long>> orgTypes = CreditLimitUpdateAmtHelper.getOrgType(creditLimit.getLong("id"));
        Map<Long, Pair<BigDecimal, BigDecimal>> orgMap = new HashMap<>();
        Map<Long, Pair<BigDecimal, BigDecimal>> typeMap = new HashMap<>();
        Map<String, Pair<BigDecimal, BigDecimal>> orgTypeMap = new HashMap<>();
        // Caches rates for the duration of one call, so uses that share business currency,
        // currency and organization look up the rate only once.
        Map<String, BigDecimal> rateMap = new HashMap<>();
        BigDecimal useAmtTotal = BigDecimal.ZERO;
        BigDecimal preAmtTotal = BigDecimal.ZERO;
        // Collects only uses whose amounts were re-rated; whether it is empty decides if the limit
        // is updated at all.
        List<DynamicObject> creditUses = new ArrayList<>(orgTypes.size());
        for (Pair<Long, Long> orgType: orgTypes) {
            Long orgId = orgType.getLeft();
            Long typeId = orgType.getRight();
            // 查出该额度在此组织、授信类型下已审核的授信使用记录
            DynamicObject[] orgTypeUses = TmcDataServiceHelper.load("cfm_credituse",
                    "id,currency,bizcurrency,credittype,org,creditrate,bizcreditamount,amount,realamt,preamount,returnamt,returnentry.e_bizamount,returnentry.e_amount",
                    new QFilter[]{
                            new QFilter("creditlimit", "=", creditLimitId),
                            new QFilter("org", "=", orgId),
                            new QFilter("credittype", "=", typeId),
                            new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                    });
            // Pairs with no audited uses add nothing to any sum.
            if (EmptyUtil.isEmpty(orgTypeUses)) {
                continue;
            }
            for (DynamicObject creditUse : orgTypeUses) {
                // For other limits the returned amount counts as zero.
                BigDecimal returnAmount = isCircle ? creditUse.getBigDecimal("returnamt") : BigDecimal.ZERO;
                // Re-rating applies only when both currencies are set and differ; same-currency
                // uses still reach the sums below with their stored amounts.
                if (creditUse.getDynamicObject("currency") != null &&
                        creditUse.getDynamicObject("bizcurrency") != null &&
                        creditUse.getDynamicObject("currency").getLong("id") !=
                                creditUse.getDynamicObject("bizcurrency").getLong("id")) {
                    BigDecimal rate = BigDecimal.ONE;
                    // The key is the three ids concatenated without a separator.
                    String key = creditUse.getDynamicObject("bizcurrency").getString("id") +
                            creditUse.getDynamicObject("currency").getString("id") +
                            creditUse.getDynamicObject("org").getString("id");
                    if (rateMap.containsKey(key)) {
                        rate = rateMap.get(key);
                    } else {
                        // Looks up the rate from business currency to currency using the limit's
                        // forex quote at the current date, and caches the result even when it is
                        // null.
                        rate = RateHelper.getMdTate(creditLimit.getDynamicObject("forexquote"),
                                creditUse.getDynamicObject("bizcurrency"),
                                creditUse.getDynamicObject("currency"),
                                creditUse.getDynamicObject("org").getLong("id"), new Date());
                        rateMap.put(key, rate);
                    }
                    // A null rate, or one equal to the stored rate, leaves the use untouched.
                    if (rate != null && creditUse.getBigDecimal("creditrate").compareTo(rate) != 0) {
                        int amtPrecision = CreditLimitHelper.getAmtPrecision(creditUse.getDynamicObject("currency"));
                        // Example: bizcreditamount 1000 at rate 6.85 with a precision of 2 gives
                        // 6850.00. The new amount replaces the actual amount when that is nonzero,
                        // and otherwise replaces the pre-use amount.
                        BigDecimal amount = creditUse.getBigDecimal("bizcreditamount").multiply(rate)
                                .setScale(amtPrecision, RoundingMode.HALF_UP);
                        if (creditUse.getBigDecimal("amount").compareTo(BigDecimal.ZERO) != 0) {
                            creditUse.set("amount", amount);
                        } else {
                            creditUse.set("preamount", amount);
                        }

                        creditUse.set("creditrate", rate);
                        // The re-rated return is stored, and the sums below deduct it only for
                        // CIRCLE limits. A null return is stored as zero.
                        returnAmount = CreditLimitUpdateAmtHelper.getReturnAmt(creditUse, rate, amtPrecision);
                        creditUse.set("returnamt", returnAmount == null ? BigDecimal.ZERO : returnAmount);
                        // After the return is stored, non-CIRCLE limits reset the local return to
                        // zero so the sums below ignore it.
                        returnAmount = isCircle ? returnAmount : BigDecimal.ZERO;
                        // realamt becomes amount plus preamount, less the stored return for CIRCLE
                        // limits; e.g. 6850 + 0 - 500 gives 6350.
                        BigDecimal useAmount = creditUse.getBigDecimal("amount").add(creditUse.getBigDecimal("preamount"));
                        if (isCircle) {
                            useAmount = useAmount.subtract(creditUse.getBigDecimal("returnamt"));

                        }
                        creditUse.set("realamt", useAmount);
                        creditUses.add(creditUse);
                    }

                }
                // Every use is counted, re-rated or not. The return is deducted from the actual
                // amount when that is positive, and otherwise from the pre-use amount. E.g. a
                // CIRCLE use with amount 400 and return 100 adds 300 to used and its unchanged
                // preamount to pre-used.
                BigDecimal useAmt = creditUse.getBigDecimal("amount");
                BigDecimal preAmt = creditUse.getBigDecimal("preamount");
                if (useAmt != null && useAmt.compareTo(BigDecimal.ZERO) > 0) {
                    useAmt = useAmt.subtract(returnAmount == null ? BigDecimal.ZERO : returnAmount);
                } else {
                    preAmt = preAmt.subtract( returnAmount == null ? BigDecimal.ZERO : returnAmount);
                }
                useAmtTotal = useAmtTotal.add( useAmt == null ? BigDecimal.ZERO : useAmt);
                preAmtTotal = preAmtTotal.add(preAmt == null ? BigDecimal.ZERO : preAmt);
                // Each map holds a (used, pre-used) pair, keyed by organization, by credit type
                // and by "orgId#typeId"; the same figures feed all three maps and the header
                // totals.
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
        // The entries and header are rewritten and the changed uses saved only if at least one use
        // was re-rated; otherwise null tells process not to save this limit.
        if (creditUses.size() > 0) {
            CreditLimitUpdateAmtHelper.dealOrgEntryAmt(creditLimit, orgMap);
            CreditLimitUpdateAmtHelper.dealTypeEntryAmt(creditLimit, typeMap);
            CreditLimitUpdateAmtHelper.dealMultEntryAmt(creditLimit, orgTypeMap);
            CreditLimitUpdateAmtHelper.dealHeadAmt(creditLimit, useAmtTotal, preAmtTotal);
            SaveServiceHelper.save(creditUses.toArray(new DynamicObject[0]));
            return creditLimit;
        }
        return null;
    }

}
