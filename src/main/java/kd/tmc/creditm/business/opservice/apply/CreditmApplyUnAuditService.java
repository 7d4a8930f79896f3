/*
 * Reverses an application's audit by restoring its linked credit limit from the history version
 * saved when it was audited. ADD applications are skipped. For a renewal only the end date is
 * restored; for adjust and join the org entries are rebuilt from that version; for any other
 * recognised type creditmApplyChange is applied with the version as source. All restored limits
 * are written in one batch update.
 */
package kd.tmc.creditm.business.opservice.apply;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.creditm.business.helper.CreditlimitApplyHelper;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;

/**
 * 授信申请单反审核
 */
public class CreditmApplyUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("applytype");
        sel.add("creditlimit");
        sel.add("isframework");
        return sel;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> limits = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // 新增类型不处理，其余类型按授信上一版本还原
            String applyType = dataEntity.getString("applytype");
            if (CreditmApplyTypeEnum.isAdd(applyType)) {
                continue;
            }
            if (CreditmApplyTypeEnum.isApplyTypes(applyType)) {
                DynamicObject limit = dataEntity.getDynamicObject("creditlimit");
                // The previous version is fetched before the limit is reloaded, from the entity
                // that the audit saved it from and the limit is reloaded from: the framework view
                // when isframework is set.
                String limitEntity = dataEntity.getBoolean("isframework") ? "creditm_limit_framework" : "cfm_creditlimit";
                DynamicObject lastLimitVersion = BillChangeHistoryHelper.genDelChangeHistory(limit.getLong("id"), limitEntity);
                boolean isRenewal = CreditmApplyTypeEnum.isRenewal(applyType);
                // For a renewal only id and enddate are loaded, because the end date is the only
                // value written back.
                limit = CreditlimitHelper.getCreditLimitBill(limit.getLong("id"), limitEntity,
                        isRenewal ? "id,enddate" : "");
                if (isRenewal) {
                    limit.set("enddate", lastLimitVersion.getDate("enddate"));
                    limits.add(limit);
                } else if (CreditmApplyTypeEnum.isAdjust(applyType) || CreditmApplyTypeEnum.isJoin(applyType)) {
                    // 机构间调剂、授信加入，按上一版本还原组织分录
                    CreditlimitApplyHelper.entryOrgChange(lastLimitVersion, limit, true);
                    limits.add(limit);
                } else {
                    // Applying the change logic with the previous version as the source sets the
                    // limit back to its pre-audit values.
                    CreditlimitApplyHelper.creditmApplyChange(lastLimitVersion, limit, applyType);
                    limits.add(limit);
                }
            }
        }
        CreditlimitApplyHelper.updateLimits(limits);
    }
}
