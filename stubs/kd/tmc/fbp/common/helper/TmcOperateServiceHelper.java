package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Stand-in for the treasury base library's TmcOperateServiceHelper: runs an operation through the host's operation runner. */
public class TmcOperateServiceHelper {

    /** pksOrObjs: the bills' ids, or new bills (a DynamicObject[]) to operate on. */
    public static OperationResult execOperate(String opKey, String entity, Object[] pksOrObjs, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entity, pksOrObjs, option);
    }
}
