/*
 * Books and releases amounts on credit limit bills (cfm_creditlimit) through occupation records
 * (cfm_credituse), and keeps the allowed-dimension entries of credit types. autoUseCreditLimit and
 * useCreditLimit check the amount and write records in SAVE status; confirming turns them AUDIT
 * and adds their amounts to the limit's org, type, combined and head totals, while cancelling
 * reverses that. Return, cancel-return and amount edits act on AUDIT records and go through
 * handleCreditLimit. That method resolves each record's limit through the merge chain, groups
 * records by real limit, takes batch locks and hands the groups to a callback. Most callbacks save
 * inside a transaction, then queue a background total check that runs the credituseamtupdate
 * operation when the totals disagree.
 */
package kd.tmc.creditm.business.service.creditlimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.helper.CreditLimitAmtHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.RateHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度相关Service
 * <p>
 * 包含逻辑：
 *      1、授信额度占用、返还相关业务服务
 *      2、授信类别相关操作
 */
public class CreditLimitService {

    private static final Log logger = LogFactory.getLog(CreditLimitService.class);

    /**
     * 获取可用授信额度
     */
    public BigDecimal getCreditLimitAvaAmt(CreditLimitUseBean useBean) {
        // The limit must cover the whole requested period, or zero is returned. Example: a limit
        // running from day 10 to day 20 gives zero for a request ending on day 25 or starting on
        // day 5. Null start or end dates skip their check.
        Date endDate = useBean.getEndDate();
        Date startDate = useBean.getStartDate();
        // 获取实际授信额度单
        DynamicObject creditLimit = getRealCreditLimitById(useBean.getCreditLimitId());
        // Any non-empty message from the status check means the limit is not usable, and zero is
        // returned instead of an exception.
        String msg = CreditLimitHelper.checkStatus(creditLimit);
        if (EmptyUtil.isNoEmpty(msg)) {
            return BigDecimal.ZERO;
        }
        if (EmptyUtil.isNoEmpty(endDate) && creditLimit.getDate("enddate").compareTo(endDate) < 0) {
            return BigDecimal.ZERO;
        }
        if (EmptyUtil.isNoEmpty(startDate) && creditLimit.getDate("startdate").compareTo(startDate) > 0) {
            return BigDecimal.ZERO;
        }
        // A null extra-amount map means nothing is added back to the available amount here, unlike
        // checkCreditLimitAmt, which adds back the source bill's occupation.
        return CreditLimitHelper.getCreditLimitAvarAmt(creditLimit, useBean.getCreditTypeId(), useBean.getOrgId(), null);
    }

    /**
     * 根据单据带入参数, 校验该单据可用金额是否满足授信额度单
     */
    public CreditLimitF7ResBean checkCreditLimitAmt(CreditLimitUseBean useBean) {
        // 校验参数是否完整
        String msg = CreditLimitHelper.checkBean(useBean);
        // checkBean returns the names of the missing fields, and they are shown in the message.
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(ResManager.loadKDString("参数异常，请赋值[%s]", "CreditLimitService_23", "tmc-creditm-business", new Object[]{msg}));
        }
        // The ratio is taken from the first of these that is set: the bean, this bill's existing
        // occupation record, the source bill's occupation record, and finally 100.
        Long billId = useBean.getPkId();
        // 授信额度单
        DynamicObject creditLimit = getRealCreditLimitById(useBean.getCreditLimitId());
        BigDecimal creditRatio = useBean.getCreditRatio();
        // 1.取本单据已有占用单的授信占比
        if (EmptyUtil.isEmpty(creditRatio) && EmptyUtil.isNoEmpty(billId)) {
            // The bill id is passed again as the entry id because useCreditLimit stores the bill
            // id as sourcebillentryid when the bean has no entry id.
            DynamicObject creditUseBill = CreditLimitHelper.getCreditUseBill(billId, useBean.getSourceType(), billId);
            if (EmptyUtil.isNoEmpty(creditUseBill)) {
                creditRatio = creditUseBill.getBigDecimal("creditratio");
            }
        }
        // Key format is org id, then the record's limit id, then the credit type id (empty string
        // when there is no type), joined with no separator. Example: org "100", limit 200 and no
        // type give key "100200". The value is the source record's realamt.
        Map<String, BigDecimal> amtMap = new HashMap<>();
        // 2.取源单占用单的授信占比
        DynamicObject creditUseSourceBill = CreditLimitHelper.getCreditUseBill(useBean.getSourceBillId(), null, useBean.getSourceBillEntryId());
        if (EmptyUtil.isNoEmpty(creditUseSourceBill)) {
            if (EmptyUtil.isEmpty(creditRatio)) {
                creditRatio = creditUseSourceBill.getBigDecimal("creditratio");
            }
            // 需加上源单已占用额度
            DynamicObject creditBill = creditUseSourceBill.getDynamicObject("creditlimit");
            // The id comes from the limit stored on the record, which may be a merged source limit
            // rather than the real limit loaded above.
            long creditLimitUseId = creditBill.getLong("id");
            DynamicObject org = creditUseSourceBill.getDynamicObject("org");
            DynamicObject creditType = creditUseSourceBill.getDynamicObject("credittype");
            String typeIds = creditType != null ? creditType.getString("id") : "";
            amtMap.put(org.getString("id") +
                            creditLimitUseId + typeIds,
                    creditUseSourceBill.getBigDecimal("realamt"));
        }
        // No ratio anywhere counts the whole amount, as in autoUseCreditLimit.
        creditRatio = EmptyUtil.isEmpty(creditRatio) ? Constants.ONE_HUNDRED : creditRatio;
        // 应用币种与授信额度币种的汇率
        DynamicObject currency = RateHelper.getCurrency(useBean.getCurrencyId());
        // The limit's currency is the target of the conversion and supplies the amount precision
        // used in the message.
        DynamicObject creditCurr = creditLimit.getDynamicObject("currency");
        // 折汇汇率
        BigDecimal rate = RateHelper.getMdTate(creditLimit.getDynamicObject("forexquote"),
                currency, creditCurr, creditLimit.getDynamicObject("org").getLong("id"),
                new Date());
        // A missing rate stops the check with both currency numbers in the message, rather than
        // returning an unsuccessful bean.
        if (rate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("业务币种[%1$s]折授信币种[%2$s]的汇率为空，请先维护汇率",
                    "CreditLimitService_19", "tmc-creditm-business", new Object[]{}),
                    currency.getString("number"),
                    creditCurr.getString("number")));
        }
        // 该额度单所有可用的授信额度(已折算到授信额度单币种)
        //   available credit amount
        BigDecimal creditLimitAvarAmt = CreditLimitHelper.getCreditLimitAvarAmt(creditLimit, useBean.getCreditTypeId(), useBean.getOrgId(), amtMap);
        // 业务金额占用授信额度 = 应用单据金额 * 占用比例(该占用比例为折算到授信额度单的币种，所以后面加了 * rate;
        // 业务币种=授信币种，rate=1)
        BigDecimal bizUseAmt = useBean.getBizAmt().multiply(creditRatio.divide(Constants.ONE_HUNDRED)).multiply(rate);

        CreditLimitF7ResBean res = new CreditLimitF7ResBean();
        res.setCreditLimitId(creditLimit.getLong("id"));
        res.setTransScale(rate);
        // 应用币种下的真实占用额度
        BigDecimal realAmt = useBean.getBizAmt().multiply(creditRatio.divide(Constants.ONE_HUNDRED));
        res.setRealBizAmt(realAmt);
        // Only an amount strictly above the available amount fails; an equal amount passes.
        boolean isAmtOver = bizUseAmt.compareTo(creditLimitAvarAmt) > 0;
        res.setSuccess(!isAmtOver);
        // Used only to round the amounts shown in the failure message, half up.
        int amtPrecision = creditCurr.getInt("amtprecision");
        res.setMsg(
                isAmtOver
                        ? String.format(ResManager.loadKDString("授信占比[%1$s]，汇率为[%2$s]，实际占用额度[%3$s]，授信额度单[%4$s]可用额度不足，剩余额度为[%5$s]。",
                        "CreditLimitHelper_3", "tmc-creditm-common", new Object[]{}),
                        creditRatio +
                                "%", rate, currency.getString("sign") +
                                realAmt.setScale(amtPrecision, RoundingMode.HALF_UP), creditLimit.getString("number"), creditCurr.getString("sign") +
                                creditLimitAvarAmt.setScale(amtPrecision, RoundingMode.HALF_UP))
                        : "");
        // A shortfall is reported through success false and the message, and never thrown, so the
        // caller decides what to do.
        return res;
    }

    /**
     * 自动占用授信额度
     */
    public CreditLimitF7ResBean autoUseCreditLimit(CreditLimitUseBean useBean) {
        // The result starts as a success, so the early return for a missing business amount
        // reports success without writing any record.
        CreditLimitF7ResBean returnDataBean = new CreditLimitF7ResBean();
        returnDataBean.setSuccess(Boolean.TRUE);
        returnDataBean.setMsg(ResManager.loadKDString("操作成功", "CreditLimitService_3", "tmc-creditm-business", new Object[0]));
        if (EmptyUtil.isEmpty(useBean.getBizAmt())) {
            logger.info("bizamt is null, bizid:{}", useBean.getPkId());
            return returnDataBean;
        }
        // 获取授信额度单
        String creditLimitNo = useBean.getCreditLimitNo();
        // Only id and the merge flag are loaded first; the full bill is loaded in the branch
        // below, either by following the merge chain or directly.
        QFilter creditLimitNoFilter = new QFilter("number", "=", creditLimitNo);
        DynamicObject creditLimit = TmcDataServiceHelper.loadSingle("cfm_creditlimit",
                String.join(",", "id", "ismergesrc"),
                new QFilter[]{creditLimitNoFilter});
        if (creditLimit != null) {
            // 合并源额度单取合并后的实际额度单
            if (creditLimit.getBoolean("ismergesrc")) {
                creditLimit = getRealCreditLimitById(creditLimit.getPkValue());
                CreditLimitHelper.checkCreditLimitStatus(creditLimitNo, creditLimit, true);
            } else {
                creditLimit = TmcDataServiceHelper.loadSingle(creditLimit.getPkValue(), "cfm_creditlimit");
                CreditLimitHelper.checkCreditLimitStatus(creditLimitNo, creditLimit, false);
            }
            // 预占标识空值处理
            useBean.setPreOccupy(useBean.getPreOccupy() != null ? useBean.getPreOccupy() : false);
            Map<String, BigDecimal> preAmountMap = CreditLimitHelper.getPreAmountByCreditType(useBean);
            // The available amount is computed with the pre-occupied amounts from
            // getPreAmountByCreditType; zero or negative stops the call at once.
            BigDecimal totalAvaAmt = CreditLimitHelper.getCanUseCreditLimitAmt(useBean, creditLimit, preAmountMap);
            if (totalAvaAmt.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(ResManager.loadKDString("授信额度为0。", "CreditLimitService_1", "tmc-creditm-business", new Object[0]));
            }
            // 应用币种与授信额度币种的汇率
            DynamicObject currency = RateHelper.getCurrency(useBean.getCurrencyId());
            DynamicObject creditCurr = creditLimit.getDynamicObject("currency");
            // 折汇汇率
            BigDecimal rate = RateHelper.getMdTate(creditLimit.getDynamicObject("forexquote"),
                    currency, creditCurr, creditLimit.getDynamicObject("org").getLong("id"),
                    new Date());
            if (rate == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("业务币种[%1$s]折授信币种[%2$s]的汇率为空，请先维护汇率",
                        "CreditLimitService_19", "tmc-creditm-business", new Object[]{}),
                        currency.getString("number"),
                        creditCurr.getString("number")));
            }
            // used credit amount
            BigDecimal realAmt = useBean.getBizAmt();
            BigDecimal creditRatio = useBean.getCreditRatio();
            // 没有授信占比，则按照金额的比例
            if (EmptyUtil.isEmpty(creditRatio)) {
                // Example: business amount 300 and maximum amount 1000 give 300 × 100 / 1000 =
                // 30.000000 (six places, rounded down). With no maximum amount the ratio is 100.
                // The derived ratio is written back to the bean so that useCreditLimit stores it.
                creditRatio = EmptyUtil.isEmpty(useBean.getMaxAmt())
                        ? Constants.ONE_HUNDRED
                        : useBean.getBizAmt()
                                 .multiply(Constants.ONE_HUNDRED)
                                 .divide(useBean.getMaxAmt(), 6 ,RoundingMode.DOWN);
                useBean.setCreditRatio(creditRatio);
            } else {
                // Example: ratio 40 and business amount 1000 give a real amount of 400.
                realAmt = useBean.getBizAmt().multiply(creditRatio.divide(Constants.ONE_HUNDRED));
            }
            // Converted into the limit currency. Example: 400 at rate 0.5 gives 200.
            BigDecimal bizAmtTrans = realAmt.multiply(rate);
            // Used to round the available amount shown in the shortfall message, half down.
            int amtPrecision = creditCurr.getInt("amtprecision");
            // Only a shortfall needs handling. Without part mode it fails. In part mode
            // creditPartUse gets the available amount, the rate and the currency, and the bean's
            // ratio is read again afterwards.
            if (totalAvaAmt.compareTo(bizAmtTrans) < 0) {
                if (!useBean.isPart()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("授信额度单[%1$s]可用额度[%2$s]不足, %3$s失败。",
                            "CreditLimitService_2", "tmc-creditm-business", new Object[0]),
                            creditLimit.getString("number"),
                            creditCurr.getString("sign") + totalAvaAmt.setScale(amtPrecision, RoundingMode.HALF_DOWN),
                            CreditLimitHelper.getMsg(useBean.getPreOccupy())));
                } else {
                    // After this call an empty ratio on the bean means nothing can be occupied,
                    // and the call fails.
                    CreditLimitHelper.creditPartUse(useBean, totalAvaAmt, rate, currency);
                    if (EmptyUtil.isEmpty(useBean.getCreditRatio())) {
                        throw new KDBizException(
                                ResManager.loadKDString("授信占比比例为0, %s失败。", "CreditLimitService_24", "tmc-creditm-business",
                                        new Object[]{CreditLimitHelper.getMsg(useBean.getPreOccupy())}));
                    }
                    // The amounts follow the lowered ratio.
                    realAmt = useBean.getBizAmt().multiply(useBean.getCreditRatio().divide(Constants.ONE_HUNDRED));
                    bizAmtTrans = realAmt.multiply(rate);
                }
            }
            // 组装占用明细
            List<Map<String, Object>> useDetailList = new ArrayList<>();
            Map<String, Object> useMap = new HashMap<>();
            useMap.put("et_credittype", useBean.getCreditTypeId());
            // Truncated, not rounded, to the limit currency precision, so the stored amount never
            // exceeds the computed one. Example: 123.456 with precision 2 becomes 123.45.
            useMap.put("et_useamt", bizAmtTrans.setScale(CreditLimitHelper.getAmtPrecision(creditLimit.getDynamicObject("currency")),
                    RoundingMode.DOWN));
            useMap.put("amount", realAmt);
            useMap.put("creditratio", useBean.getCreditRatio());
            useMap.put("exchangerate", rate);
            useMap.put("bizamount", useBean.getMaxAmt());
            useDetailList.add(useMap);
            // Writes a SAVE-status record only; the limit's totals change later, when
            // confirmCreditLimit turns the record into AUDIT.
            this.useCreditLimit(useBean, creditLimit, useDetailList);
            // The primary key is cast to Long, which assumes the limit's key is a Long.
            returnDataBean.setCreditLimitId((Long) creditLimit.getPkValue());
            returnDataBean.setTransScale(rate);
            // Reports the ratio share that was occupied, in the business currency.
            returnDataBean.setRealBizAmt(realAmt);
            return returnDataBean;
        } else {
            // No limit bill has the given number.
            throw new KDBizException(
                    ResManager.loadKDString("授信额度单不存在", "CreditLimitService_0", "tmc-creditm-business", new Object[0]));
        }
    }

    /**
     * Replaces this bill's non-audited occupation records with one new SAVE record per detail map.
     * Amounts come from the maps, and the ratio and business amount fall back to the bean when a
     * map lacks them.
     */
    public void useCreditLimit(CreditLimitUseBean useBean, DynamicObject creditLimit, List<Map<String, Object>> useDetailList) {
        // An empty financing type defaults to FINORG before the permission check, which receives
        // the bean.
        if (EmptyUtil.isEmpty(useBean.getCreditFinType())) {
            useBean.setCreditFinType(CreditFinTypeEnum.FINORG.getValue());
        }
        // 校验单据是否有权限占额度
        CreditLimitHelper.checkCreditLimitLegal(useBean, creditLimit);
        // One new record per detail map; nothing is saved until the delete below has run.
        List<DynamicObject> useObjList = new ArrayList<>(useDetailList.size());
        Long sourceBillEntryId = useBean.getSourceBillEntryId();
        // A header-level occupation uses the bill id as its entry id. checkCreditLimitAmt,
        // getReturnAmtMap and deleteCreditLimitUse rely on this when they match records by entry
        // id.
        sourceBillEntryId = EmptyUtil.isEmpty(sourceBillEntryId) ? useBean.getPkId() : sourceBillEntryId;
        // 占用预占授信字段空值处理
        useBean.setPreOccupy(useBean.getPreOccupy() != null ? useBean.getPreOccupy() : false);
        for (Map<String, Object> useDetail : useDetailList) {
            Object creditTypeId = useDetail.get("et_credittype");
            String ctrlType = (String) useDetail.get("et_ctrltype");
            BigDecimal amt = (BigDecimal) useDetail.get("et_useamt");
            DynamicObject useObj = TmcDataServiceHelper.newDynamicObject("cfm_credituse");
            // Metadata is looked up for each detail only to store the source bill's display name
            // in the current locale.
            String entityName = useBean.getEntityName();
            MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(entityName);
            useObj.set("billstatus", BillStatusEnum.SAVE.getValue());
            useObj.set("currency", creditLimit.getDynamicObject("currency"));
            useObj.set("org", useBean.getOrgId());
            useObj.set("creditlimit", creditLimit.getPkValue());
            useObj.set("sourcetype", entityName);
            useObj.set("sourcename", sourceEntityType.getDisplayName().getLocaleValue());
            useObj.set("sourcebillid", useBean.getPkId());
            useObj.set("sourcebillentryid", sourceBillEntryId);
            useObj.set("creditvariety", useBean.getCreditVariety());
            useObj.set("startdate", useBean.getStartDate());
            useObj.set("enddate", useBean.getEndDate());
            // Pre-occupation puts the amount into preamount and zero into amount; a normal
            // occupation does the reverse. realamt always holds the full amount. Example: 500
            // pre-occupied gives amount 0, preamount 500 and realamt 500.
            useObj.set("amount", useBean.getPreOccupy() ? BigDecimal.ZERO : amt);
            useObj.set("realamt", amt);
            useObj.set("preamount", useBean.getPreOccupy() ? amt : BigDecimal.ZERO);
            useObj.set("returnamt", BigDecimal.ZERO);
            useObj.set("ctrltype", ctrlType);
            useObj.set("bizcurrency", useBean.getCurrencyId());
            // A map value wins over the bean value; an empty one falls back to the bean's maximum
            // amount, and likewise for the ratio.
            Object bizAmount = useDetail.get("bizamount");
            if (EmptyUtil.isEmpty(bizAmount)) {
                bizAmount = useBean.getMaxAmt();
            }
            Object ratio = useDetail.get("creditratio");
            if (EmptyUtil.isEmpty(ratio)) {
                ratio = useBean.getCreditRatio();
            }
            useObj.set("bizamount", bizAmount);
            useObj.set("creditratio", ratio);
            useObj.set("bizcreditamount", useDetail.get("amount"));
            useObj.set("creditrate", useDetail.get("exchangerate"));
            useObj.set("createtime", new Date());
            useObj.set("creator", RequestContext.get().getCurrUserId());
            // Snapshots of the limit's total and available amounts at the time of writing; they
            // are not kept in step later.
            useObj.set("totalamt", creditLimit.getBigDecimal("totalamt"));
            useObj.set("avaramt", creditLimit.getBigDecimal("avaramt"));
            useObj.set("credittype", creditTypeId);
            useObjList.add(useObj);
        }
        // Audited records for the same source type, bill and entry are kept; only drafts are
        // replaced, so repeated calls do not pile up SAVE records.
        QFilter filter = new QFilter("sourcetype", "=", useBean.getEntityName())
                .and(new QFilter("sourcebillid", "=", useBean.getPkId()))
                .and(new QFilter("sourcebillentryid", "=", sourceBillEntryId))
                .and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        DeleteServiceHelper.delete("cfm_credituse", new QFilter[]{filter});

        // The save runs after the delete; a record written in this call does not match the delete
        // because it is not saved yet.
        TmcDataServiceHelper.save(useObjList.toArray(new DynamicObject[0]));
    }

    /**
     * 确认占用
     */
    public CreditLimitInfo confirmCreditLimit(CreditLimitInfo param) {
        // Confirms this bill's occupation, returning first any pre-occupation held by a preceding
        // bill identified by preId and preEntityName.
        logger.info("creditlimit授信占用开始：业务单据ID:{}", param.getId());
        // 先返还预占授信额度
        if (EmptyUtil.isNoEmpty(param.getPreId())) {
            ReturnCreditLimitInfo info = new ReturnCreditLimitInfo();
            info.setId(param.getPreId());
            info.setEntityName(param.getPreEntityName());
            info.setReturnBillId(param.getId());
            info.setPreOccupy(true);
            info.setPreEntityName(param.getEntityName());
            info.setReturnTime(param.getCreatetime());
            // This bill's draft record gives the business currency and amount to return. The
            // lookup matches only source bill id and status, not source type.
            DynamicObject creditUse = getCurrentCreditLimitUse(param.getId(), BillStatusEnum.SAVE.getValue());
            if (EmptyUtil.isNoEmpty(creditUse)) {
                DynamicObject bizCurrency = creditUse.getDynamicObject("bizcurrency");
                info.setBizCurreny(bizCurrency != null ? bizCurrency.getLong("id") : null);
                DynamicObject creditPreUse = getCurrentCreditLimitUse(param.getPreId(), BillStatusEnum.AUDIT.getValue());
                if (creditPreUse != null) {
                    // Undoes the ratio to get the full business amount. Example: bizcreditamount
                    // 400 and ratio 40 give 400 × 100 / 40 = 1000, at 12 places, half up.
                    BigDecimal returnAmt = creditUse.getBigDecimal("bizcreditamount")
                            .multiply(Constants.ONE_HUNDRED)
                            .divide(creditUse.getBigDecimal("creditratio"),
                                    12, RoundingMode.HALF_UP);
                    DynamicObject preBizCurrency = creditPreUse.getDynamicObject("bizcurrency");
                    DynamicObject org = creditPreUse.getDynamicObject("org");
                    // When the two bills use different business currencies, the amount is
                    // converted into the preceding bill's currency. The rate date is the bill's
                    // createtime, or the current date; a missing rate counts as 1. Example: 1000
                    // at rate 0.9 gives 900.00 at the currency's precision.
                    if (creditPreUse != null && bizCurrency != null
                            && preBizCurrency != null && org != null
                            && bizCurrency.getLong("id") !=
                            preBizCurrency.getLong("id")) {
                        BigDecimal rate = RateHelper.getMdTate(null,
                                bizCurrency, preBizCurrency, org.getLong("id"),
                                EmptyUtil.isNoEmpty(param.getCreatetime()) ? param.getCreatetime() : DateUtils.getCurrentDate());
                        returnAmt = returnAmt.multiply(EmptyUtil.isEmpty(rate) ? BigDecimal.ONE : rate)
                                .setScale(preBizCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
                    }
                    info.setReturnAmt(returnAmt);
                }
            } else {
                // With no draft record there is no amount to derive, so isLast makes getReturnAmt
                // return whatever remains on each record (see getLastReturnAmount).
                info.setLast(true);
            }
            logger.info("creditlimit授信占用,先返还预占授信：业务单据ID:{}", info.getId());
            // Acts on the preceding bill's AUDIT records, under locks on their limits.
            returnCreditLimit(info);
        }
        // isCancel false: the bill's SAVE records become AUDIT and their amounts are added to the
        // limit.
        confirmCreditLimit(param.getEntityName(),
                param.getId(),
                param.getBillno(),
                param.isPreOccupy(), false, param.getCreatetime());
        logger.info("creditlimit授信占用结束,业务单据ID:{}", param.getId());
        return param;
    }

    /**
     * 取消占用
     */
    public CreditLimitInfo cancelCreditLimit(CreditLimitInfo param) {
        logger.info("creditlimit授信取消占用开始,业务单据ID:{}", param.getId());
        // Runs in the reverse order of confirmCreditLimit: this bill's records go back to SAVE
        // first, then the return made against the preceding bill is undone.
        confirmCreditLimit(param.getEntityName(), param.getId(), param.getBillno(), param.isPreOccupy(), true, null);
        if (EmptyUtil.isNoEmpty(param.getPreId())) {
            ReturnCreditLimitInfo info = new ReturnCreditLimitInfo();
            info.setId(param.getPreId());
            info.setEntityName(param.getPreEntityName());
            info.setReturnBillId(param.getId());
            // The biz bill id is set as well as the return bill id, because
            // cancelReturnAmtByCreditUse matches return entries on both.
            info.setBizBillId(param.getId());
            info.setPreOccupy(true);
            // The cancel above has just put this bill's records back in SAVE status, so the SAVE
            // lookup finds them.
            DynamicObject creditUse = getCurrentCreditLimitUse(param.getId(), BillStatusEnum.SAVE.getValue());
            if (EmptyUtil.isNoEmpty(creditUse)) {
                info.setReturnAmt(creditUse.getBigDecimal("bizcreditamount")
                        .multiply(Constants.ONE_HUNDRED)
                        .divide(creditUse.getBigDecimal("creditratio"),
                                12, RoundingMode.HALF_UP));
            }
            // The message from the cancel-return result is copied onto the caller's object.
            ReturnCreditLimitInfo returnCreditLimitInfo = cancelReturnCreditLimit(info);
            param.setMessage(returnCreditLimitInfo.getMessage());
        }
        logger.info("creditlimit授信取消占用结束,业务单据ID:{}", param.getId());
        return param;
    }

    public ReturnCreditLimitInfo batchReturnCreditLimit(List<ReturnCreditLimitInfo> paramList) {
        logger.info("creditlimit授信批量返还开始");
        // Keyed by the source bill id that records are matched by; a repeated id keeps the last
        // info.
        Map<Long, ReturnCreditLimitInfo> returnInfoMap = new HashMap<>(paramList.size());
        for (ReturnCreditLimitInfo info : paramList) {
            returnInfoMap.put(info.getId(), info);
        }
        // The sets are filtered on separately, so a record matches when its source type is any
        // listed name and its bill id is any listed id, not only the listed pairs.
        Set<String> entityNames = paramList.stream().map(o -> o.getEntityName()).collect(Collectors.toSet());
        Set<Long> pkIds = paramList.stream().map(o -> o.getId()).collect(Collectors.toSet());
        QFilter[] filters = getBatchCreditUseFilter(entityNames, pkIds, BillStatusEnum.AUDIT.getValue());
        // 进行返还
        handleCreditLimit(filters, (creditPairs) -> returnAmtByCreditUse(creditPairs, returnInfoMap));
        logger.info("creditlimit授信批量返还结束");
        // Returns null; the callers get no result object from the batch.
        return null;
    }

    /**
     * 返还授信额度
     */
    public ReturnCreditLimitInfo returnCreditLimit(ReturnCreditLimitInfo param) {
        logger.info("creditlimit授信返还开始,业务单据ID:{}", param.getId());
        // Only AUDIT records can be returned; when none match, handleCreditLimit throws.
        QFilter[] filters = getCreditUseFilter(param.getEntityName(), param.getId(), BillStatusEnum.AUDIT.getValue());
        Map<Long, ReturnCreditLimitInfo> returnInfoMap = new HashMap<>();
        returnInfoMap.put(param.getId(), param);
        // The single-entry map lets the shared return logic find this info by source bill id.
        handleCreditLimit(filters, (creditPairs) -> returnAmtByCreditUse(creditPairs, returnInfoMap));
        logger.info("creditlimit授信返还结束,业务单据ID:{}", param.getId());
        return param;
    }

    /**
     * 批量取消返还
     */
    public ReturnCreditLimitInfo batchCancelReturnCreditLimit(List<ReturnCreditLimitInfo> paramList) {
        logger.info("creditlimit授信批量取消返还开始");
        Map<Long, ReturnCreditLimitInfo> returnInfoMap = new HashMap<>(paramList.size());
        for (ReturnCreditLimitInfo info : paramList) {
            // Keyed by the bill id that the records are looked up by.
            returnInfoMap.put(info.getId(), info);
        }
        // As in the batch return, the type and id sets are matched independently.
        Set<String> entityNames = paramList.stream().map(o -> o.getEntityName()).collect(Collectors.toSet());
        Set<Long> pkIds = paramList.stream().map(o -> o.getId()).collect(Collectors.toSet());
        QFilter[] filters = getBatchCreditUseFilter(entityNames, pkIds, BillStatusEnum.AUDIT.getValue());
        // 进行取消返还
        handleCreditLimit(filters, (creditPairs) -> cancelReturnAmtByCreditUse(creditPairs, returnInfoMap));
        logger.info("creditlimit授信批量取消返还结束");
        // Returns null, like the batch return.
        return null;
    }

    /**
     * 取消返还
     */
    public ReturnCreditLimitInfo cancelReturnCreditLimit(ReturnCreditLimitInfo param) {
        logger.info("creditlimit授信取消返还开始,业务单据ID:{}", param.getId());
        // Cancelling a return also acts only on AUDIT records.
        QFilter[] filters = getCreditUseFilter(param.getEntityName(), param.getId(), BillStatusEnum.AUDIT.getValue());
        Map<Long, ReturnCreditLimitInfo> returnInfoMap = new HashMap<>();
        returnInfoMap.put(param.getId(), param);
        // 进行取消返还
        handleCreditLimit(filters, (creditPairs) -> cancelReturnAmtByCreditUse(creditPairs, returnInfoMap));
        logger.info("creditlimit授信取消返还结算,业务单据ID:{}", param.getId());
        // param is returned as given; nothing in the shown code sets a message on it.
        return param;

    }

    /**
     * 增加授信类别可控维度
     */
    public void addCreditVariety(Long creditTypeId, Long bizBillId, String formId) {
        // The type is changed and saved under the type lock held by updateCreditVariety.
        updateCreditVariety(creditTypeId, (creditType) -> {
            DynamicObjectCollection entrys = creditType.getDynamicObjectCollection("entryentity");
            // Entries with no basedata are ignored. The check compares ids only, so an id already
            // present under another form type is not added again.
            Set<Object> entryIds = entrys.stream().filter(o -> o.getDynamicObject("basedata") != null)
                    .map(t -> t.getDynamicObject("basedata").getLong("id"))
                    .collect(Collectors.toSet());
            if (!entryIds.contains(bizBillId)) {
                DynamicObject entry = entrys.addNew();
                entry.set("basetype", formId);
                entry.set("basedata", bizBillId);
                // Saved only when an entry was added; an id already present leaves the type
                // unsaved and returns false.
                SaveServiceHelper.save(new DynamicObject[]{creditType});
                return true;
            }
            return false;
        });
    }

    /**
     * 删除授信类别可控维度
     */
    public void deleteCreditVariety(Long creditTypeId, Long bizBillId, String formId) {
        // Removes only the first entry whose id and form type both match, saves, and stops; any
        // further matching entries stay.
        updateCreditVariety(creditTypeId, (creditType) -> {
            DynamicObjectCollection entrys = creditType.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> iterator = entrys.iterator();
            while (iterator.hasNext()) {
                DynamicObject ite = iterator.next();
                if (ite.getDynamicObject("basedata") != null
                        && bizBillId.equals(ite.getDynamicObject("basedata").getLong("id"))
                        && formId.equals(ite.getString("basetype"))) {
                    iterator.remove();
                    SaveServiceHelper.save(new DynamicObject[]{creditType});
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Loads one occupation record by source bill id and status only. With several matches,
     * loadSingle returns one of them, and null when there is none.
     */
    private DynamicObject getCurrentCreditLimitUse(Long id, String billStatus) {
        QFilter filter = new QFilter("sourcebillid", "=", id);
        filter.and(new QFilter("billstatus", "=", billStatus));
        return TmcDataServiceHelper.loadSingle("cfm_credituse",
                String.join(",", "realamt", "bizcreditamount",
                        "bizcurrency", "creditratio", "org",
                        "createtime"), filter.toArray());
    }


    /**
     * Returns amounts to the limits: it adds a return entry on each occupation record and, for
     * revolving (circle) limits or pre-occupation, lowers the records' real amounts and frees the
     * amount on the limit's entries and head. All saves run in one transaction, followed by a
     * background total check.
     */
    private void returnAmtByCreditUse(List<Pair<DynamicObject, List<DynamicObject>>> creditPairs,
                                      Map<Long, ReturnCreditLimitInfo> returnInfoMap) {
        List<DynamicObject> creditUses = new ArrayList<>(creditPairs.size());
        List<DynamicObject> creditLimits = new ArrayList<>(creditPairs.size());
        // Rows of new available amount, limit id and old available amount for batchUpdateHeadAmt;
        // the rows are built only for limits whose amounts change.
        List<Object[]> paramList = new ArrayList<>();
        // Rows of the record's return amount (twice) and real amount, all taken before this pass
        // changes them, one per record whose amounts change.
        List<Object[]> paramListUse = new ArrayList<>();
        for (Pair<DynamicObject, List<DynamicObject>> creditPair : creditPairs) {
            DynamicObject creditLimit = creditPair.getLeft();
            // A group without a limit means the record points at a missing limit bill.
            if (EmptyUtil.isEmpty(creditLimit)) {
                throw new KDBizException(ResManager.loadKDString("额度占用单数据异常，请通过授信额度单【查看使用情况】检查",
                        "CreditLimitService_8", "tmc-creditm-business", new Object[0]));
            }
            List<DynamicObject> creditUseArr = creditPair.getRight();
            boolean isPre = false;
            Set<Object> creditUseIds = creditUseArr.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            // A non-empty result is the id of a bill that has already been returned against this
            // limit, and the whole call is stopped so the same return is not booked twice.
            Long bizBillId = CreditLimitHelper.checkBillHasReturn(returnInfoMap, creditLimit.getLong("id"), creditUseIds);
            if (EmptyUtil.isNoEmpty(bizBillId)) {
                logger.error("creditlimit已返还成功，bizbillid：{}", bizBillId);
                throw new KDBizException(String.format(ResManager.loadKDString("当前返还ID:[%s]已经返还成功, 请勿重复提交",
                        "CreditLimitService_5", "tmc-creditm-business", new Object[0]), String.valueOf(bizBillId)));
            }
            DynamicObject creditCurr = creditLimit.getDynamicObject("currency");
            // Amounts to return for this limit's records, keyed by sourcebillentryid and already
            // in the limit currency.
            Map<Long, BigDecimal> returnAmtMap = getReturnAmtMap(returnInfoMap, creditUseArr, creditCurr);
            // A limit with nothing to return is skipped; the other limits go on.
            if (EmptyUtil.isEmpty(returnAmtMap)) {
                logger.info("creditlimit返还金额为空，creditlimitid：{}", creditLimit.getPkValue());
                continue;
            }
            // Revolving limits get their used amount back; for other limits the return is only
            // recorded on the record.
            boolean isCircle = CreditPropEnum.CIRCLE.getValue().equals(creditLimit.get("creditprop"));
            BigDecimal totalReturnAmt = BigDecimal.ZERO;
            for (DynamicObject useRec : creditUseArr) {
                // 已释放的占用单不进行返还操作
                if (useRec.getBoolean("isrelease")) {
                    continue;
                }
                // The info is found by source bill id, which is how the info maps in this class
                // are keyed.
                ReturnCreditLimitInfo param = returnInfoMap.get(useRec.getLong("sourcebillid"));
                // The last processed record's flag decides, below, whether the head amounts are
                // touched for the whole limit.
                isPre = param.isPreOccupy();
                BigDecimal returnAmt = returnAmtMap.get(useRec.getLong("sourcebillentryid"));
                if (EmptyUtil.isEmpty(returnAmt)) {
                    logger.info("creditlimit返还金额为0，占用单源单ID：{}，creditlimitid:{}",
                            useRec.getLong("sourcebillentryid"));
                    continue;
                }
                // The return is capped at what the record still occupies. Example: a return of 600
                // against a realamt of 500 returns 500.
                BigDecimal realAmt = useRec.getBigDecimal("realamt");
                BigDecimal useAmt = returnAmt.min(realAmt);
                if (useAmt.compareTo(BigDecimal.ZERO) == 0) {
                    logger.info("useAmt为0");
                    continue;
                }
                // Old values are captured for the batch update before the record's amounts change
                // below.
                BigDecimal hasReturnAmt = useRec.getBigDecimal("returnamt");
                if (isCircle || isPre) {
                    paramListUse.add(new Object[]{hasReturnAmt,
                            useRec.getLong("id"), hasReturnAmt, realAmt});
                }
                // 由额度占用单返还时，将占用单状态设为释放状态
                if ("cfm_credituse".equals(param.getPreEntityName())) {
                    useRec.set("isrelease", "1");
                }
                useRec.set("modifytime", DateUtils.getCurrentTime());
                useRec.set("modifier", RequestContext.get().getCurrUserId());
                // The biz bill id is preferred for bizId, while the return bill id is preferred
                // for returnId; each falls back to the other.
                Long bizId = EmptyUtil.isNoEmpty(param.getBizBillId()) ? param.getBizBillId() : param.getReturnBillId();
                DynamicObjectCollection entrys = useRec.getDynamicObjectCollection("returnentry");
                // Entries with no return id for the same biz bill are pending amounts. They are
                // removed and folded into the new entry. Example: pending 100 and a return of 50
                // give one entry of 150.
                List<DynamicObject> notCancelEntrys =
                        entrys.stream().filter(o -> EmptyUtil.isEmpty(o.getLong("e_returnid"))
                                && o.getLong("e_bizbillid") == bizId).collect(Collectors.toList());
                BigDecimal notCancelAmt = BigDecimal.ZERO;
                if (EmptyUtil.isNoEmpty(notCancelEntrys)) {
                    entrys.removeAll(notCancelEntrys);
                    notCancelAmt = notCancelEntrys.stream().map(o -> o.getBigDecimal("e_amount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                // 返还
                DynamicObject returnObj = entrys.addNew();
                Long returnId = EmptyUtil.isNoEmpty(param.getReturnBillId()) ? param.getReturnBillId() : param.getBizBillId();
                returnObj.set("e_returnid", returnId);
                BigDecimal returnEntryAmt = useAmt.add(notCancelAmt);
                returnObj.set("e_bizbillid", bizId);
                returnObj.set("e_amount", returnEntryAmt);
                // 对应占用单应用币种的金额
                // Each record's own rate and business currency; a record without a rate counts rate 1,
                // as in getReturnAmt.
                BigDecimal creditRate = (BigDecimal) useRec.get("creditrate");
                DynamicObject bizCurr = useRec.getDynamicObject("bizcurrency");
                // Example: an entry of 150 at rate 0.5 gives 300 in the business currency, half up
                // at that currency's precision.
                returnObj.set("e_bizamount",
                        returnEntryAmt.divide(EmptyUtil.isEmpty(creditRate) ? Constants.ONE : creditRate,
                                CreditLimitHelper.getAmtPrecision(bizCurr), RoundingMode.HALF_UP));
                returnObj.set("e_creator", RequestContext.get().getCurrUserId());
                returnObj.set("e_billtype", param.getPreEntityName());
                // An empty return time falls back to the current date.
                returnObj.set("e_returntime",
                        EmptyUtil.isEmpty(param.getReturnTime()) ? DateUtils.getCurrentDate() : param.getReturnTime());
                // 对应占用单应用币种的返还金额
                returnObj.set("e_bizreturnamt", param.getReturnAmt());
                returnObj.set("e_operatetime", DateUtils.getCurrentTime());
                logger.info("creditlimit更新返还分录完成， bizId：{}, useAmt：{}", bizId, useAmt);
                // Sums the returned amounts of this limit for the head update below.
                totalReturnAmt = totalReturnAmt.add(useAmt);

                // 循环担保 或 预占授信
                if (isCircle || isPre) {
                    // 汇总返还分录金额
                    BigDecimal returnAllAmt = entrys.parallelStream()
                            .map(o -> o.getBigDecimal("e_amount"))
                            .reduce(BigDecimal::add).get();
                    // 获取实际占用额度
                    // 实际占用 = （担保占用|预占）+（已实际占用|已预占）-（返还|返还分录的最大值）
                    realAmt = useRec.getBigDecimal("amount").add(
                            useRec.getBigDecimal("preamount").subtract(returnAllAmt));
                    useRec.set("returnamt", returnAllAmt);
                    useRec.set("realamt", realAmt);
                    // The ratio is recomputed by the helper from the record's new amounts.
                    useRec.set("creditratio",
                            CreditlimitHelper.getCreditRatioBySuretyAppend(useRec, isPre, param.getPreEntityName()));
                    long orgId = useRec.getDynamicObject("org").getLong("id");
                    DynamicObject creditType = useRec.getDynamicObject("credittype");
                    // A record with no credit type is booked against type id 0.
                    long creditTypeId = creditType != null ? creditType.getLong("id") : 0L;
                    // 加回额度，负值
                    CreditLimitAmtHelper.dealOrgEntryAmt(creditLimit, orgId, isPre, useAmt.negate());
                    CreditLimitAmtHelper.dealTypeEntryAmt(creditLimit, creditTypeId, isPre, useAmt.negate());
                    CreditLimitAmtHelper.dealMultEntryAmt(creditLimit, creditTypeId, orgId, isPre, useAmt.negate());
                    logger.info("creditlimit更新额度单分录完成， bizId：{}, useAmt：{}", bizId, useAmt);
                }
                creditUses.add(useRec);
            }

            logger.info("creditlimit授信性质：{}", isCircle);
            // For a limit that is neither revolving nor pre-occupied, nothing on the limit
            // changes; its records are still saved with their new return entries.
            if (!isCircle && !isPre) {
                continue;
            }
            logger.info("creditlimit更新返还分录完成， creditLimitid:{}，totalReturnAmt：{}",
                    creditLimit.getPkValue(), totalReturnAmt);
            // The old available amount goes into the update row together with the new one computed
            // by dealHeadAmt.
            BigDecimal oldAvaamt = creditLimit.getBigDecimal("avaramt");
            // 额度单额度处理（减）
            CreditLimitAmtHelper.dealHeadAmt(creditLimit, isPre, totalReturnAmt.negate());
            paramList.add(new Object[]{creditLimit.getBigDecimal("avaramt"),
                    creditLimit.getLong("id"), oldAvaamt});
            // Validated after the in-memory change; a failure throws before any save, so nothing
            // is written.
            String checkMsg = CreditLimitHelper.checkCreditLimitAmt(creditLimit);
            if (EmptyUtil.isNoEmpty(checkMsg)) {
                logger.info("creditlimit更新异常，creditlimitid:{}", creditLimit.getPkValue());
                throw new KDBizException(checkMsg);
            }
            creditLimits.add(creditLimit);
        }
        // The head rows, the limits and the records commit together or not at all.
        TXHandle tx = TX.required("credit_return");
        try {
            // 额度占用、额度单修改
            CreditLimitAmtHelper.batchUpdateHeadAmt(paramList, paramListUse);
            TmcDataServiceHelper.save(creditLimits.toArray(new DynamicObject[0]));
            TmcDataServiceHelper.save(creditUses.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        // 返回后进行异步校验,如果校验出不一致,执行call op进行额度修复
        if (creditLimits.size() > 0) {
            ThreadPools.executeOnceIncludeRequestContext("credit_return_check", () -> {
                String checkMsg = CreditLimitHelper.checkCreditUseTotal(
                        creditLimits.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    logger.info("creditlimit_return额度明细汇总和额度单不一致,msg:{}", checkMsg);
                    TmcOperateServiceHelper.execOperate("credituseamtupdate",
                            "cfm_creditlimit",
                            creditLimits.stream().map(o -> o.getLong("id")).toArray(),
                            OperateOption.create());
                }
            });
        }
    }

    /**
     * Works out each record's return amount from every info: either per entry, from the info's
     * entry map, or for the whole bill, from its single amount. Later infos overwrite earlier ones
     * that give the same entry id.
     */
    private Map<Long, BigDecimal> getReturnAmtMap(Map<Long, ReturnCreditLimitInfo> returnInfoMap,
                                                  List<DynamicObject> creditUseArr,
                                                  DynamicObject creditCurr) {
        Map<Long, BigDecimal> returnAmtMap = new HashMap<>();
        for (Map.Entry<Long, ReturnCreditLimitInfo> infoEntry : returnInfoMap.entrySet()) {
            ReturnCreditLimitInfo param = infoEntry.getValue();
            int amtPrecision = CreditLimitHelper.getAmtPrecision(creditCurr);
            Map<Long, BigDecimal> entryReturnAmtMap = param.getEntryReturnAmtMap();
            // Per-entry mode: only records whose entry id appears in the map get an amount.
            if (EmptyUtil.isNoEmpty(entryReturnAmtMap)) {
                for (DynamicObject creditUse : creditUseArr) {
                    BigDecimal ratio = creditUse.getBigDecimal("creditratio");
                    BigDecimal creditRate = (BigDecimal) creditUse.get("creditrate");
                    long sourceBillEntryId = creditUse.getLong("sourcebillentryid");
                    BigDecimal amt = entryReturnAmtMap.get(sourceBillEntryId);
                    if (EmptyUtil.isEmpty(amt)) {
                        continue;
                    }
                    BigDecimal returnAmt = getReturnAmt(param, creditUse, amt, ratio, creditRate, amtPrecision);
                    returnAmtMap.put(sourceBillEntryId, returnAmt);
                }
            } else {
                // Whole-bill mode matches records whose entry id equals the info id, i.e.
                // header-level records that store the bill id as entry id; several matches give
                // one of them.
                Set<DynamicObject> creditUses = creditUseArr.stream()
                        .filter(o -> EmptyUtil.isNoEmpty(param.getId())
                                && param.getId().equals(o.getLong("sourcebillentryid"))).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(creditUses) && creditUses.size() > 0) {
                    DynamicObject creditUse = creditUses.iterator().next();
                    BigDecimal ratio = creditUse.getBigDecimal("creditratio");
                    BigDecimal creditRate = (BigDecimal) creditUse.get("creditrate");
                    BigDecimal returnAmt = getReturnAmt(param, creditUse, param.getReturnAmt(), ratio, creditRate, amtPrecision);
                    returnAmtMap.put(param.getId(), returnAmt);
                }
            }
        }
        return returnAmtMap;
    }

    /**
     * Turns a business amount into a limit-currency return amount capped at the record's realamt,
     * or returns the remainder when the info is the last return.
     */
    private BigDecimal getReturnAmt(ReturnCreditLimitInfo param,
                                    DynamicObject creditUse,
                                    BigDecimal returnAmt,
                                    BigDecimal ratio, BigDecimal creditRate, int amtPrecision) {
        boolean isLast = param.isLast();
        if (isLast) {
            return getLastReturnAmount(creditUse);
        }
        // A missing ratio counts as 100 and a missing rate as 1.
        ratio = EmptyUtil.isEmpty(ratio) ? Constants.ONE_HUNDRED : ratio;
        creditRate = EmptyUtil.isEmpty(creditRate) ? Constants.ONE : creditRate;
        // For surety-append bills the amount is used as given, with no ratio, rate or rounding.
        // All others are converted. Example: 1000 × 40 / 100 × 0.5 = 200.00 at the limit
        // precision.
        if (!"fbd_surety_append".equals(param.getEntityName())
                && !"fbd_surety_append".equals(param.getPreEntityName())) {
            returnAmt = returnAmt.multiply(ratio)
                    .divide(Constants.ONE_HUNDRED).multiply(creditRate)
                    .setScale(amtPrecision, RoundingMode.HALF_UP);
        }
        BigDecimal totalAmt = creditUse.getBigDecimal("realamt");
        // A record with a zero realamt returns nothing. Otherwise the amount is capped. Example:
        // 200 against a realamt of 150 gives 150.
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
            returnAmt = BigDecimal.ZERO;
        } else if (returnAmt != null && returnAmt.compareTo(totalAmt) > 0) {
            returnAmt = totalAmt;
        }
        return returnAmt;
    }

    /**
     * What a final return frees. For non-revolving limits realamt is not lowered by returns, so
     * earlier return entries are subtracted, floored at zero: realamt 500 with entries 200 and 100
     * gives 200. Otherwise realamt is returned whole.
     */
    private BigDecimal getLastReturnAmount(DynamicObject creditUse) {
        BigDecimal totalAmt = creditUse.getBigDecimal("realamt");
        DynamicObject limit = creditUse.getDynamicObject("creditlimit");
        if (!EmptyUtil.isEmpty(limit) && !CreditPropEnum.isCircle(limit.getString("creditprop"))) {
            DynamicObjectCollection returnEntrys = creditUse.getDynamicObjectCollection("returnentry");
            BigDecimal hasReturnAmount = returnEntrys.stream()
                    .map(o -> o.getBigDecimal("e_amount"))
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal returnAmount = totalAmt.subtract(hasReturnAmount);
            return returnAmount.compareTo(BigDecimal.ZERO) > 0 ? returnAmount : BigDecimal.ZERO;
        }
        return totalAmt;
    }

    /**
     * Undoes returns: removes the matching return entry from each record and, for revolving limits
     * or pre-occupation, raises the records' real amounts and takes the amount back from the
     * limit's entries and head, inside one transaction.
     */
    private void cancelReturnAmtByCreditUse(List<Pair<DynamicObject, List<DynamicObject>>> creditPairs,
                                            Map<Long, ReturnCreditLimitInfo> returnInfoMap) {
        List<DynamicObject> creditUses = new ArrayList<>(creditPairs.size());
        List<DynamicObject> creditLimits = new ArrayList<>(creditPairs.size());
        List<Object[]> paramList = new ArrayList<>();
        List<Object[]> paramListUse = new ArrayList<>();
        for (Pair<DynamicObject, List<DynamicObject>> creditPair : creditPairs) {
            DynamicObject creditLimit = creditPair.getLeft();
            List<DynamicObject> creditUseList = creditPair.getRight();
            Object creditProp = creditLimit.get("creditprop");
            boolean isCircle = CreditPropEnum.CIRCLE.getValue().equals(creditProp);
            BigDecimal totalReturnAmt = BigDecimal.ZERO;
            boolean isPre = false;
            for (DynamicObject useRec : creditUseList) {
                long sourceBillId = useRec.getLong("sourcebillid");
                ReturnCreditLimitInfo param = returnInfoMap.get(sourceBillId);
                // Return and biz ids each fall back to the other, in the reverse preference to how
                // returnAmtByCreditUse chose them.
                Long returnId =
                        EmptyUtil.isEmpty(param.getReturnBillId()) ? param.getBizBillId() : param.getReturnBillId();
                Long bizId =
                        EmptyUtil.isEmpty(param.getBizBillId()) ? param.getReturnBillId() : param.getBizBillId();
                isPre = param.isPreOccupy();
                DynamicObjectCollection returnEntrys =
                        useRec.getDynamicObjectCollection("returnentry");
                // Only an entry with both ids matching is undone. A record without one is skipped,
                // neither changed nor saved.
                List<DynamicObject> returnObjs = returnEntrys.stream()
                        .filter(o -> o.getLong("e_returnid") == returnId
                                && o.getLong("e_bizbillid") == bizId).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(returnObjs)) {
                    logger.info("不存在返还数据，returnid={}, billbizid={}", returnId, bizId);
                    continue;
                }
                // With several matches only the first is removed.
                DynamicObject returnObj = returnObjs.get(0);
                // The stored bill type fills in a missing pre entity name, so the ratio helper
                // sees the same value as when the return was made.
                if (EmptyUtil.isEmpty(param.getPreEntityName())) {
                    param.setPreEntityName(returnObj.getString("e_billtype"));
                }
                returnEntrys.remove(returnObj);
                BigDecimal returnAmt = returnObj.getBigDecimal("e_amount");
                BigDecimal realAmtOld = useRec.getBigDecimal("realamt");
                BigDecimal hasReturnAmt = useRec.getBigDecimal("returnamt");
                // 循环担保 || 预占授信
                if (isCircle || isPre) {
                    long orgId = useRec.getDynamicObject("org").getLong("id");
                    DynamicObject creditType = useRec.getDynamicObject("credittype");
                    long creditTypeId = creditType != null ? creditType.getLong("id") : 0L;
                    // Example: returnamt 300 less an entry of 100 gives 200; with amount 1000 and
                    // preamount 0, realamt becomes 800.
                    useRec.set("returnamt", hasReturnAmt.add(returnAmt.negate()));
                    // 实际占用 = （担保占用|预占）+（已实际占用|已预占）-（返还|返还分录的最大值）
                    BigDecimal realAmt = useRec.getBigDecimal("amount").add(
                            useRec.getBigDecimal("preamount").subtract(useRec.getBigDecimal("returnamt")));
                    useRec.set("realamt", realAmt);
                    useRec.set("creditratio",
                            CreditlimitHelper.getCreditRatioBySuretyAppend(useRec, isPre, param.getPreEntityName()));

                    paramListUse.add(new Object[]{hasReturnAmt,
                            useRec.getLong("id"), hasReturnAmt, realAmtOld});
                    logger.info("creditlimit额度单更新分录，returnId:{}, 返还额度：{}", returnId, returnAmt);
                    // A positive amount takes the returned sum back from the org, type and
                    // org-type entries, the opposite of the return.
                    CreditLimitAmtHelper.dealOrgEntryAmt(creditLimit, orgId, isPre, returnAmt);
                    CreditLimitAmtHelper.dealTypeEntryAmt(creditLimit, creditTypeId, isPre, returnAmt);
                    CreditLimitAmtHelper.dealMultEntryAmt(creditLimit, creditTypeId, orgId, isPre, returnAmt);
                }
                totalReturnAmt = totalReturnAmt.add(returnAmt);
                creditUses.add(useRec);
            }

            logger.info("creditlimit额度单性质：{}", isCircle);
            // As in the return, only revolving or pre-occupied limits get their head amounts
            // changed; the records are still saved.
            if (!isCircle && !isPre) {
                continue;
            }
            logger.info("creditlimit更新额度单单头金额：id:{}，totalReturnAmt：{}",
                    creditLimit.getPkValue(), totalReturnAmt);
            BigDecimal oldAvaamt = creditLimit.getBigDecimal("avaramt");
            // Positive here, so the head's used amount rises back by the total undone.
            CreditLimitAmtHelper.dealHeadAmt(creditLimit, isPre, totalReturnAmt);
            paramList.add(new Object[]{creditLimit.getBigDecimal("avaramt"),
                    creditLimit.getLong("id"), oldAvaamt});
            String checkMsg = CreditLimitHelper.checkCreditLimitAmt(creditLimit);
            if (EmptyUtil.isNoEmpty(checkMsg)) {
                logger.info("creditlimit额度单更新异常：id:{}, error:{}", creditLimit.getPkValue(), checkMsg);
                throw new KDBizException(checkMsg);
            }
            creditLimits.add(creditLimit);
        }
        // Same commit unit as the return: head rows, limits and records together.
        TXHandle tx = TX.required("credit_cancel_return");
        try {
            CreditLimitAmtHelper.batchUpdateHeadAmt(paramList, paramListUse);
            TmcDataServiceHelper.save(creditLimits.toArray(new DynamicObject[0]));
            TmcDataServiceHelper.save(creditUses.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        // Same background check as after a return, queued only when a limit changed.
        if (creditLimits.size() > 0) {
            ThreadPools.executeOnceIncludeRequestContext("credit_cancel_return_check", () -> {
                String checkMsg = CreditLimitHelper.checkCreditUseTotal(
                        creditLimits.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    logger.info("creditlimit_cancelreturn额度明细汇总和额度单不一致, msg:{}", checkMsg);
                    TmcOperateServiceHelper.execOperate(
                            "credituseamtupdate",
                            "cfm_creditlimit",
                            creditLimits.stream().map(o -> o.getLong("id")).toArray(),
                            OperateOption.create());
                }
            });
        }
        logger.info("creditlimit占用单、额度单更新成功");
    }

    /**
     * Confirms (SAVE to AUDIT) or cancels (AUDIT to SAVE) a bill's records. For each record it
     * resets returns and works out the amount to book, checks availability on confirm, and adds
     * the amount, negated on cancel, to the limit's entries and head.
     */
    private void confirmCreditLimit(String entityName,
                                    Long pkId,
                                    String billno,
                                    boolean isPreOccupy,
                                    boolean isCancel, Date createTime) {
        // A confirm looks for drafts and a cancel looks for audited records; the status flips
        // below.
        QFilter[] filters = getCreditUseFilter(
                entityName, pkId,
                isCancel ? BillStatusEnum.AUDIT.getValue() : BillStatusEnum.SAVE.getValue());
        // 待确认或待取消占用，除了状态不同，其余逻辑一样，所以传入参数
        handleCreditLimit(filters, (creditPairs) -> {
            List<DynamicObject> creditUses = new ArrayList<>(creditPairs.size());
            List<DynamicObject> creditLimits = new ArrayList<>(creditPairs.size());
            List<Object[]> paramList = new ArrayList<>(creditPairs.size());
            for (Pair<DynamicObject, List<DynamicObject>> creditPair : creditPairs) {
                DynamicObject creditLimit = creditPair.getLeft();
                List<DynamicObject> creditLimitUses = creditPair.getRight();
                logger.info("creditlimit额度占用单数：{}", creditLimitUses.size());
                // A closed limit blocks confirming but not cancelling.
                if (creditLimit.getBoolean("isclose") && !isCancel) {
                    throw new KDBizException(ResManager.loadKDString("该授信额度单[%s]已关闭, 请重新选择",
                            "CreditLimitService_12", "tmc-creditm-business", new Object[]{creditLimit.getString("number")}));
                }
                Long orgId = null;
                if (creditLimitUses.size() > 0) {
                    // The first record's org is used for the pre-amount lookup of the whole group.
                    orgId = creditLimitUses.get(0).getDynamicObject("org").getLong("id");
                }
                // 获取预占总（保存）
                Map<String, BigDecimal> preAmountMap = CreditLimitHelper.getPreAmountByBill(orgId, pkId, entityName);
                BigDecimal totalAmt = BigDecimal.ZERO;
                for (DynamicObject useRecord : creditLimitUses) {
                    // 非取消占用且占用单已经被释放，则跳过不进行校验更新
                    if (!isCancel && useRecord.getBoolean("isrelease")) {
                        continue;
                    }
                    DynamicObjectCollection returnEntrys = useRecord.getDynamicObjectCollection("returnentry");
                    // Only returns made by other bills count; returns from cfm_credituse entries
                    // do not block a cancel.
                    BigDecimal hasReturnAmt = returnEntrys.parallelStream()
                            .filter(o -> EmptyUtil.isNoEmpty(o.getLong("e_returnid"))
                                    && !"cfm_credituse".equals(o.getString("e_billtype")))
                            .map(o -> o.getBigDecimal("e_amount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    if (isCancel && hasReturnAmt.compareTo(BigDecimal.ZERO) > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据%s占用额度已发生返还，不能取消占用。",
                                "CreditLimitService_13", "tmc-creditm-business", new Object[0]),
                                creditLimit.getString("number")));
                    }
                    useRecord.set("billstatus",
                            isCancel ? BillStatusEnum.SAVE.getValue() : BillStatusEnum.AUDIT.getValue());
                    useRecord.set("operatetime", isCancel ? null : DateUtils.getCurrentTime());
                    DynamicObject creditType = useRecord.getDynamicObject("credittype");
                    DynamicObject org = useRecord.getDynamicObject("org");
                    // The field matching the occupation kind is read before realamt is reset.
                    BigDecimal useAmt = useRecord.getBigDecimal(isPreOccupy ? "preamount" : "amount");
                    // Any earlier returns are dropped, so realamt is back to amount plus
                    // preamount.
                    useRecord.set("realamt",
                            useRecord.getBigDecimal("amount")
                                    .add(useRecord.getBigDecimal("preamount")));
                    // 重置返还金额并清空返还分录
                    useRecord.set("returnamt", BigDecimal.ZERO);
                    // Pending return entries (no return id) are summed before all entries are
                    // cleared, and reduce the amount booked below.
                    BigDecimal notCancelReturnAmt = returnEntrys.parallelStream()
                            .filter(o -> EmptyUtil.isEmpty(o.getLong("e_returnid")))
                            .map(o -> o.getBigDecimal("e_amount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    returnEntrys.clear();
                    // 占用金额<=0时取实际占用
                    if (useAmt.compareTo(BigDecimal.ZERO) <= 0) {
                        useRecord.set(isPreOccupy ? "preamount" : "amount",
                                useRecord.getBigDecimal("realamt"));
                        useRecord.set(isPreOccupy ? "amount" : "preamount", BigDecimal.ZERO);
                    }
                    // 存在返还记录可能会导致实际占用<=0
                    useAmt = useRecord.getBigDecimal("realamt").subtract(notCancelReturnAmt);
                    if (useAmt.compareTo(BigDecimal.ZERO) <= 0) {
                        // When pending returns cover the real amount, the other field's value
                        // becomes the amount and moves into the chosen field; after the swap above
                        // that value is zero.
                        useAmt = useRecord.getBigDecimal(
                                isPreOccupy ? "amount" : "preamount");
                        useRecord.set(isPreOccupy ? "preamount" : "amount", useAmt);
                        useRecord.set(isPreOccupy ? "amount" : "preamount", BigDecimal.ZERO);
                    }
                    long creditTypeId = creditType != null ? creditType.getLong("id") : 0L;
                    if (!isCancel) {
                        // Available amount for this record's type and org, counting the bill's own
                        // pre-occupied amounts from preAmountMap.
                        BigDecimal creditLimitAvarAmt = CreditLimitHelper
                                .getCreditLimitAvarAmt(creditLimit, creditTypeId, org.getLong("id"), preAmountMap);
                        if (creditLimitAvarAmt.compareTo(useAmt) < 0) {
                            int amtPrecision = CreditLimitHelper.getAmtPrecision(creditLimit.getDynamicObject("currency"));
                            throw new KDBizException(
                                    CreditmBusResourceEnum.CreditLimitService_13.loadKDString(
                                            billno,
                                            creditLimit.getString("number"),
                                            creditLimitAvarAmt.setScale(amtPrecision, RoundingMode.HALF_UP)));
                        }
                        // 已存在已审核的额度占用单时不允许重复占用
                        boolean isExistBillCredituse = CreditlimitHelper.isExistBillCredituse(
                                creditLimit.getLong("id"),
                                useRecord.getLong("sourcebillid"),
                                useRecord.getLong("sourcebillentryid"),
                                BillStatusEnum.AUDIT.getValue());
                        if (isExistBillCredituse) {
                            logger.info("billid:{},entryid:{}", useRecord.getLong("sourcebillid"),
                                    useRecord.getLong("sourcebillentryid"));
                            throw new KDBizException(
                                    CreditmBusResourceEnum.CreditLimitService_21.loadKDString(billno));
                        }
                    }
                    // Negated on cancel so the same helpers release what the confirm booked.
                    useAmt = isCancel ? useAmt.negate() : useAmt;
                    // Reached only on cancel, since a confirm skipped released records; those
                    // records add nothing to the limit.
                    if (useRecord.getBoolean("isrelease")) {
                        useAmt = BigDecimal.ZERO;
                    }
                    CreditLimitAmtHelper.dealOrgEntryAmt(creditLimit, org.getLong("id"), isPreOccupy, useAmt);
                    CreditLimitAmtHelper.dealTypeEntryAmt(creditLimit, creditTypeId, isPreOccupy, useAmt);
                    CreditLimitAmtHelper.dealMultEntryAmt(
                            creditLimit, creditTypeId, org.getLong("id"), isPreOccupy, useAmt);
                    // The bill number is written into both number fields.
                    useRecord.set("sourcebillno", billno);
                    useRecord.set("billno", billno);
                    logger.info("creditlimit更新额度占用分录，billno：{}, creditlimitid:{}", billno, creditLimit.getPkValue());
                    // A confirm stamps the given createtime or today; a cancel clears the release
                    // flag so the record can be confirmed again.
                    if (!isCancel) {
                        useRecord.set("createtime", EmptyUtil.isEmpty(createTime) ? DateUtils.getCurrentDate() : createTime);
                    }
                    if (isCancel) {
                        useRecord.set("isrelease", false);
                    }
                    creditUses.add(useRecord);
                    totalAmt = totalAmt.add(useAmt);
                }
                // When EmptyUtil reports the total as empty, the limit is neither changed nor
                // saved, but its records still are.
                if (EmptyUtil.isEmpty(totalAmt)) {
                    continue;
                }
                BigDecimal oldAvaamt = creditLimit.getBigDecimal("avaramt");
                // dealHeadAmt gets the signed total, so a cancel lowers the head's used amount.
                CreditLimitAmtHelper.dealHeadAmt(creditLimit, isPreOccupy, totalAmt);
                paramList
                        .add(new Object[]{creditLimit.getBigDecimal("avaramt"),
                                creditLimit.getLong("id"), oldAvaamt});
                logger.info("creditlimit更新占用总额度：{}，creditlimitid:{}", totalAmt, creditLimit.getPkValue());
                // Validated after the in-memory update; a failure throws before the transaction
                // starts.
                String checkMsg = CreditLimitHelper.checkCreditLimitAmt(creditLimit);
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    logger.error("creditlimit额度更新异常：{}", checkMsg);
                    throw new KDBizException(checkMsg);
                }
                creditLimits.add(creditLimit);
            }
            TXHandle tx = TX.required("credit_confirm");
            try {
                // 额度占用、额度单修改
                CreditLimitAmtHelper.batchUpdateHeadAmt(paramList, null);
                TmcDataServiceHelper.save(creditLimits.toArray(new DynamicObject[0]));
                TmcDataServiceHelper.save(creditUses.toArray(new DynamicObject[0]));
                // 确认后删除剩余的暂存占用单
                if (!isCancel) {
                    // The records saved above are AUDIT by now, so this removes only leftover
                    // drafts, such as released ones that were skipped.
                    QFilter sourceIdFilter = CreditLimitHelper.getFilter(entityName, pkId);
                    sourceIdFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
                    // 删除旧的占用单
                    DeleteServiceHelper.delete("cfm_credituse",
                            new QFilter[]{sourceIdFilter});
                }
                // On cancel the helper is given the records just reverted.
                if (isCancel) {
                    CreditLimitHelper.delOldCreditUse(creditUses);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            } finally {
                tx.close();
            }
            // 异步校验额度占用单与授信单
            if (creditLimits.size() > 0) {
                ThreadPools.executeOnceIncludeRequestContext("credit_confirm_check", () -> {
                    String checkMsg = CreditLimitHelper.checkCreditUseTotal(
                            creditLimits.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
                    if (EmptyUtil.isNoEmpty(checkMsg)) {
                        logger.info("creditlimit额度明细汇总和额度单不一致，msg:{}", checkMsg);
                        TmcOperateServiceHelper.execOperate(
                                "credituseamtupdate",
                                "cfm_creditlimit",
                                creditLimits.stream().map(o -> o.getLong("id")).toArray(),
                                OperateOption.create());
                    }
                });
            }
        });
    }


    /**
     * 按来源单据删除暂存状态的额度占用单
     */
    public void deleteCreditLimitUse(Map<Long,Object> map ) {
        // A null or empty map does nothing.
        if (map == null || map.size() == 0) {
            return;
        }
        for (Map.Entry<Long, Object> entry : map.entrySet()) {
            // The key is read through its string form, so any key whose text is a number is
            // accepted.
            Long billId = Long.parseLong(String.valueOf(entry.getKey()));
            Object entryIds = entry.getValue();
            QFilter filter = new QFilter("sourcebillid", "=", billId)
                    .and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
            // Drafts whose entry id is not listed are deleted. With no list, every draft except
            // the one whose entry id equals the bill id (the header-level record) is deleted.
            if (EmptyUtil.isNoEmpty(entryIds)) {
                filter.and(new QFilter("sourcebillentryid", "not in", entryIds));
            } else {
                filter.and(new QFilter("sourcebillentryid", "!=", billId));
            }
            // 删除旧的占用单
            DeleteServiceHelper.delete("cfm_credituse", new QFilter[]{filter});
        }
    }
    
    /**
     * 查询占用单，按实际授信额度单分组并加锁后执行操作
     */
    private void handleCreditLimit(QFilter[] filters, CreditLimitOperation operation) {
        // Loads the matching records with the fields the callbacks read, including return entries;
        // the limits themselves are loaded separately below.
        DynamicObject[] creditUseArr = TmcDataServiceHelper.load("cfm_credituse",
                String.join(",", "id", "creditlimit", "credittype",
                        "billno", "avaramt", "sourcebillid",
                        "sourcebillentryid", "sourcebillno", "sourcetype",
                        "sourcename", "billstatus", "createtime",
                        "amount", "preamount", "currency",
                        "bizcurrency", "realamt", "org",
                        "creditrate", "creditratio", "bizcreditamount",
                        "returnentry.e_amount",
                        "returnentry.e_bizamount",
                        "returnentry.e_creator",
                        "returnentry.e_returnid",
                        "returnentry.e_bizbillid",
                        "returnentry.e_billtype",
                        "returnentry.e_returntime",
                        "returnentry.e_operatetime",
                        "returnentry.e_bizreturnamt",
                        "returnamt", "iscopy", "totalamt",
                        "totalamt", "modifytime", "modifier",
                        "isrelease", "bizamount", "operatetime"), filters);
        // No matching record at all is an error for every caller.
        if (creditUseArr.length == 0) {
            throw new KDBizException(ResManager.loadKDString("单据未关联额度占用单，请重新选择授信额度单。",
                    "CreditLimitService_14", "tmc-creditm-business", new Object[0]));
        }

        Map<String, Pair<DynamicObject, List<DynamicObject>>> creditPairMap = new HashMap<>(creditUseArr.length);
        Map<String, String> creditIdsMap = new HashMap<>(creditUseArr.length);
        for (DynamicObject creditUse : creditUseArr) {
            DynamicObject useCreditLimit = creditUse.getDynamicObject("creditlimit");
            DynamicObject creditLimit = null;
            // The map is keyed by real limit id, so a hit needs the record's own limit to be a
            // real limit already grouped; a merged source limit is resolved again on each record.
            if (creditPairMap.containsKey(useCreditLimit.getString("id"))) {
                creditLimit = creditPairMap.get(useCreditLimit.getString("id")).getLeft();
            } else {
                creditLimit = getRealCreditLimitById(useCreditLimit.getPkValue());
            }
            if (creditLimit == null) {
                throw new KDBizException(ResManager.loadKDString("未找到授信额度单",
                        "CreditLimitService_15", "tmc-creditm-business", new Object[0]));
            }
            // Only an audited limit can be changed.
            if (!BillStatusEnum.AUDIT.getValue().equals(creditLimit.get("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("授信额度单[%s]非已审核状态",
                        "CreditLimitService_18", "tmc-creditm-business", new Object[0]), creditLimit.getString("number")));
            }
            // Records reach a merged new limit either directly or through its merged sources; only
            // the direct ones are grouped, and the others are dropped from the operation.
            boolean isMergeNew = creditLimit.getBoolean("ismergenew");
            // 合并新单只处理直接关联该额度单的占用单
            if (!isMergeNew || useCreditLimit.getLong("id") == creditLimit.getLong("id")) {
                if (creditPairMap.containsKey(creditLimit.getString("id"))) {
                    creditPairMap.get(creditLimit.getString("id")).getRight().add(creditUse);
                } else {
                    List<DynamicObject> creditUseList = new ArrayList<>();
                    creditUseList.add(creditUse);
                    creditPairMap.put(creditLimit.getString("id"), Pair.of(creditLimit, creditUseList));
                }
                // Limit id mapped to its number for the lock-failure message.
                creditIdsMap.put(creditLimit.getString("id"), creditLimit.getString("number"));
            }
        }

        // MutexServiceHelper 批量授信额度加锁
        List<String> ids = creditIdsMap.keySet().stream().collect(Collectors.toList());
        // One batch request locks every grouped limit; the result flags which ids were locked.
        Map<String, Boolean> limitMap = MutexServiceHelper.batchRequest(ids, "cfm_creditlimit", "creditLimit");

        try {
            // 校验授信额度单加锁结果
            for (Map.Entry<String, String> credit : creditIdsMap.entrySet()) {
                // If any limit could not be locked, the call fails; the finally block still
                // releases those that were.
                if (limitMap.containsKey(credit.getKey()) && limitMap.get(credit.getKey())) {
                    continue;
                }
                throw new KDBizException(String.format(
                        ResManager.loadKDString("授信额度单%s正在被更新, 请稍后重试",
                                "CreditLimitService_16", "tmc-creditm-business", new Object[0]),
                        credit.getValue()));
            }

            List<Pair<DynamicObject, List<DynamicObject>>> creditPair = creditPairMap.values().stream().collect(Collectors.toList());

            // The helper's result replaces the groups; if it leaves none, the call fails as if no
            // records matched.
            creditPair = CreditLimitHelper.checkRepeatCreditUses(creditPair);
            if (creditPair.size() == 0) {
                throw new KDBizException(ResManager.loadKDString("单据未关联额度占用单，请重新选择授信额度单。",
                        "CreditLimitService_14", "tmc-creditm-business", new Object[0]));
            }
            // The callback, including its transaction, runs while the limits are locked.
            operation.doOperation(creditPair);
        } catch (Exception e) {
            throw e;
        } finally {
            //MutexServiceHelper 批量授信额度解锁
            List<String> limitIds = limitMap.entrySet().stream().filter(o -> o.getValue()).map(o -> o.getKey()).collect(Collectors.toList());
            MutexServiceHelper.batchRelease(limitIds, "cfm_creditlimit", "creditLimit");
        }
    }

    /**
     * 修改占用金额
     */
    public CreditLimitUseBean updateCreditLimitUse(CreditLimitUseBean useBean) {
        // Changes the occupied amount of a bill's audited records to match a new business amount,
        // spreading an increase or a decrease over each limit's records.
        QFilter[] filters = getCreditUseFilter(useBean.getEntityName(), useBean.getPkId(), BillStatusEnum.AUDIT.getValue());
        handleCreditLimit(filters, (creditPairs) -> {
            for (Pair<DynamicObject, List<DynamicObject>> creditPair : creditPairs) {
                DynamicObject creditLimit = creditPair.getLeft();
                List<DynamicObject> creditLimitUses = creditPair.getRight();
                // 折算汇率
                BigDecimal rate = creditLimitUses.get(0).getBigDecimal("creditrate");
                BigDecimal newAmount = useBean.getBizAmt();
                // 更新后金额
                BigDecimal useAmt = newAmount
                        .multiply(creditLimitUses.get(0).getBigDecimal("creditratio"))
                        .multiply(rate)
                        .divide(Constants.ONE_HUNDRED, 12, RoundingMode.HALF_UP);
                // Both sums cover all of the group's records; the sum read depends on
                // pre-occupation.
                BigDecimal allReturnAmt = creditLimitUses.stream().map(o -> o.getBigDecimal("returnamt"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal alluseAmt = creditLimitUses.stream().map(o -> o.getBigDecimal(
                        useBean.getPreOccupy() ? "preamount" : "amount"))
                        .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                if (useAmt.compareTo(alluseAmt) == 0) {
                    // An unchanged pair is skipped; later pairs are still processed.
                    continue;
                }
                // Example: a target of 400 with 450 already returned fails, because the occupation
                // cannot drop below what was returned.
                if (allReturnAmt.compareTo(useAmt) > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("授信占用金额[%1$s]小于授信已返还金额[%2$s]，修改占用额度失败",
                            "CreditLimitService_20", "tmc-creditm-business", new Object[0]), useAmt, allReturnAmt));
                }
                // Example: a target of 400 against 300 used is an increase, so 100 is left to
                // spread.
                boolean isAdd = useAmt.compareTo(alluseAmt) > 0;
                String amField = useBean.getPreOccupy() ? "preamount" : "amount";
                boolean updateCreditLimit = false;
                List<DynamicObject> newUpdateCreditUse = new ArrayList<>();
                // The change still to spread over the records: an increase less what is already used,
                // or the reduction. Each record lowers it by what it took.
                useAmt = isAdd ? useAmt.subtract(alluseAmt) : alluseAmt.subtract(useAmt);
                for (DynamicObject creditUse : creditLimitUses) {
                    BigDecimal creditUseAmt = BigDecimal.ZERO;
                    if (useAmt.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                    BigDecimal returnAmt = creditUse.getBigDecimal("returnamt");
                    BigDecimal oldAmt = creditUse.getBigDecimal(amField);
                    // Each record touched gets the new business amount, even when it ends up
                    // unchanged.
                    creditUse.set("bizcreditamount", newAmount);
                    if (isAdd) {
                        DynamicObject creditType = creditUse.getDynamicObject("credittype");
                        // Each record can grow only by what is available for its own type and org;
                        // a record with nothing available is skipped.
                        BigDecimal creditLimitTypeAmt = CreditLimitHelper.getCreditLimitAvarAmt(creditLimit, creditType != null ?
                                creditType.getLong("id") : 0L, creditUse.getDynamicObject("org").getLong("id"), null);
                        if (creditLimitTypeAmt.compareTo(BigDecimal.ZERO) == 0) {
                            logger.info("可改大额度为0");
                            continue;
                        }
                        // When enough is available the record takes the whole remaining change and
                        // keeps its ratio.
                        if (creditLimitTypeAmt.compareTo(useAmt) >= 0) {
                            creditUse.set(amField, creditUse.getBigDecimal(amField).add(useAmt));
                            creditUseAmt = useAmt;
                        } else {
                            // Otherwise the record takes what is available and its ratio is
                            // recomputed. Example: 300 plus 50 available gives 350; with 2000 ×
                            // 0.5 = 1000, the ratio is 35.00000000 and the amount 1000 × 0.35 =
                            // 350.
                            creditUse.set(amField, creditUse.getBigDecimal(amField).add(creditLimitTypeAmt));
                            BigDecimal ratio = creditUse.getBigDecimal(amField).multiply(Constants.ONE_HUNDRED).
                                    divide(newAmount.multiply(rate), 8, RoundingMode.DOWN);
                            creditUse.set("creditratio", ratio);
                            creditUse.set(amField, newAmount.multiply(rate).multiply(ratio.divide(Constants.ONE_HUNDRED, 6,
                                    RoundingMode.DOWN)));
                            // The limit takes what the record took.
                            creditUseAmt = creditUse.getBigDecimal(amField).subtract(oldAmt);
                            // The bean carries the last lowered ratio back to the caller.
                            useBean.setCreditRatio(ratio);
                        }
                    } else {
                        // 减少最多减到返还金额为准
                        BigDecimal minAmount = creditUse.getBigDecimal(amField).subtract(returnAmt);
                        if (minAmount.compareTo(BigDecimal.ZERO) == 0) {
                            logger.info("占用单已全部返还");
                            continue;
                        }
                        // Reductions stop at returnamt, and a record with nothing above its
                        // returns is skipped. A record that can take the whole reduction keeps its ratio.
                        if (minAmount.compareTo(useAmt) >= 0) {
                            creditUse.set(amField, creditUse.getBigDecimal(amField).add(useAmt.negate()));
                            creditUseAmt = useAmt.negate();
                        } else {
                            // Down to the returned amount.
                            creditUse.set(amField, returnAmt);
                            BigDecimal ratio = creditUse.getBigDecimal(amField).multiply(Constants.ONE_HUNDRED)
                                    .divide(newAmount.multiply(rate), 8, RoundingMode.DOWN);
                            creditUse.set("creditratio", ratio);
                            creditUse.set(amField, newAmount.multiply(rate).multiply(ratio.divide(Constants.ONE_HUNDRED, 6,
                                    RoundingMode.DOWN)));
                            creditUseAmt = creditUse.getBigDecimal(amField).subtract(oldAmt);
                            useBean.setCreditRatio(ratio);
                        }
                    }
                    // The record's change is taken off what is still left to spread; once that
                    // reaches zero the loop stops.
                    useAmt = useAmt.subtract(creditUseAmt.abs());
                    // realamt follows amount plus preamount less returns, whichever field changed.
                    creditUse.set("realamt", creditUse.getBigDecimal("amount")
                            .add(creditUse.getBigDecimal("preamount"))
                            .subtract(creditUse.getBigDecimal("returnamt")));
                    newUpdateCreditUse.add(creditUse);
                    // 更新额度单金额
                    if (BigDecimal.ZERO.compareTo(creditUseAmt) != 0) {
                        updateCreditLimit = true;
                        CreditLimitHelper.handleCreditLimtByType(creditLimit, creditUse, creditUseAmt, useBean.getPreOccupy());
                    }
                }
                if (updateCreditLimit) {
                    // Limit and records are saved separately for each group, after all of its
                    // records are processed.
                    SaveServiceHelper.save(new DynamicObject[]{creditLimit});
                }
                if (newUpdateCreditUse.size() > 0) {
                    SaveServiceHelper.save(newUpdateCreditUse.toArray(new DynamicObject[0]));
                }
            }
        });
        return useBean;
    }


    /**
     * 根据来源单据类型以及主键id,拼装filter
     */
    private QFilter[] getCreditUseFilter(String entityName, Long pkId, String billStatus) {
        // Wraps the single type and id in one-element sets so the batch filter builder can be
        // reused.
        return getBatchCreditUseFilter(new HashSet<String>() {{
            add(entityName);
        }}, new HashSet<Long>() {{
            add(pkId);
        }}, billStatus);
    }

    /**
     * 根据来源单据类型以及主键id,拼装filter
     */
    private QFilter[] getBatchCreditUseFilter(Set<String> entityNames, Set<Long> pkIds,
                                              String billStatus) {
        // Returned as an array, so the three conditions apply together: source type in the set,
        // bill id in the set, and the given status.
        QFilter sourceTypeFilter = new QFilter("sourcetype", "in", entityNames);
        QFilter sourceIdFilter = new QFilter("sourcebillid", "in", pkIds);
        QFilter billStatusFilter = new QFilter("billstatus", "=", billStatus);
        return new QFilter[]{sourceTypeFilter, sourceIdFilter, billStatusFilter};
    }

    /**
     * 根据授信id获得授信对象
     */
    private DynamicObject getCreditLimit(Object creditLimitId) {
        // Loads the full limit bill by primary key.
        return TmcDataServiceHelper.loadSingle(creditLimitId,
                "cfm_creditlimit");
    }

    /**
     * 获取真正的授信额度单（考虑到额度合并情况）
     */
    private DynamicObject getRealCreditLimitById(Object creditLimitId) {
        // Loads the limit and follows any merge to the bill that now carries the amounts.
        DynamicObject creditLimit = getCreditLimit(creditLimitId);
        return getRealCreditLimit(creditLimit);
    }

    /**
     * 获取实际额度单
     */
    private DynamicObject getRealCreditLimit(DynamicObject creditLimit) {
        // Follows merges recursively until a limit that is not a merged source is reached.
        // Example: A merged into B, and B merged into C, resolves A to C.
        if (creditLimit.getBoolean("ismergesrc")) {
            DynamicObject targetCredit = CreditLimitHelper.getMergeTargetCredit(creditLimit);
            return getRealCreditLimit(targetCredit);
        } else {
            return creditLimit;
        }
    }

    /**
     * 授信类别操作
     */
    private static void updateCreditVariety(Long creditTypeId, CreditVarietyOperation operation) {
        // The type is loaded before locking only to name it in the failure message; the operation
        // key names the lock and also appears in that message.
        String opKey = "save";
        DynamicObject creditType = TmcDataServiceHelper.loadSingle(creditTypeId,
                "cfm_credittype");
        // A lock held elsewhere fails at once with the type number, without waiting.
        boolean isGetLock = MutexServiceHelper.request(creditTypeId.toString(),
                "cfm_credittype", opKey);
        if (!isGetLock) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("%1$s授信类别失败, 授信类别%2$s正在被更新, 请稍后重试。",
                            "CreditLimitService_17", "tmc-creditm-business", new Object[0]),
                    opKey, creditType.getString("number")));
        }
        try {
            // The operation's boolean result is not used here. The type is loaded again under the
            // lock, so a change that another caller saved meanwhile is kept.
            operation.doOperation(TmcDataServiceHelper.loadSingle(creditTypeId, "cfm_credittype"));
        } catch (Exception e) {
            throw e;
        } finally {
            // Released in finally so an exception thrown by the operation does not leave the type
            // locked.
            if (isGetLock) {
                MutexServiceHelper.release(creditTypeId.toString(),
                        "cfm_credittype", opKey);
            }
        }

    }

    /**
     * Callback for handleCreditLimit: receives the (real limit, records) groups while the limits
     * are locked.
     */
    interface CreditLimitOperation {
        void doOperation(List<Pair<DynamicObject, List<DynamicObject>>> creditPairs);
    }

    /**
     * Callback for updateCreditVariety; it returns whether the type was changed and saved.
     */
    interface CreditVarietyOperation {
        boolean doOperation(DynamicObject creditType);
    }
}
