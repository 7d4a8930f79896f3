/*
 * Decides whether amounts held on a credit limit may be released. The limit must be audited and
 * not closed; failing either records one message and skips the remaining checks for that bill.
 * Otherwise, release is allowed only when at least one audited credit-use bill references the
 * limit.
 */
package kd.tmc.creditm.business.validate.creditlimit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class CreditLimitReleaseAmtValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sels = super.getSelector();
        sels.add("status");
        sels.add("isclose");
        return sels;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject creditBill = dataEntity.getDataEntity();
            // Status is tested first, so a limit that is both unaudited and closed gets only the
            // status message.
            if (!BillStatusEnum.AUDIT.getValue().equals(creditBill.getString("status"))) {
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditLimitReleaseAmtValidator_0.loadKDString());
                continue;
            } else if (creditBill.getBoolean("isclose")) {
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditLimitReleaseAmtValidator_1.loadKDString());
                continue;
            }

            // 额度单存在已审核的使用单才允许释放
            boolean isUsed = TmcDataServiceHelper.exists("cfm_credituse", new QFilter[]{
                    new QFilter("creditlimit", "=", creditBill.getPkValue()),
                    new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
            });
            // exists is given both filters together, so a limit whose uses are all unaudited is
            // rejected here, just like one with no uses.
            if (!isUsed) {
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditLimitReleaseAmtValidator_2.loadKDString());
            }
        }
    }
}
