/*
 * Sets defaults on use-credit bills before save, changing each bill of the batch in place.
 */
package kd.tmc.creditm.business.service.usecredit;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class UseCreditSaveService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 锁定单清零释放金额；未填登记人时默认取当前用户
        for (DynamicObject dataEntity : dataEntities) {
            String type = dataEntity.getString("changetype");
            if (UseCreditChangeTypeEnum.LOCK.getValue().equals(type)) {
                // A lock bill thus starts with zero released. Release audits add to this total and
                // compare it with businessamount to find the last release.
                dataEntity.set("releaseamount", BigDecimal.ZERO);
                dataEntity.set("amountreleased", BigDecimal.ZERO);
            }
            if (EmptyUtil.isEmpty(dataEntity.getDynamicObject("registrant"))) {
                dataEntity.set("registrant", RequestContext.get().getCurrUserId());
            }
        }
    }
}
