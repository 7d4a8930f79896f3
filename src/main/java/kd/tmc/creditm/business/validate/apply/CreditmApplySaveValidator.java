/*
 * Checks credit application bills on save; bills without a credit limit are skipped. For each
 * remaining bill, an existing application found for the same limit is reported with its bill
 * number. A limit that is not audited, or is closed, is also reported. Both checks run, so one
 * bill can receive two messages.
 */
package kd.tmc.creditm.business.validate.apply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.creditm.business.helper.CreditlimitApplyHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditmApplySaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("creditlimit");
        return sel;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject limit = data.getDynamicObject("creditlimit");
            if (EmptyUtil.isEmpty(limit)) {
                continue;
            }
            // The lookup is passed both the limit id and this bill's own id. Any non-empty result
            // is reported with the limit number and the found bill's billno.
            DynamicObject applyBill = CreditlimitApplyHelper.getCreditLimitApplyBill(limit.getLong("id"), data.getLong("id"));
            if (EmptyUtil.isNoEmpty(applyBill)) {
                    this.addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplySubmitValidator_30.loadKDString(limit.getString("number"),applyBill.getString("billno")));
            }
            // One message covers both an unaudited limit and a closed limit.
            if (!BillStatusEnum.isAudit(limit.getString("status")) || limit.getBoolean("isclose")) {
                this.addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplySubmitValidator_29.loadKDString()); // 授信额度非已审核或已关闭，不允许申请。
            }
        }
    }
}
