/*
 * Decides whether a credit limit may be merged. The limit must be audited and not closed, and
 * CreditlimitApplyHelper.getCreditLimitApplyBill must find no application bill tied to it. The two
 * checks run independently, so a bill may collect two messages.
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
 * 授信额度单-授信合并操作校验器
 *
 */
public class CreditLimitMergeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("bank");
        selector.add("currency");
        selector.add("status");
        selector.add("isclose");
        selector.add("ismergenew");
        selector.add("number");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject data = entity.getDataEntity();
            // A null status fails the equals test and is rejected like any non-audited one.
            if (!BillStatusEnum.AUDIT.getValue().equals(data.get("status"))
                    || data.getBoolean("isclose")) {
                addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitMergeValidator_1.loadKDString());
            }
            //检查是否存在关联该额度单的授信申请单
            DynamicObject applyBill = CreditlimitApplyHelper.getCreditLimitApplyBill(data.getLong("id"), 0L);
            // The message names the limit number and the application found, reusing the
            // application submit resource key. The helper is called with the same arguments as in
            // the change check.
            if (EmptyUtil.isNoEmpty(applyBill)) {
                addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_30.loadKDString(
                        data.getString("number"), applyBill.getString("billno")));
            }
        }
    }

}
