/*
 * Applies framework rules to both credit limit and credit application bills. A framework limit
 * must also be a group limit. When a framework is linked,
 * CreditmValidateFrameHelper.checkLimitFrame returns messages, which are recorded one by one. For
 * application bills, adjust applications skip the framework check, and renewal applications are
 * checked using their renewal end date.
 */
package kd.tmc.creditm.business.validate.creditlimit;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.helper.CreditmValidateFrameHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度单-授信框架校验器
 *
 * 框架额度必须为集团额度；关联授信框架时，按框架校验额度单。
 */
public class CreditLimitFrameworkValidator extends AbstractTmcBizOppValidator {

    /**
     * applytype and renewalenddate serve the application-bill branch of validate.
     */
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("framework");
        sel.add("creditprop"); // 授信性质
        sel.add("currency");
        sel.add("applytype");
        sel.add("currency");
        sel.add("credittype");
        sel.add("sourcebillids");
        sel.add("ismergenew");
        sel.add("isframework");
        sel.add("isgrouplimit");
        sel.add("renewalenddate");
        sel.add("startdate");
        sel.add("enddate");
        sel.add("creditlimit");
        sel.add("org");
        return sel;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            boolean isFrameWork = data.getBoolean("isframework");
            boolean isGroup = data.getBoolean("isgrouplimit");
            if (isFrameWork && !isGroup) {
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditLimitFrameworkValidator_0.loadKDString());
            }

            DynamicObject frameWork = data.getDynamicObject("framework");
            // Without a linked framework, only the group-limit rule applies.
            if (EmptyUtil.isEmpty(frameWork)) {
                continue;
            }
            Date endDate = data.getDate("enddate");
            // The entity type name tells an application bill apart from a limit bill; only
            // applications get the adjust and renewal handling below.
            if ("creditm_apply".equals(data.getDynamicObjectType().getName())) {
                String applyType = data.getString("applytype");
                if (CreditmApplyTypeEnum.isAdjust(applyType)) {
                    continue;
                }
                // 申请续期时，授信申请单-结束日期使用续期后结束日期
                if (CreditmApplyTypeEnum.isRenewal(applyType)) {
                    // enddate is overwritten in memory so that checkLimitFrame judges the renewed
                    // term rather than the current one.
                    data.set("enddate", data.getDate("renewalenddate"));
                }


            }
            // 按授信框架校验额度单
            List<String> checkMsgs = CreditmValidateFrameHelper.checkLimitFrame(data, frameWork);
            for (String checkMsg : checkMsgs) {
                addErrorMessage(dataEntity, checkMsg);
            }
            // The saved end date is put back so the renewal substitution does not remain on the
            // bill after validation; for other bills this rewrites the same value.
            data.set("enddate", endDate);
        }
    }

}
