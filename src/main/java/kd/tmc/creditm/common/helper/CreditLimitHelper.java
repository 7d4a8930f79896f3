/*
 * Collects the rules around a credit limit bill and its credit use records. Checks read the bill's
 * status, share rows and amounts, and either return a message string (empty when fine) or throw
 * KDBizException. getCreditLimitAvarAmt turns a bill plus an organization and type into the amount
 * still open, and adds back the caller's own pre-occupied amounts, which getPreAmountByBill keys
 * by getAmtKey. handleCreditLimtByType passes one use record's amount to CreditLimitAmtHelper.
 * checkCreditUseTotal and getCreditTypeAmt rebuild the used and pre-occupied totals from audited
 * use records through queryAuditUses and getUseAndPreAmt.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.enums.GuaranteeWayEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度单公共方法：担保方式、多选基础资料、合并额度单、可用额度计算、占用记录校验
 */
public class CreditLimitHelper {

    /**
     * Resource project name passed with every ResManager message key in this class.
     */
    private static final String PROJECT = "tmc-creditm-common";

    /**
     * Entity name of the credit use records that are queried, loaded and deleted here.
     */
    private static final String USE_ENTITY = "cfm_credituse";

    /**
     * 担保方式含保证、抵押或质押时（即关联担保合同），返回 true
     */
    public static boolean checkGuaType(String guarType) {
        // An empty type string never links a contract.
        if (EmptyUtil.isEmpty(guarType)) {
            return false;
        }
        // Example: "mortgage,other" splits into two codes and matches because mortgage is one of
        // the three, while "other,none" does not.
        return checkGuaType(Arrays.asList(guarType.split(",")), Arrays.asList(GuaranteeWayEnum.ENSURE.getValue(),
                GuaranteeWayEnum.MORTGAGE.getValue(), GuaranteeWayEnum.PLEDGE.getValue()));
    }

    /**
     * 担保合同的担保方式至少有一个在额度单的担保方式中时匹配
     */
    public static boolean checkGuaType(List<String> limitTypes, List<String> contractWays) {
        // Any single shared code is enough, and an empty contract list never matches.
        return contractWays.stream().anyMatch(limitTypes::contains);
    }

    public static int getAmtPrecision(DynamicObject currency) {
        return currency.getInt("amtprecision");
    }

    /**
     * 多选基础资料的 id 集合（可修改）
     */
    public static Set<Long> getCollIds(DynamicObjectCollection rows) {
        // Rows whose base data is null are dropped, and the HashSet result lets callers add to it.
        return rows.stream().map(o -> o.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                .map(o -> o.getLong("id")).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * 所有分录中多选基础资料字段的 id 并集
     */
    public static Set<Long> getMultiPorpIds(DynamicObjectCollection entries, String multiField) {
        // Ids repeated across entries collapse into one.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject entry : entries) {
            ids.addAll(getCollIds(entry.getDynamicObjectCollection(multiField)));
        }
        return ids;
    }

    /**
     * 分录 id -> 金额，供下级分录按 pid 取上级额度
     */
    public static Map<Long, BigDecimal> getParentAmtMap(DynamicObjectCollection entries, String amtField) {
        // If an entry id repeats, the last row's amount is kept.
        Map<Long, BigDecimal> amtMap = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            amtMap.put(entry.getLong("id"), entry.getBigDecimal(amtField));
        }
        return amtMap;
    }

    /**
     * 一行多选基础资料的 id（isId 为 true）或名称，以逗号连接
     */
    public static Object getMultCollectIdOrName(DynamicObjectCollection rows, boolean isId) {
        // Example: two rows named A and B give "A,B". Null base data is skipped, so no empty slots
        // appear.
        return rows.stream().map(o -> o.getDynamicObject("fbasedataid")).filter(Objects::nonNull)
                .map(o -> o.getString(isId ? "id" : "name")).collect(Collectors.joining(","));
    }

    /**
     * 所选授信类别（getMultCollectIdOrName 的逗号连接 id）中第一个已被使用的类别 id，没有时返回 null
     */
    public static Long checkExist(Set<Object> selectIds, Set<Long> useIds) {
        // Each element is split as a comma string, so values built by getMultCollectIdOrName can
        // be checked directly. An empty element splits into one empty piece, which is skipped.
        for (Object ids : selectIds) {
            for (String id : String.valueOf(ids).split(",")) {
                if (!id.isEmpty() && useIds.contains(Long.valueOf(id))) {
                    return Long.valueOf(id);
                }
            }
        }
        return null;
    }

    public static DynamicObject getCreditTypeById(Long typeId) {
        return TmcDataServiceHelper.loadSingle(typeId, "cfm_credittype", "id,name");
    }

    /**
     * 组织为额度单的授信主体或其下级组织
     */
    public static boolean isCheckParentOrg(long limitOrgId, long orgId) {
        // Reuses the multi-organization check with a one-element set and the downward-share code,
        // so the bill's owning organization is treated like a share row that shares downward.
        return CreditlimitHelper.checkMultOrg(Collections.singleton(limitOrgId), orgId,
                OrgShareTypeEnum.DOWNSHARE.getValue());
    }

    /**
     * 在分录的多选基础资料字段中加入给定的基础资料，返回该字段的集合
     */
    public static Object generateMultiPropValue(DynamicObject entry, String field, DynamicObject[] baseDatas) {
        DynamicObjectCollection rows = entry.getDynamicObjectCollection(field);
        for (DynamicObject baseData : baseDatas) {
            // Rows are added without clearing or checking the existing ones, so passing the same
            // base data twice adds it twice.
            rows.addNew().set("fbasedataid_id", baseData.getPkValue());
        }
        return rows;
    }

    /**
     * 额度单已审核使用记录按 field（如 org）汇总：id -> (已用, 预占)
     */
    public static Map<Long, Pair<BigDecimal, BigDecimal>> getCreditTypeAmt(long limitId, Set<Long> ids, String field) {
        // Loads only the credit property, which decides whether returned amounts reduce the
        // totals.
        DynamicObject limit = TmcDataServiceHelper.loadSingle(limitId, "cfm_creditlimit", "creditprop");
        boolean isCircle = CreditPropEnum.isCircle(limit.getString("creditprop"));
        Map<Long, Pair<BigDecimal, BigDecimal>> amtMap = new HashMap<>();
        // Use records are filtered to the given ids on the same field that becomes the map key.
        for (DynamicObject use : queryAuditUses(limitId, field, new QFilter(field, "in", ids))) {
            // merge sums both sides of the pair. Example: two records for org 10 with (100, 0) and
            // (50, 20) give (150, 20).
            amtMap.merge(use.getLong(field), getUseAndPreAmt(use, isCircle),
                    (a, b) -> Pair.of(a.getLeft().add(b.getLeft()), a.getRight().add(b.getRight())));
        }
        return amtMap;
    }

    /**
     * 实际额度单：合并源额度单取合并后的额度单（可多次合并）
     */
    public static DynamicObject getRealCreditLimit(DynamicObject limit) {
        // Follows merge links until it reaches a bill that is not a merge source, or null when a
        // link has no target.
        while (limit != null && limit.getBoolean("ismergesrc")) {
            limit = getMergeTargetCredit(limit);
        }
        return limit;
    }

    /**
     * 该额度单合并后生成的额度单（合并重建单的源单含该额度单），没有时返回 null
     */
    public static DynamicObject getMergeTargetCredit(DynamicObject limit) {
        // Only bills flagged as merge-created and listing this bill as a source count as targets.
        DynamicObject target = QueryServiceHelper.queryOne("cfm_creditlimit", "id", new QFilter[]{
                new QFilter("sourcebillids.fbasedataid", "=", limit.getPkValue()).and("ismergenew", "=", true)});
        // The query returns only the id, and the full bill is then loaded.
        return target == null ? null : TmcDataServiceHelper.loadSingle(target.getLong("id"), "cfm_creditlimit");
    }

    /**
     * fields is passed straight to the query, so it names the columns of the returned rows.
     */
    public static DynamicObjectCollection queryCreditUses(long srcBillId, String srcType, QFilter filter, String fields) {
        // The optional extra filter is AND-ed onto the source filter; null means no extra filter.
        QFilter useFilter = getFilter(srcType, srcBillId);
        if (filter != null) {
            useFilter.and(filter);
        }
        return QueryServiceHelper.query(USE_ENTITY, fields, useFilter.toArray());
    }

    /**
     * 来源单据（及分录）的额度占用记录；来源类型为空时不限
     */
    public static DynamicObject getCreditUseBill(Long srcBillId, String srcType, Long srcEntryId) {
        // Without a source bill id there is nothing to look up.
        if (EmptyUtil.isEmpty(srcBillId)) {
            return null;
        }
        QFilter filter = new QFilter("sourcebillid", "=", srcBillId);
        if (EmptyUtil.isNoEmpty(srcType)) {
            filter.and("sourcetype", "=", srcType);
        }
        if (EmptyUtil.isNoEmpty(srcEntryId)) {
            filter.and("sourcebillentryid", "=", srcEntryId);
        }
        // Loads only the ratio, bill, organization, type and actual occupation fields.
        return TmcDataServiceHelper.loadSingle(USE_ENTITY, "creditratio,creditlimit,org,credittype,realamt",
                filter.toArray());
    }

    /**
     * 额度单非已审核或已关闭时返回提示，否则返回空串
     */
    public static String checkStatus(DynamicObject limit) {
        // Status is checked before the close flag, so a closed bill that is not audited reports
        // the status message.
        if (!BillStatusEnum.AUDIT.getValue().equals(limit.getString("status"))) {
            return ResManager.loadKDString("授信额度单[%s]非已审核状态。", "CreditLimitHelper_0", PROJECT,
                    limit.getString("number"));
        }
        if (limit.getBoolean("isclose")) {
            return ResManager.loadKDString("授信额度单[%s]已关闭。", "CreditLimitHelper_1", PROJECT,
                    limit.getString("number"));
        }
        return "";
    }

    /**
     * 校验额度时必填的参数，返回未赋值的参数名
     */
    public static String checkBean(CreditLimitUseBean useBean) {
        List<String> names = new ArrayList<>();
        // Each missing field adds its name. Example: no org and no amount give "orgId,bizAmt", and
        // a complete bean gives an empty string.
        if (EmptyUtil.isEmpty(useBean.getCreditLimitId())) {
            names.add("creditLimitId");
        }
        if (EmptyUtil.isEmpty(useBean.getOrgId())) {
            names.add("orgId");
        }
        if (EmptyUtil.isEmpty(useBean.getCurrencyId())) {
            names.add("currencyId");
        }
        // bizAmt is only checked for null, so zero passes.
        if (useBean.getBizAmt() == null) {
            names.add("bizAmt");
        }
        return String.join(",", names);
    }

    /**
     * 组织、授信类别可用额度：单头及覆盖该组织、类别的各分录可用额度的最小值，加上加回金额。
     * 有组织分录而无覆盖该组织的行，或有类别分录而无包含该类别的行时为 0；无授信类别时不校验类别。
     * 加回金额的键为 组织id+额度单id+类别id（无类别时为空串）直接拼接。
     */
    public static BigDecimal getCreditLimitAvarAmt(DynamicObject limit, Long typeId, Long orgId,
                                                   Map<String, BigDecimal> addBackMap) {
        String orgShareType = limit.getString("orgsharetype");
        boolean hasType = EmptyUtil.isNoEmpty(typeId);
        // Starts from the head value, which is not floored, and each matching row can only lower
        // it through min.
        BigDecimal avarAmt = limit.getBigDecimal("totalamt").subtract(limit.getBigDecimal("useamt"))
                .subtract(limit.getBigDecimal("preuseamt"));
        DynamicObjectCollection orgRows = limit.getDynamicObjectCollection("entry_org");
        // With no organization rows, every organization counts as covered.
        boolean orgCovered = orgRows.isEmpty();
        for (DynamicObject row : orgRows) {
            if (CreditLimitAmtHelper.isCoverOrg(row, "o_org", orgId, orgShareType)) {
                orgCovered = true;
                avarAmt = avarAmt.min(CreditLimitAmtHelper.getRowAvarAmt(row, "o_"));
            }
        }
        DynamicObjectCollection typeRows = limit.getDynamicObjectCollection("entry_type");
        // Without a type, type rows are ignored entirely and count as covered.
        boolean typeCovered = !hasType || typeRows.isEmpty();
        for (DynamicObject row : typeRows) {
            if (hasType && getCollIds(row.getDynamicObjectCollection("t_credittype")).contains(typeId)) {
                typeCovered = true;
                avarAmt = avarAmt.min(CreditLimitAmtHelper.getRowAvarAmt(row, "t_"));
            }
        }
        // Mixed rows only tighten the amount; unlike organization and type rows, the absence of a
        // matching mixed row does not force zero.
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_mult")) {
            if (hasType && getCollIds(row.getDynamicObjectCollection("m_credittype")).contains(typeId)
                    && CreditLimitAmtHelper.isCoverOrg(row, "m_org", orgId, orgShareType)) {
                avarAmt = avarAmt.min(CreditLimitAmtHelper.getRowAvarAmt(row, "m_"));
            }
        }
        // Example: head 1000 open, covering org row 600 and type row 800 give 600. If type rows
        // exist but none holds the type, the result is 0.
        if (!orgCovered || !typeCovered) {
            return BigDecimal.ZERO;
        }
        // The add-back is applied only after the coverage check, so an uncovered organization or
        // type stays at 0 even when it has pre-occupied amounts.
        BigDecimal addBack = addBackMap == null ? null : addBackMap.get(getAmtKey(orgId, limit.getLong("id"), typeId));
        return addBack == null ? avarAmt : avarAmt.add(addBack);
    }

    /**
     * 额度单不可占用（非已审核或已关闭）时抛出异常；经合并源额度单找到时提示合并关系
     */
    public static void checkCreditLimitStatus(String number, DynamicObject limit, boolean isMergeSrc) {
        String msg = checkStatus(limit);
        if (EmptyUtil.isEmpty(msg)) {
            return;
        }
        // The merge prefix names both the bill the caller asked for and the bill it was merged
        // into.
        if (isMergeSrc) {
            msg = ResManager.loadKDString("授信额度单[%1$s]已合并至授信额度单[%2$s]，", "CreditLimitHelper_2", PROJECT,
                    number, limit.getString("number")) + msg;
        }
        throw new KDBizException(msg);
    }

    /**
     * 本单据已审核的预占额度，按 组织id+额度单id+类别id 汇总，可占用时加回
     */
    public static Map<String, BigDecimal> getPreAmountByCreditType(CreditLimitUseBean useBean) {
        // A null organization means all organizations of the bill are summed.
        return getPreAmountByBill(null, useBean.getPkId(), useBean.getEntityName());
    }

    public static BigDecimal getCanUseCreditLimitAmt(CreditLimitUseBean useBean, DynamicObject limit,
                                                     Map<String, BigDecimal> preAmountMap) {
        // With the map from getPreAmountByCreditType, the bill's own holdings count as available
        // again.
        return getCreditLimitAvarAmt(limit, useBean.getCreditTypeId(), useBean.getOrgId(), preAmountMap);
    }

    public static String getMsg(Boolean isPre) {
        // Null counts as not pre-occupied.
        return Boolean.TRUE.equals(isPre)
                ? ResManager.loadKDString("预占", "CreditLimitHelper_4", PROJECT)
                : ResManager.loadKDString("占用", "CreditLimitHelper_5", PROJECT);
    }

    /**
     * 部分占用：按剩余可用额度降低授信占比（6位小数，舍去），一点也占不了时清空占比
     */
    public static void creditPartUse(CreditLimitUseBean useBean, BigDecimal totalAvaAmt, BigDecimal rate,
                                     DynamicObject bizCurrency) {
        // Example: available 500 at rate 2 with a two-place currency gives 250.00, and against a
        // business amount of 1000 the ratio is 25.000000.
        BigDecimal bizAvaAmt = totalAvaAmt.divide(rate, getAmtPrecision(bizCurrency), RoundingMode.DOWN);
        BigDecimal ratio = bizAvaAmt.multiply(Constants.ONE_HUNDRED).divide(useBean.getBizAmt(), 6, RoundingMode.DOWN);
        // A zero ratio is stored as null rather than 0.
        useBean.setCreditRatio(ratio.compareTo(BigDecimal.ZERO) > 0 ? ratio : null);
    }

    /**
     * 单据的组织须在组织共享分录中，授信类别须在类别共享分录中（无分录时不限），
     * 融资机构类型须与额度单的授信机构类型一致（额度单未填时不限），否则抛出异常
     */
    public static void checkCreditLimitLegal(CreditLimitUseBean useBean, DynamicObject limit) {
        // Every message thrown below starts with this bill-number prefix.
        String prefix = CreditmBusResourceEnum.UseCreditAuditLimitValidator_0.loadKDString(limit.getString("number"));
        DynamicObjectCollection orgRows = limit.getDynamicObjectCollection("entry_org");
        // Share rows are merged into one id set and checked with the bill's share type, so a bill
        // without rows places no organization limit.
        if (!orgRows.isEmpty() && !CreditlimitHelper.checkMultOrg(getMultiPorpIds(orgRows, "o_org"),
                useBean.getOrgId(), limit.getString("orgsharetype"))) {
            // The organization name is loaded only to build the message.
            DynamicObject org = TmcDataServiceHelper.loadSingle(useBean.getOrgId(), "bos_org", "name");
            throw new KDBizException(prefix + CreditmBusResourceEnum.CreditLimitSubmitValidator_8.loadKDString(org.getString("name")));
        }
        Long typeId = useBean.getCreditTypeId();
        DynamicObjectCollection typeRows = limit.getDynamicObjectCollection("entry_type");
        // A bean without a type skips the type check.
        if (EmptyUtil.isNoEmpty(typeId) && !typeRows.isEmpty()
                && !getMultiPorpIds(typeRows, "t_credittype").contains(typeId)) {
            throw new KDBizException(prefix + CreditmBusResourceEnum.CreditLimitSubmitValidator_9.loadKDString(
                    getCreditTypeById(typeId).getString("name")));
        }
        String bankType = limit.getString("banktype");
        // equals is called on the bill's value, so a null finance type on the bean fails whenever
        // the bill has a type.
        if (EmptyUtil.isNoEmpty(bankType) && !bankType.equals(useBean.getCreditFinType())) {
            throw new KDBizException(prefix + ResManager.loadKDString("授信机构类型与单据的融资机构类型不一致。",
                    "CreditLimitHelper_6", PROJECT));
        }
    }

    /**
     * 占用记录上已有同一返还单（返还id、业务单据id）的返还分录时，返回该业务单据id，否则返回 null
     */
    public static Long checkBillHasReturn(Map<Long, ReturnCreditLimitInfo> returnInfoMap, long limitId, Set<Object> useIds) {
        DynamicObjectCollection returnRows = QueryServiceHelper.query(USE_ENTITY,
                "returnentry.e_returnid,returnentry.e_bizbillid", new QFilter[]{
                        new QFilter("id", "in", useIds).and("creditlimit", "=", limitId)});
        for (ReturnCreditLimitInfo info : returnInfoMap.values()) {
            // Each id falls back to the other when it is missing, so an info with only a business
            // id uses it for both.
            Long returnId = EmptyUtil.isNoEmpty(info.getReturnBillId()) ? info.getReturnBillId() : info.getBizBillId();
            Long bizId = EmptyUtil.isNoEmpty(info.getBizBillId()) ? info.getBizBillId() : info.getReturnBillId();
            // Infos with neither id are skipped.
            if (EmptyUtil.isEmpty(returnId)) {
                continue;
            }
            for (DynamicObject row : returnRows) {
                // Both ids must match in the same return row, and the first hit ends the search.
                if (row.getLong("returnentry.e_returnid") == returnId && row.getLong("returnentry.e_bizbillid") == bizId) {
                    return bizId;
                }
            }
        }
        return null;
    }

    /**
     * 额度单已用、预占或可用金额（单头及各分录）小于 0 时返回提示，否则返回空串
     */
    public static String checkCreditLimitAmt(DynamicObject limit) {
        String prefix = CreditmBusResourceEnum.UseCreditAuditLimitValidator_0.loadKDString(limit.getString("number"));
        // Checks run in order: head used and pre-occupied, head available, then organization, type
        // and mixed rows. Only the first failing message is returned.
        if (limit.getBigDecimal("useamt").signum() < 0 || limit.getBigDecimal("preuseamt").signum() < 0) {
            return prefix + ResManager.loadKDString("已用额度、预占额度不能小于0。", "CreditLimitHelper_7", PROJECT);
        }
        if (limit.getBigDecimal("avaramt").signum() < 0) {
            return prefix + CreditmBusResourceEnum.CreditLimitSaveValidator_11.loadKDString();
        }
        String msg = checkRowAvarAmt(limit, "entry_org", "o_avaramt", CreditmBusResourceEnum.CreditLimitSaveValidator_1);
        if (msg.isEmpty()) {
            msg = checkRowAvarAmt(limit, "entry_type", "t_avaramt", CreditmBusResourceEnum.CreditLimitSaveValidator_2);
        }
        if (msg.isEmpty()) {
            msg = checkRowAvarAmt(limit, "entry_mult", "m_avaramt", CreditmBusResourceEnum.CreditLimitSaveValidator_3);
        }
        return msg.isEmpty() ? "" : prefix + msg;
    }

    /**
     * 额度单单头已用、预占额度与已审核使用记录的汇总（算法同 CreditLimitUseAmtUpdateService 重算）
     * 不一致时返回提示（列出额度单编号），否则返回空串
     */
    public static String checkCreditUseTotal(List<Long> limitIds) {
        // Numbers of all mismatched bills are collected before one message is built, so the check
        // does not stop at the first.
        List<String> numbers = new ArrayList<>();
        for (Long limitId : limitIds) {
            DynamicObject limit = TmcDataServiceHelper.loadSingle(limitId, "cfm_creditlimit",
                    "number,creditprop,useamt,preuseamt");
            boolean isCircle = CreditPropEnum.isCircle(limit.getString("creditprop"));
            BigDecimal useTotal = BigDecimal.ZERO;
            BigDecimal preTotal = BigDecimal.ZERO;
            // All audited records of the bill are summed without an extra filter; id is only the
            // leading column requested.
            for (DynamicObject use : queryAuditUses(limitId, "id", null)) {
                Pair<BigDecimal, BigDecimal> amts = getUseAndPreAmt(use, isCircle);
                useTotal = useTotal.add(amts.getLeft());
                preTotal = preTotal.add(amts.getRight());
            }
            // compareTo ignores scale, so 100 and 100.00 count as equal.
            if (useTotal.compareTo(limit.getBigDecimal("useamt")) != 0
                    || preTotal.compareTo(limit.getBigDecimal("preuseamt")) != 0) {
                numbers.add(limit.getString("number"));
            }
        }
        // Example: two mismatched bill numbers are joined with the enumeration comma into one
        // message.
        if (numbers.isEmpty()) {
            return "";
        }
        return ResManager.loadKDString("授信额度单[%s]的已用额度、预占额度与已审核的使用记录汇总不一致。",
                "CreditLimitHelper_8", PROJECT, String.join("、", numbers));
    }

    /**
     * 单据已审核、未释放的预占记录的实际占用，按 组织id+额度单id+类别id 汇总；组织为空时不限组织
     */
    public static Map<String, BigDecimal> getPreAmountByBill(Long orgId, Long pkId, String entity) {
        // Only audited, unreleased records with a positive pre-amount count, and their actual
        // occupation is what gets summed.
        QFilter filter = getFilter(entity, pkId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("isrelease", "=", "0").and("preamount", ">", 0);
        if (orgId != null) {
            filter.and("org", "=", orgId);
        }
        Map<String, BigDecimal> amtMap = new HashMap<>();
        for (DynamicObject use : QueryServiceHelper.query(USE_ENTITY, "org,creditlimit,credittype,realamt", filter.toArray())) {
            // Example: records for org 1, bill 2 and type 3 worth 40 and 60 merge into 100 under
            // one key.
            amtMap.merge(getAmtKey(use.getLong("org"), use.getLong("creditlimit"), use.getLong("credittype")),
                    use.getBigDecimal("realamt"), BigDecimal::add);
        }
        return amtMap;
    }

    /**
     * 额度占用记录按来源单据类型、来源单据id过滤
     */
    public static QFilter getFilter(String entity, Long pkId) {
        // Shared by queryCreditUses, getPreAmountByBill and delOldCreditUse, so all three select
        // records the same way.
        return new QFilter("sourcetype", "=", entity).and("sourcebillid", "=", pkId);
    }

    /**
     * 取消占用后，删除同一来源单据分录的其他暂存占用记录
     */
    public static void delOldCreditUse(List<DynamicObject> creditUses) {
        // The kept records' ids are excluded from every delete, so no delete can remove a record
        // that is being kept.
        Set<Object> useIds = creditUses.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        for (DynamicObject use : creditUses) {
            QFilter filter = getFilter(use.getString("sourcetype"), use.getLong("sourcebillid"))
                    .and("sourcebillentryid", "=", use.getLong("sourcebillentryid"))
                    .and("billstatus", "=", BillStatusEnum.SAVE.getValue())
                    .and("id", "not in", useIds);
            // One delete runs per record, so records sharing a source entry repeat the same
            // delete.
            DeleteServiceHelper.delete(USE_ENTITY, filter.toArray());
        }
    }

    /**
     * 去掉重复的暂存占用记录：同一来源单据分录、组织、授信类别只保留第一条；已审核记录全部保留
     */
    public static List<Pair<DynamicObject, List<DynamicObject>>> checkRepeatCreditUses(
            List<Pair<DynamicObject, List<DynamicObject>>> creditPairs) {
        List<Pair<DynamicObject, List<DynamicObject>>> result = new ArrayList<>(creditPairs.size());
        for (Pair<DynamicObject, List<DynamicObject>> creditPair : creditPairs) {
            // The key set is created per pair, so duplicates are found only within one pair's
            // list.
            Set<String> keys = new HashSet<>();
            // Non-saved records short-circuit the OR, so they neither fill nor are blocked by the
            // key set. Example: two saved records for the same entry, org 5 and type 7 keep only
            // the first.
            List<DynamicObject> uses = creditPair.getRight().stream()
                    .filter(o -> !BillStatusEnum.SAVE.getValue().equals(o.getString("billstatus")) || keys.add(
                            String.join("#", o.getString("sourcetype"), o.getString("sourcebillid"),
                                    o.getString("sourcebillentryid"), String.valueOf(o.getLong("org")),
                                    String.valueOf(o.getLong("credittype")))))
                    .collect(Collectors.toList());
            // Pairs whose list is empty are dropped; filtering alone never empties a list, because
            // the first record of each key is kept.
            if (!uses.isEmpty()) {
                result.add(Pair.of(creditPair.getLeft(), uses));
            }
        }
        return result;
    }

    /**
     * 按占用记录的组织、授信类别，把 amt 计入额度单单头及组织、类别、混合共享分录
     */
    public static void handleCreditLimtByType(DynamicObject limit, DynamicObject creditUse, BigDecimal amt, Boolean isPre) {
        boolean pre = Boolean.TRUE.equals(isPre);
        // The organization is read without a null check, so the record needs one, while a missing
        // type is passed on as 0.
        long orgId = creditUse.getDynamicObject("org").getLong("id");
        DynamicObject creditType = creditUse.getDynamicObject("credittype");
        long typeId = creditType != null ? creditType.getLong("id") : 0L;
        // The head is updated even when no row covers the organization or type.
        CreditLimitAmtHelper.dealHeadAmt(limit, pre, amt);
        CreditLimitAmtHelper.dealOrgEntryAmt(limit, orgId, pre, amt);
        CreditLimitAmtHelper.dealTypeEntryAmt(limit, typeId, pre, amt);
        CreditLimitAmtHelper.dealMultEntryAmt(limit, typeId, orgId, pre, amt);
    }

    /**
     * 一条已审核使用记录计入的 (已用, 预占)，与 CreditLimitUseAmtUpdateService.reCalCreditLimitAmt 相同：
     * 循环授信扣减返还金额；无实占时非循环授信以实际占用计为预占
     */
    private static Pair<BigDecimal, BigDecimal> getUseAndPreAmt(DynamicObject use, boolean isCircle) {
        // Returned amounts count only for revolving bills.
        BigDecimal returnAmt = isCircle ? use.getBigDecimal("returnamt") : BigDecimal.ZERO;
        BigDecimal useAmt = use.getBigDecimal("amount");
        BigDecimal preAmt = use.getBigDecimal("preamount");
        // Example for a revolving bill: amount 100 and returned 30 give used 70 with the stored
        // pre-amount unchanged, while amount 0, pre 50 and returned 20 give pre 30. A
        // non-revolving bill with amount 0 takes realamt as its pre-amount.
        if (useAmt.compareTo(BigDecimal.ZERO) > 0) {
            useAmt = useAmt.subtract(returnAmt);
        } else {
            preAmt = isCircle ? preAmt.subtract(returnAmt) : use.getBigDecimal("realamt");
        }
        return Pair.of(useAmt, preAmt);
    }

    private static DynamicObjectCollection queryAuditUses(long limitId, String field, QFilter filter) {
        // Only audited records of the bill are read, and field leads the column list, so callers
        // choose their key column.
        QFilter useFilter = new QFilter("creditlimit", "=", limitId).and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        if (filter != null) {
            useFilter.and(filter);
        }
        return QueryServiceHelper.query(USE_ENTITY, field + ",amount,preamount,returnamt,realamt", useFilter.toArray());
    }

    private static String checkRowAvarAmt(DynamicObject limit, String entry, String field, CreditmBusResourceEnum msg) {
        DynamicObjectCollection rows = limit.getDynamicObjectCollection(entry);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getBigDecimal(field).signum() < 0) {
                // The row number is 1-based, so the third row reports 3.
                return msg.loadKDString(i + 1);
            }
        }
        return "";
    }

    private static String getAmtKey(Object orgId, Object limitId, Long typeId) {
        // Example: org 100, bill 200 and type 3 give "1002003", and an empty type leaves the key
        // ending after the bill id.
        return orgId + "" + limitId + (EmptyUtil.isEmpty(typeId) ? "" : typeId);
    }
}
