package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the treasury base library's TmcParameterHelper: app parameters per org, stored as bos_appparameter records. */
public class TmcParameterHelper {

    /** The parameter's value for the app and org; false when it is not set. */
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        QFilter filter = new QFilter("appid", "=", appId)
                .and(new QFilter("org", "=", orgId))
                .and(new QFilter("paramkey", "=", key));
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bos_appparameter", "value", new QFilter[]{filter});
        return param != null && param.getBoolean("value");
    }
}
