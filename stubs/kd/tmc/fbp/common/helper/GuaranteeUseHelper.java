package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/** Stand-in for the treasury base library's GuaranteeUseHelper: the guarantee contracts' use records (gm_guaranteeuse). */
public class GuaranteeUseHelper {

    /** Deletes the guarantee use records whose source bill is one of the limits. */
    public static void cancelGuaranteeUse(DynamicObject[] limits) {
        List<Object> limitIds = new ArrayList<>(limits.length);
        for (DynamicObject limit : limits) {
            limitIds.add(limit.getPkValue());
        }
        DeleteServiceHelper.delete("gm_guaranteeuse", new QFilter[]{new QFilter("gsrcbillid", "in", limitIds)});
    }
}
