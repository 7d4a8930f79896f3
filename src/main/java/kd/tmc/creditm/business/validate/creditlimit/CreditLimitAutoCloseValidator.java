/*
 * Guards the automatic close of a credit limit. A limit whose end date is still after the current
 * date, or whose status is not audited, is rejected; both messages can be recorded for the same
 * bill.
 */
package kd.tmc.creditm.business.validate.creditlimit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 授信额度单-自动关闭操作校验器
 *
 */
public class CreditLimitAutoCloseValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("number");
        selector.add("enddate");
        selector.add("status");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject creditLimit = entity.getDataEntity();
            // The bill number is read once and used in both messages. Only a strictly later end
            // date blocks closing: an end date equal to DateUtils.getCurrentDate() compares as 0
            // and passes.
            String billNo = creditLimit.getString("number");
            //单据有效期在当前日期后，则不允许使用该操作。
            if (creditLimit.getDate("enddate").compareTo(DateUtils.getCurrentDate()) > 0) {
                addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitAutoCloseValidator_01.loadKDString(billNo));
            }
            //单据审核状态，不为“审核”时，不允许关闭单据。
            if (!BillStatusEnum.isAudit(creditLimit.getString("status"))) {
                addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitAutoCloseValidator_02.loadKDString(billNo));
            }

        }
    }
}
