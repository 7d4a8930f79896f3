/*
 * Decides whether a credit limit may be changed. The limit must be open and in audited status, and
 * CreditlimitApplyHelper.getCreditLimitApplyBill must find no application bill tied to it. Both
 * checks run for every bill, so one bill may collect two messages.
 */
package kd.tmc.creditm.business.validate.creditlimit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.creditm.business.helper.CreditlimitApplyHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度单-变更操作校验器
 *
 */
public class CreditLimitChangeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isclose");
        selector.add("status");
        selector.add("number");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject data = entity.getDataEntity();
            // status is compared with equals against the audit value, so a null status or any
            // other value is rejected, just like a closed limit.
            if(data.getBoolean("isclose") || !BillStatusEnum.AUDIT.getValue().equals(data.get("status"))){
                addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitChangeValidator_0.loadKDString());
            }
            //检查是否存在关联该额度单的授信申请单
            DynamicObject applyBill = CreditlimitApplyHelper.getCreditLimitApplyBill(data.getLong("id"), 0L);
            // The message names both the limit number and the application found, using a resource
            // key shared with the application submit check.
            if (EmptyUtil.isNoEmpty(applyBill)) {
                addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_30.loadKDString(
                        data.getString("number"), applyBill.getString("billno")));
            }
        }
    }

}
