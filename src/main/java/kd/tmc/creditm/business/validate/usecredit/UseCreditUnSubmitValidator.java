/*
 * Checks credit-occupation bills before they are withdrawn. For each bill of biz bill type
 * "other", it queries release bills of the same entity type whose rootid is this bill's primary
 * key and whose status is anything but saved. A lock bill with at least one such release gets an
 * error, and bills of other types pass.
 */
package kd.tmc.creditm.business.validate.usecredit;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description 授信占用单撤回校验器
 */
public class UseCreditUnSubmitValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the properties read during validation to the parent's field list.
     */
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("changetype");
        sel.add("bizbilltype");
        sel.add("bindid");
        return sel;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if ("other".equals(data.getString("bizbilltype"))) {
                // Excludes releases still in the saved state, so only releases that have been
                // submitted or moved further block the withdrawal.
                QFilter qFilter = new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue());
                qFilter.and(new QFilter("rootid", "=", data.getPkValue() + ""));
                qFilter.and(new QFilter("changetype", "=", UseCreditChangeTypeEnum.RELEASE.getValue()));
                // The query runs for every "other" bill, including non-lock ones; the change-type
                // test happens afterwards, so non-lock bills always pass.
                DynamicObjectCollection releaseUses = QueryServiceHelper.query(data.getDataEntityType().getName(), "billstatus", qFilter.toArray());
                // 当单据为锁定单且存在非暂存的释放单时不可撤回
                if (Objects.equals(data.get("changetype"), UseCreditChangeTypeEnum.LOCK.getValue()) && !releaseUses.isEmpty()){
                    addErrorMessage(dataEntity, ResManager.loadKDString("已存在该占用单的释放单，不能撤回。", "UseCreditUnSubmitValidator_0", "tmc-creditm-business", new Object[0]));
                }
            }
        }
    }
}
