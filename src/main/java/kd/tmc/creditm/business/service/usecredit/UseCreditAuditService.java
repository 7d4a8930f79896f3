/*
 * Applies audited use-credit bills to credit limits and to the business bills they are bound to.
 * For each bill, process first adds a release bill's amount to its root lock bill and returns that
 * amount to the credit limit. It then registers a usage for lock bills of a configured business
 * type, writes the amount back to the credit framework for bills bound to a credit limit, and puts
 * the credit reference on the bound business bill. Usage confirmations are gathered per bound bill
 * and confirmed after every bill has been handled.
 */
package kd.tmc.creditm.business.service.usecredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 审核后，更新额度状态和申请额度的占用相关信息；
 * 根据业务单据属性定义，将占用额度单据更新到对应的业务单据的上；
 * 解锁单据的情况，更新对应的锁定单据信息，并获取额度，将被释放的额度释放到对应的授信额度框架和额度限制上。
 */
public class UseCreditAuditService extends AbstractTmcBizOppService {
    
    @Override
    public List<String> getSelector() {
        // Each added field is read by process or one of its helpers, so a field must stay listed
        // while that code reads it.
        List<String> sel = super.getSelector();
        sel.add("creditamount");
        sel.add("creditrate");
        sel.add("discreditamount");
        sel.add("releaseamount");
        sel.add("rootid");
        sel.add("bindid");
        sel.add("bizdate");
        sel.add("currency");
        sel.add("changetype");
        sel.add("bizbilltype");
        sel.add("businesscode");
        sel.add("contractno");
        sel.add("org");
        sel.add("finorginfo");
        sel.add("businessamount");
        sel.add("credittype");
        sel.add("creditproduct");
        sel.add("expiredate");
        sel.add("startdate");
        sel.add("bizbillid");
        sel.add("bizentryid");
        sel.add("banktype");
        return sel;
    }

    @Override
    public void process(DynamicObject[] entitys) throws KDException {
        List<CreditLimitInfo> infos = new ArrayList<>(entitys.length);
        for (DynamicObject entity : entitys) {
            BigDecimal currentRelease = entity.getBigDecimal("releaseamount");// 本次解锁金额
            String changeType = entity.getString("changetype");
            DynamicObject useCredit = null;
            // For lock bills useCredit stays null, and releaseCreditLimit then leaves the
            // last-release flag unset.
            if (Objects.equals(changeType, UseCreditChangeTypeEnum.RELEASE.getValue())) {
                // This must run before releaseCreditLimit, which reads the updated released total.
                // rootid holds the id of the original lock bill and is parsed as a Long, so it
                // must be numeric.
                useCredit = updateReleaseAmount(currentRelease, entity.getString("rootid"));
            }
            releaseCreditLimit(entity, useCredit);
            CreditLimitInfo bean = creditLimit(entity);
            // Collects the bound-bill ids gathered so far, so that two audited bills bound to the
            // same business bill, such as two entries of one bill, yield one confirmation.
            Set<Long> billIds = infos.stream().map(info -> info.getId()).collect(Collectors.toSet());
            // 只保存一次额度占用数据
            if (null != bean && !billIds.contains(bean.getId()))
                infos.add(bean);
            // 根据不同的 entity 的 原单类型和业务自行，处理相关数据；
            updateCreditFrameWork(entity);
            updateBizBillCredit(entity);
        }
        // 确认额度占用
        for(CreditLimitInfo info : infos) {
            CreditLimitService creditLimitService = new CreditLimitService();
            creditLimitService.confirmCreditLimit(info);
        }
    }

    /**
     * Acts only when the bill is bound to a credit limit. bindid is then that limit's id, and its
     * org and credit type, together with the framework in contractno and creditamount, are passed
     * to the framework write-back. A non-numeric bindid makes Long.parseLong throw
     * NumberFormatException.
     */
    private void updateCreditFrameWork(DynamicObject data) {
        String bizType = data.getString("bizbilltype");
        if (!"cfm_creditlimit".equals(bizType)) {
            return;
        }
        String bindId = data.getString("bindid");
        DynamicObject frameWork = data.getDynamicObject("contractno");
        DynamicObject creditLimit = QueryServiceHelper.queryOne("cfm_creditlimit", "id,org,credittype", new QFilter[]{new QFilter("id", "=", Long.parseLong(bindId))});
        CreditFrameworkHelper.creditWriteBackFrame(frameWork.getLong("id"), 
                creditLimit.getLong("org"), creditLimit.getLong("credittype"), data.getBigDecimal("creditamount"));
    }

    /**
     * Writes contractno onto the credit field of the bound business bill. Without a use config,
     * the field name stays "creditlimit" on the head of the bill of entity bizbilltype.
     */
    private void updateBizBillCredit(DynamicObject data) {
        // 其他的不进行处理
        String bizType = data.getString("bizbilltype");
        // Bills of type other have no bound business bill to write to.
        if ("other".equals(bizType)) {
            return;
        }
        // 根据bizBillType 找到对应的额度字段；
        DynamicObject useConfig = UseCreditHelper.getUseConfig(bizType);
        // If a use config exists, its creditprop replaces this default field name.
        String creditProp = "creditlimit";
        if (EmptyUtil.isNoEmpty(useConfig)) {
            creditProp = useConfig.getString("creditprop");
        }
        // 根据 bindid 和 bizBillEntryId 通过配置的单据编码更新对应属性的值为当前的额度id
        long bizBillId = data.getLong("bindid");
        QFilter filter = new QFilter("id", "=", bizBillId);
        String creditEntry = EmptyUtil.isNoEmpty(useConfig) ? useConfig.getString("creditentry") : null;
        // Narrows the load to the matching entry only when the config names an entry collection
        // and the bill carries an entry id. Otherwise the filter matches the bill by id alone.
        if (EmptyUtil.isNoEmpty(creditEntry) && EmptyUtil.isNoEmpty(data.getLong("bizentryid"))) {
            filter.and(creditEntry, "=", data.getLong("bizentryid"));
        }
        // 获取实体名称
        String entityNumber = EmptyUtil.isNoEmpty(useConfig) ? useConfig.getDynamicObject("biztype").getString("number") : bizType;
        DynamicObject bizBill = TmcDataServiceHelper.loadSingle(entityNumber, 
                creditProp + ",modifytime,modifier", new QFilter[]{filter});
        if (EmptyUtil.isEmpty(bizBill)) {
            return;
        }
        // 如果是分录则需要取分录数据
        if (EmptyUtil.isNoEmpty(creditEntry)) {
            DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection(creditEntry);
            // Picks the entry whose id equals bizentryid. If none matches, no credit field is set,
            // but the modify stamp below is still written and saved.
            DynamicObject entry = entrys.stream().filter(e -> data.getLong("bizentryid") == e.getLong("id")).findFirst().orElse(null);
            if (entry != null) {
                // The configured property carries the entry prefix. For example, creditentry
                // "entry" and creditprop "entry.creditlimit" give "creditlimit", the field name
                // inside the entry.
                creditProp = creditProp.replace(creditEntry, "").replace(".", "");
                entry.set(creditProp, data.get("contractno"));
            }
        } else {
            bizBill.set(creditProp, data.get("contractno"));
        }
        // Stamps the modify time and the current user before the bill is written back.
        bizBill.set("modifytime", DateUtils.getCurrentTime());
        bizBill.set("modifier", RequestContext.get().getCurrUserId());
        SaveServiceHelper.update(bizBill);
    }

    /**
     * 额度登记处理
     * @return 锁定单需要确认的额度占用信息，其他情况返回 null
     */
    private CreditLimitInfo creditLimit(DynamicObject data) {

        String changeType = data.getString("changetype");
        // Bills bound to nothing or to a credit limit register no usage, so they add nothing to
        // the confirmation list.
        if ("other".equals(data.getString("bizbilltype")) || "cfm_creditlimit".equals(data.getString("bizbilltype"))) {
            return null;
        }
        // Only lock bills register usage. Release bills were already handled by
        // releaseCreditLimit.
        if (UseCreditChangeTypeEnum.LOCK.getValue().equals(changeType)) {
            // 获取模板其他要素
            DynamicObject useConfig = UseCreditHelper.getUseConfig(data.getString("bizbilltype"));
            // Without a use config there is no entity name or pre-occupy flag, so no usage is
            // registered and nothing is confirmed.
            if (EmptyUtil.isEmpty(useConfig)) {
                return null;
            }
            CreditLimitService creditLimitService = new CreditLimitService();
            DynamicObject contractNo = data.getDynamicObject("contractno");
            String bindId = data.getString("bindid");
            String entityName = useConfig.getDynamicObject("biztype").getString("number");
            boolean isPre = useConfig.getBoolean("ispre");
            if (EmptyUtil.isNoEmpty(contractNo) && EmptyUtil.isNoEmpty(bindId)) {
                // 获取业务单据分录Id
                long bizEntryId = data.getLong("bizentryid");
                // 保存的用信单在审核时，不插入占用信息（待提交时，统一补写占用数据）
                boolean isCreditUseBill = CreditlimitHelper.isExistBillCredituse(contractNo.getLong("id"), 
                        Long.parseLong(bindId), EmptyUtil.isNoEmpty(bizEntryId) ? bizEntryId : Long.parseLong(bindId),
                        BillStatusEnum.SAVE.getValue());
                // When a saved-status usage already exists for this credit limit, bound bill and
                // entry, registration is skipped; the check uses bindid as the entry id when
                // bizentryid is empty. The CreditLimitInfo below is returned either way.
                if (!isCreditUseBill) {
                    CreditLimitUseBean useBean = new CreditLimitUseBean();
                    useBean.setPkId(Long.parseLong(bindId));
                    useBean.setEntityName(entityName);
                    useBean.setSourceBillEntryId(data.getLong("bizentryid"));
                    useBean.setOrgId(data.getDynamicObject("org").getLong("id"));
                    useBean.setFinOrgId(data.getDynamicObject("finorginfo").getLong("id"));
                    useBean.setCurrencyId(data.getDynamicObject("currency").getLong("id"));
                    // 如果 credittype 有值，则设置授信类型，否则不设置
                    if (EmptyUtil.isNoEmpty(data.getDynamicObject("credittype"))) {
                        useBean.setCreditTypeId(data.getDynamicObject("credittype").getLong("id"));
                    }
                    useBean.setCreditVariety(data.getString("creditproduct"));
                    useBean.setCreditFinType(data.getString("banktype"));
                    BigDecimal amount = data.getBigDecimal("creditamount");
                    BigDecimal useAmount = data.getBigDecimal("businessamount");
                    useBean.setBizAmt(useAmount);// 业务单据本次用信金额
                    // The ratio is the percent of the business amount covered by credit, rounded
                    // down to 6 decimals. For example, creditamount 800 and businessamount 1000
                    // give 800 × 100 / 1000 = 80.000000. A zero businessamount makes
                    // BigDecimal.divide throw ArithmeticException.
                    useBean.setCreditRatio(amount.multiply(Constants.ONE_HUNDRED)
                            .divide(useAmount, 6, BigDecimal.ROUND_DOWN));// 保留6位小数
                    useBean.setMaxAmt(useAmount);
                    useBean.setStartDate(data.getDate("startdate"));
                    useBean.setEndDate(data.getDate("expiredate"));
                    useBean.setCreditLimitNo(contractNo.getString("number"));
                    useBean.setPreOccupy(isPre);

                    creditLimitService.autoUseCreditLimit(useBean);
                }
            }
            // This bean is returned even when contractno or bindid is empty, so process still
            // confirms the bound bill.
            CreditLimitInfo bean = new CreditLimitInfo();
            bean.setId(data.getLong("bindid"));
            bean.setBillno(data.getString("businesscode"));
            bean.setCreatetime(data.getDate("bizdate"));
            bean.setPreOccupy(isPre);
            bean.setEntityName(entityName);
            return bean;
        }
        return null;
    }

    /**
     * For release bills, returns releaseamount to the credit limit under the bound bill id, with
     * this bill's primary key as the returning bill.
     */
    private void releaseCreditLimit(DynamicObject data, DynamicObject useCredit) {
        String changeType = data.getString("changetype");
        if (Objects.equals(changeType, UseCreditChangeTypeEnum.RELEASE.getValue())) {
            CreditLimitService creditLimitService = new CreditLimitService();
            ReturnCreditLimitInfo bean = new ReturnCreditLimitInfo();
            bean.setId(data.getLong("bindid"));
            bean.setEntityName("cfm_use_credit");
            bean.setReturnAmt(data.getBigDecimal("releaseamount"));
            bean.setReturnBillId((Long) data.getPkValue());
            bean.setReturnTime(data.getDate("bizdate"));
            if (useCredit != null) {
                // Marks the release as last when the root's released total now equals its business
                // amount. For example, business amount 1000, 600 released before and 400 now gives
                // 1000 = 1000, so last is true.
                bean.setLast(useCredit.getBigDecimal("amountreleased").compareTo(useCredit.getBigDecimal("businessamount")) == 0);
            }
            // The bill's own entity type name is passed as the previous entity name.
            bean.setPreEntityName(data.getDynamicObjectType().getName());
            creditLimitService.returnCreditLimit(bean);
        }
    }

    /**
     * Adds the release amount to both released totals of the root lock bill and saves the root at
     * once, before the credit limit is returned. The same amount goes into the currency total,
     * with no conversion.
     */
    private DynamicObject updateReleaseAmount(BigDecimal currentRelease, String rootId) {
        DynamicObject useCredit = UseCreditHelper.loadSingleUseCreditById(Long.valueOf(rootId));
        useCredit.set("amountreleased", useCredit.getBigDecimal("amountreleased").add(currentRelease));
        useCredit.set("curcyamountreleased", useCredit.getBigDecimal("curcyamountreleased").add(currentRelease));
        SaveServiceHelper.update(useCredit);
        return useCredit;
    }
}
