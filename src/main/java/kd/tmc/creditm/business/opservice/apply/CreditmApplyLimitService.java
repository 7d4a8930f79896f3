/*
 * When an application of the ADD type is audited, runs a push operation on that application to
 * produce its credit limit. Applications of any other type are skipped. Framework applications use
 * pushframelimit and the rest use pushlimit.
 */
package kd.tmc.creditm.business.opservice.apply;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 授信申请单审核插入授信
 */
public class CreditmApplyLimitService extends AbstractTmcBizOppService {


    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("applytype");
        sel.add("isframework");
        return sel;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            String applyType = data.getString("applytype");
            // 非新增类型的申请单跳过
            if (!CreditmApplyTypeEnum.ADD.getValue().equals(applyType)) {
                continue;
            }
            boolean isFrameWork = data.getBoolean("isframework");
            String pushOp = isFrameWork ? "pushframelimit" : "pushlimit";
            // The operation runs on the application's own entity type, one application per call,
            // identified by its primary key.
            TmcOperateServiceHelper.execOperate(pushOp, data.getDataEntityType().getName(),
                    new Object[]{data.getPkValue()}, OperateOption.create());
        }
    }
}
