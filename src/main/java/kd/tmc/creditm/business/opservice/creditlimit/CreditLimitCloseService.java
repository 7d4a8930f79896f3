/*
 * Closes credit limit bills. The selector adds the close flag, close date and close user fields to
 * what the base service loads. process then sets each bill's flag to "1", its date to the current
 * date and its close user to the current user, and saves the whole batch in one call.
 */
package kd.tmc.creditm.business.opservice.creditlimit;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 额度关闭
 */
public class CreditLimitCloseService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the three fields written in process to the fields the base service loads.
        List<String> selector = super.getSelector();
        selector.add("isclose");
        selector.add("closedate");
        selector.add("closeuser");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject data : dataEntities) {
            data.set("isclose", "1");
            data.set("closedate", DateUtils.getCurrentDate());
            data.set("closeuser", RequestContext.get().getCurrUserId());
        }
        TmcDataServiceHelper.save(dataEntities);
    }
}
