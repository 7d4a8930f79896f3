/*
 * On submit, registers and confirms credit usage for lock bills whose type is other, and fills in
 * the registrant when it is missing. After all bills are handled, it deletes credit-limit usage
 * records for the bound bills' entries, grouped by bound bill id. Lock bills of configured types
 * are left to the audit service, which skips type other.
 */
package kd.tmc.creditm.business.service.usecredit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存/暂存的锁定单提交后生成占用数据
 */
public class UseCreditSubmitService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] datas) throws KDException {
        // Maps each bound bill id, as text, to the entry ids submitted for it. Several bills of
        // the same bound bill thus lead to one deletion call.
        Map<String, Set<Long>> bindEntryIdMap = new HashMap<>(datas.length);
        for (DynamicObject data : datas) {
            creditLimit(data);
            if (EmptyUtil.isEmpty(data.getDynamicObject("registrant"))) {
                data.set("registrant", RequestContext.get().getCurrUserId());
            }
            // Bills without an entry id add nothing to the map, so no usage is deleted for them.
            if (EmptyUtil.isNoEmpty(data.getLong("bizentryid"))) {
                Set<Long> entrySet = bindEntryIdMap.getOrDefault(data.getString("bindid"), new HashSet<>());
                entrySet.add(data.getLong("bizentryid"));
                bindEntryIdMap.put(data.getString("bindid"), entrySet);
            }
        }

        // Deletion runs only after every bill has been through creditLimit.
        for (Map.Entry<String, Set<Long>> entry : bindEntryIdMap.entrySet()) {
            CreditLimitServiceHelper.deleteCreditLimitUse(Long.parseLong(entry.getKey()), entry.getValue());
        }
    }

    /**
     * 用信单提交/暂存提交后，补写额度占用信息
     */
    private void creditLimit(DynamicObject data) {
        DynamicObject contractNo = data.getDynamicObject("contractno");
        String bindId = data.getString("bindid");
        String changeType = data.getString("changetype");
        // Returns unless the bill is a lock bill and its type is other. The usage is then recorded
        // against the use-credit bill itself.
        if (!UseCreditChangeTypeEnum.isLock(changeType) || !"other".equals(data.getString("bizbilltype"))) {
            return;
        }
        CreditLimitService creditLimitService = new CreditLimitService();
        if (EmptyUtil.isNoEmpty(contractNo) && EmptyUtil.isNoEmpty(bindId)) {
            // Looks up an existing usage for the bound bill under cfm_use_credit, with bindid also
            // given as the entry id.
            DynamicObject creditUseBill = CreditLimitHelper.getCreditUseBill(Long.parseLong(bindId), "cfm_use_credit", Long.parseLong(bindId));
            // 已存在占用信息则不补写此占用
            if (EmptyUtil.isEmpty(creditUseBill)) {
                CreditLimitUseBean useBean = new CreditLimitUseBean();
                useBean.setPkId(Long.parseLong(bindId));
                useBean.setEntityName("cfm_use_credit");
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
                // Uses the same rounded-down percent as the audit service. For example, 800 of
                // 1000 gives 80.000000, and a zero businessamount makes the division throw
                // ArithmeticException.
                useBean.setCreditRatio(amount.multiply(Constants.ONE_HUNDRED)
                        .divide(useAmount, 6, BigDecimal.ROUND_DOWN));// 保留6位小数
                useBean.setMaxAmt(useAmount);
                useBean.setStartDate(data.getDate("startdate"));
                useBean.setEndDate(data.getDate("expiredate"));
                useBean.setCreditLimitNo(contractNo.getString("number"));
                // Pre-occupy is fixed to false, whereas the audit service takes it from the use
                // config.
                useBean.setPreOccupy(false);
                creditLimitService.autoUseCreditLimit(useBean);
            }
            // Confirms right away, for each bill, even when a usage already existed. It uses
            // billno, whereas the audit service uses businesscode.
            CreditLimitInfo bean = new CreditLimitInfo();
            bean.setId(data.getLong("bindid"));
            bean.setBillno(data.getString("billno"));
            bean.setEntityName("cfm_use_credit");
            bean.setCreatetime(data.getDate("bizdate"));
            creditLimitService.confirmCreditLimit(bean);
        }
    }
}
