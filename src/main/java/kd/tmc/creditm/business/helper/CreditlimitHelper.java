/*
 * Provides checks and derived values for credit limits and their usage records.
 * isExistBillCredituse decides whether a source-bill line still holds an unreturned usage on a
 * limit. checkExistOrgAndType and checkOrgType build validation messages that compare orgs and
 * credit types against a limit's entry tables. Both rely on checkMultOrg, which accepts an org
 * that is listed or, under downward sharing, one under a listed org. getCreditRatioBySuretyAppend
 * recomputes the occupation ratio for surety-append repayments and fills in missing business
 * amounts on the record.
 */
package kd.tmc.creditm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditlimitHelper {

    /**
     * Loads the one usage record that matches the limit, source bill, source entry and status and
     * is not released. The result is false when there is no record or no real amount. For limits
     * whose creditprop is not circle, the result is also false once the return entries add up to
     * the real amount. For example, a real amount of 100 with returns of 60 and 40 gives false,
     * and with only 60 returned gives true.
     */
    public static boolean isExistBillCredituse(long creditLimitId, long sourceBillId, long sourceBillEntryId, String billStatus) {
        //判断使用记录未归还完成
        DynamicObject creditUse = TmcDataServiceHelper.loadSingle("cfm_credituse",
                "creditlimit,realamt,returnentry.e_amount",
                new QFilter[]{new QFilter("sourcebillid", "=", sourceBillId)
                        .and("creditlimit", "=", creditLimitId)
                        .and("sourcebillentryid", "=", sourceBillEntryId)
                        .and("billstatus", "=", billStatus)
                        .and("isrelease", "=", "0")});
        if (EmptyUtil.isEmpty(creditUse)) {
            return false;
        }
        BigDecimal realAmt = creditUse.getBigDecimal("realamt");
        if (EmptyUtil.isEmpty(realAmt)) {
            return false;
        }
        DynamicObject creditLimit = creditUse.getDynamicObject("creditlimit");
        if (creditLimit != null && !CreditPropEnum.isCircle(creditLimit.getString("creditprop"))) {// 单次授信未归还完成
            DynamicObjectCollection entrys = creditUse.getDynamicObjectCollection("returnentry");
            BigDecimal returnAmount = entrys.stream().map(o -> o.getBigDecimal("e_amount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (returnAmount.compareTo(realAmt) >= 0) {          //无需二次占用
                return false;
            }
        }
        return true;
    }

    /**
     * An empty field list loads the whole record instead of the listed fields.
     */
    public static DynamicObject getCreditLimitBill(long limitId, String entity, String fields) {
        DynamicObject limit;
        if (EmptyUtil.isNoEmpty(fields)) {
            limit = TmcDataServiceHelper.loadSingle(limitId, entity, fields);
        } else {
            limit = TmcDataServiceHelper.loadSingle(limitId, entity);
        }
        return limit;
    }

    /*
     * 校验已审核且未释放的使用记录中的组织、授信类型是否仍包含在授信组织、授信类型分录中，
     * 不包含时返回缺失的组织或授信类型提示，否则返回空串
     */
    public static String checkExistOrgAndType(DynamicObject data, Set<Long> limitIds) {
        // Reads the org and credit type of every audited, unreleased usage record on the given
        // limits.
        DataSet limitDs = QueryServiceHelper.queryDataSet("checkMergeEntry", "cfm_credituse",
                "org,credittype", new QFilter[]{new QFilter("creditlimit", "in", limitIds)
                        .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and("isrelease", "=", "0")}, null);
        // With no such usage records there is nothing that could fall outside the entries, so no
        // message is returned.
        if (limitDs.isEmpty()) {
            return "";
        }
        // copy() leaves limitDs usable for the second grouping on the next line.
        DataSet orgDs = limitDs.copy().groupBy(new String[]{"org"}).finish();
        // Usage rows with credit type 0 carry no type and are left out of the type check.
        DataSet creditTypeDs = limitDs.filter("credittype!=0").groupBy(new String[]{"credittype"}).finish();
        DynamicObjectCollection orgEntrys = data.getDynamicObjectCollection("entry_org");
        Set<Long> collOrgIds = CreditLimitHelper.getMultiPorpIds(orgEntrys, "o_org");
        Set<Long> valIds = new HashSet<>();
        // Each distinct org is checked against the limit's org entries under the limit's own share
        // type.
        for (Row orglimit : orgDs) {
            Long orgId = orglimit.getLong("org");
            boolean isCon = checkMultOrg(collOrgIds, orgId, data.getString("orgsharetype"));
            if (!isCon) {
                valIds.add(orglimit.getLong("org"));
            }
        }
        // An org failure returns at once, so credit types are checked only when every org passes.
        if (valIds.size() > 0) {
            Map<Object, DynamicObject> orgMap = TmcDataServiceHelper.loadFromCache("bos_org", "name",
                    new QFilter[]{new QFilter("id", "in", valIds)});
            String orgName = orgMap.values().stream().map(o -> o.getString("name"))
                    .collect(Collectors.joining("、"));
            return CreditmBusResourceEnum.CreditLimitSubmitValidator_29.loadKDString(orgName);
        }

        DynamicObjectCollection typeEntrys = data.getDynamicObjectCollection("entry_type");
        Set<Long> collTypes = CreditLimitHelper.getMultiPorpIds(typeEntrys, "t_credittype");
        // When the limit has no type entries, every credit type is accepted.
        if (EmptyUtil.isNoEmpty(typeEntrys)) {
            valIds.clear();
            for (Row creditTypelimit : creditTypeDs) {
                if (!collTypes.contains(creditTypelimit.getLong("credittype"))) {
                    valIds.add(creditTypelimit.getLong("credittype"));
                }
            }
            if (valIds.size() > 0) {
                // Only non-comprehensive types are named. When all the missing types are
                // comprehensive, the query finds nothing and the check passes with an empty
                // string.
                Map<Object, DynamicObject> creditTypeIds = TmcDataServiceHelper.loadFromCache("cfm_credittype", "id,name", new QFilter[]{
                        new QFilter("id", "in", valIds),
                        new QFilter("iscomprehensive", "=", false)
                });
                if (!EmptyUtil.isEmpty(creditTypeIds) && creditTypeIds.size() != 0) {
                    String typeNames = creditTypeIds.values().stream().filter(o -> valIds.contains(o.getLong("id")))
                            .map(o -> o.getString("name"))
                            .collect(Collectors.joining(","));
                    return CreditmBusResourceEnum.CreditLimitSubmitValidator_30.loadKDString(typeNames);
                } else {
                    return "";
                }
            }
        }
        return "";
    }


    /**
     * Validates one multi-dimension entry and returns its messages joined together, or an empty
     * string. orgTypeIds is shared across calls and grows with each one, which is how two entries
     * with the same org and type combination are caught. Each org must pass checkMultOrg. Each
     * type must be among collTypeIds, unless that set is empty.
     */
    public static String checkOrgType(Set<String> orgTypeIds,
                                      Set<Long> collOrgIds, Set<Long> collTypeIds, DynamicObject entry, String orgShareType) {
        StringBuilder str = new StringBuilder(128);
        DynamicObjectCollection mOrgs = entry.getDynamicObjectCollection("m_org");
        Set<Long> collMorgIds = CreditLimitHelper.getCollIds(mOrgs);
        DynamicObjectCollection mTypes = entry.getDynamicObjectCollection("m_credittype");
        Set<Long> collMtypeIds = CreditLimitHelper.getCollIds(mTypes);

        // Ids are sorted so that the same sets give the same key whatever their row order, and
        // separated so that different sets never give the same key. For example, orgs {12,3} and
        // type {5} give "3,12|5".
        List<Long> orgLists = new ArrayList<>(collMorgIds);
        List<Long> typeLists = new ArrayList<>(collMtypeIds);
        Collections.sort(orgLists);
        Collections.sort(typeLists);

        List<String> orgs = orgLists.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        List<String> types = typeLists.stream().map(o -> String.valueOf(o)).collect(Collectors.toList());
        String key = String.join(",", orgs) + "|" + String.join(",", types);
        // The first entry with a given key records it, and any later entry with the same key gets
        // the duplicate message.
        if (orgTypeIds.contains(key)) {
            str.append(CreditmBusResourceEnum.CreditLimitSubmitValidator_10.loadKDString());
        } else {
            orgTypeIds.add(key);
        }

        for (DynamicObject mOrg : mOrgs) {
            // The base-data id is read as a string and parsed to a long for the membership check.
            String orgId = mOrg.getDynamicObject("fbasedataid").getString("id");
            String orgName = mOrg.getDynamicObject("fbasedataid").getString("name");
            // 1.授信组织必须包含在授信组织分录中
            if (!checkMultOrg(collOrgIds, Long.parseLong(orgId), orgShareType)) {
                str.append(CreditmBusResourceEnum.CreditLimitSubmitValidator_8.loadKDString(orgName));
            }
        }
        for (DynamicObject mType : mTypes) {
            String typeId = mType.getDynamicObject("fbasedataid").getString("id");
            String name = mType.getDynamicObject("fbasedataid").getString("name");

            //如果为具体授信类型必须在信用类型中存在
            if (collTypeIds.size() > 0 && !collTypeIds.contains(Long.parseLong(typeId))) {
                str.append(CreditmBusResourceEnum.CreditLimitSubmitValidator_9.loadKDString(name));
            }
        }
        return str.toString();
    }

    /**
     * A listed org passes at once. Otherwise, and only under downward sharing, the org passes if
     * any listed org is its parent according to OrgUnitServiceHelper.isParentOrg with the view
     * code passed as it stands. The loop stops at the first match.
     */
    public static boolean checkMultOrg(Set<Long> collOrgIds, Long orgId, String orgShareType) {
        if (collOrgIds.contains(orgId)) {
            return true;
        }
        boolean downShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType);
        if (downShare) {
            for (Long collOrgId : collOrgIds) {
                boolean isParentOrg = OrgUnitServiceHelper.isParentOrg("08", collOrgId, orgId);
                if (isParentOrg) {
                    return isParentOrg;
                }
            }
        }
        return false;
    }

    /**
     * Appends one row per source row and copies only the base-data id, so a target that already
     * has rows keeps them.
     */
    public static void setMultEntryVal(DynamicObject applyEntry, DynamicObject entry, String multField) {
        DynamicObjectCollection orgs = entry.getDynamicObjectCollection(multField);
        DynamicObjectCollection applyOrgs = applyEntry.getDynamicObjectCollection(multField);
        for (DynamicObject applyOrg : applyOrgs) {
            DynamicObject row = orgs.addNew();
            row.set("fbasedataid_id", applyOrg.get("fbasedataid_id"));
        }

    }

    /**
     * 获取授信占用比例
     * 特殊处理：保函附加单还款时, 业务金额、还款业务金额未录入时自动生成，并按未还款金额重新计算比例
     *
     * @param useRec      授信使用记录
     * @param isPre       是否预占
     * @param returnBizType 还款业务单据类型
     * @return 授信占用比例
     */
    public static BigDecimal getCreditRatioBySuretyAppend(DynamicObject useRec, boolean isPre, String returnBizType) {
        // Any case other than a non-pre-occupied surety-append repayment returns the stored ratio
        // unchanged.
        BigDecimal creditRatio = useRec.getBigDecimal("creditratio");
        if (!isPre && "fbd_surety_append".equals(returnBizType)) {
            // A missing ratio counts as 100, meaning the whole amount is occupied.
            if (EmptyUtil.isEmpty(creditRatio)) {
                creditRatio = Constants.ONE_HUNDRED;
            }
            BigDecimal bizAmount = useRec.getBigDecimal("bizamount");
            DynamicObject bizCurrency = useRec.getDynamicObject("bizcurrency");
            if (EmptyUtil.isEmpty(bizAmount)) {
                // For example, credit amount 80 at ratio 80 gives business amount 100.
                bizAmount = useRec.getBigDecimal("bizcreditamount").multiply(Constants.ONE_HUNDRED).divide(creditRatio, 12, RoundingMode.HALF_UP);
                // The record keeps the amount rounded to the currency's precision, while the
                // calculation below uses the 12-decimal value.
                useRec.set("bizamount", bizAmount.setScale(CreditLimitHelper.getAmtPrecision(bizCurrency), RoundingMode.HALF_UP));
            }
            DynamicObjectCollection entrys = useRec.getDynamicObjectCollection("returnentry");
            // Return rows that already have a business return amount keep it. Other rows get the
            // amount scaled by the ratio, so a business amount of 40 at ratio 80 gives 50.
            for (DynamicObject entry : entrys) {
                if (EmptyUtil.isNoEmpty(entry.getBigDecimal("e_bizreturnamt"))) {
                    continue;
                }
                entry.set("e_bizreturnamt", entry.getBigDecimal("e_bizamount")
                        .multiply(Constants.ONE_HUNDRED).divide(creditRatio, CreditLimitHelper.getAmtPrecision(bizCurrency), RoundingMode.HALF_UP));
            }
            // 还款记录业务还款金额总和，不含附加单
            BigDecimal returnTotalAmt = entrys.stream()
                    .filter(o -> !"fbd_surety_append".equals(o.getString("e_billtype")))
                    .map(o -> o.getBigDecimal("e_bizreturnamt"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // When everything has been returned, the unreturned amount below would be zero, so the
            // method stops with an error rather than divide by it.
            if (bizAmount.compareTo(returnTotalAmt) == 0) {
                throw new KDBizException(CreditmBusResourceEnum.CreditlimitHelper_0.loadKDString());
            }

            // 比例= 敞口金额 *100/((业务金额-累计还款金额）*汇率)
            BigDecimal realAmt = useRec.getBigDecimal("realamt");  // 敞口
            BigDecimal bizNotReturnAmt = bizAmount.subtract(returnTotalAmt);//未还款业务金额
            BigDecimal rate = useRec.getBigDecimal("creditrate");
            if (EmptyUtil.isEmpty(rate)) {
                rate = BigDecimal.ONE;
            }
            // 除法运算小数点精度为8
            return realAmt.multiply(Constants.ONE_HUNDRED)
                    .divide(bizNotReturnAmt.multiply(rate), 8, RoundingMode.DOWN);
        }
        return creditRatio;
    }
}
