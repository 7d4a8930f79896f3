/*
 * Checks credit-occupation bills before unaudit. A bill whose biz bill type is neither "other" nor
 * "cfm_creditlimit" gets an error. An "other" bill of the lock change type gets an error when any
 * release bill of the same entity type has this bill's primary key as its rootid.
 */
package kd.tmc.creditm.business.validate.usecredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 授信占用反审核校验器
 */
public class UseCreditUnAuditValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the properties read during validation to the parent's field list.
     */
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("changetype");
        sel.add("bizbilltype");
        sel.add("bindid");
        sel.add("releaseamount");
        sel.add("discreditamount");
        sel.add("creditamount");
        sel.add("rootid");
        sel.add("contractno");
        return sel;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String bizType = data.getString("bizbilltype");
            // Only these two biz bill types may be unaudited; any other type fails here without
            // further checks.
            if (!"other".equals(bizType) && !"cfm_creditlimit".equals(bizType)){
                addErrorMessage(dataEntity, CreditmBusResourceEnum.UseCreditUnAuditValidator_0.loadKDString());
            }else if ("other".equals(bizType) && UseCreditChangeTypeEnum.LOCK.getValue().equals(data.getString("changetype"))) {
                // The release lookup matches rootid against this bill's primary key, converted to
                // a string, and keeps only the release change type.
                QFilter qFilter = new QFilter("rootid", "=", data.getPkValue() + "");
                qFilter.and(new QFilter("changetype", "=", UseCreditChangeTypeEnum.RELEASE.getValue()));
                // An existence query on this bill's own entity type is enough, because a single
                // matching release blocks the unaudit.
                boolean isRelease = TmcDataServiceHelper.exists(data.getDataEntityType().getName(), new QFilter[]{qFilter});
                if (isRelease){
                    addErrorMessage(dataEntity, CreditmBusResourceEnum.UseCreditUnAuditValidator_1.loadKDString());
                }
            }
        }
    }
}
