/*
 * On unsubmit, cancels the limit occupation of each use-credit record that is both a lock change
 * and of business bill type "other", bound by its bindid under the cfm_use_credit entity name. All
 * other records are left untouched here.
 */
package kd.tmc.creditm.business.service.usecredit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.model.CreditLimitInfo;

/**
 * @description: 老品反提交时，业务操作服务  <br>
 */
public class UseCreditUnSubmitService extends AbstractTmcBizOppService {
    /**
     *主方法，在此进行表单数据处理
     * @param entitys
     * @throws KDException
     */
    @Override
    public void process(DynamicObject[] entitys) throws KDException {
        // 遍历每个单据进行处理

        for(DynamicObject entity : entitys) {
            // Both conditions must hold. A lock record for any other business bill type is
            // skipped.
            if (UseCreditChangeTypeEnum.LOCK.getValue().equals(entity.getString("changetype")) &&
                    "other".equals(entity.getString("bizbilltype"))) {
                CreditLimitInfo creditLimitCancelBean = new CreditLimitInfo();
                creditLimitCancelBean.setId(entity.getLong("bindid"));
                creditLimitCancelBean.setEntityName("cfm_use_credit");
                CreditLimitService creditLimitService = new CreditLimitService();
                creditLimitService.cancelCreditLimit(creditLimitCancelBean);
            }
        }

    }
}
