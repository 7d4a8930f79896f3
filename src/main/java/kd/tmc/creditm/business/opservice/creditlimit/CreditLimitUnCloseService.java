/*
 * Reopens closed credit limits: getSelector adds the close-related fields so they are loaded, and
 * process clears the close flag, close date and closing user on each limit before saving the whole
 * batch in one call.
 */
package kd.tmc.creditm.business.opservice.creditlimit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 额度反关闭
 */
public class CreditLimitUnCloseService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isclose");
        selector.add("totalamt");
        selector.add("closedate");
        selector.add("closeuser");
        selector.add("creditlimitagree");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    	for(DynamicObject data : dataEntities){
    		// The flag is written as the string "0" and the user reference as id 0.
    		data.set("isclose", "0");
    		data.set("closedate", null);
    		data.set("closeuser", 0);
    	}
        TmcDataServiceHelper.save(dataEntities);
    }
}
