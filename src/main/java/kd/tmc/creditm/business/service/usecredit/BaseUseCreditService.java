/*
 * Loads use-credit records by id, unique code or group id, with each load method handing the call
 * to UseCreditHelper. Its process method is empty, so an operation bound to this service changes
 * no data.
 */
package kd.tmc.creditm.business.service.usecredit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

@Deprecated
public class BaseUseCreditService extends AbstractTmcBizOppService {
    public DynamicObject loadSingleUseCreditById(Long id) {
        return UseCreditHelper.loadSingleUseCreditById(id);
    }

    /**
     * Calls the same single-record helper as loadSingleUseCreditById, so the two methods return
     * the same record for the same id.
     */
    public DynamicObject loadUseCreditById(Long id) {
        return UseCreditHelper.loadSingleUseCreditById(id);
    }

    public DynamicObject loadSingleUseCreditByUniqueCode(String uniqueCode) {
        return UseCreditHelper.loadSingleUseCreditByUniqueCode(uniqueCode);
    }

    /**
     * Unlike loadSingleUseCreditByUniqueCode, this calls the helper's non-single variant.
     */
    public DynamicObject loadUseCreditByUniqueCode(String uniqueCode) {
        return UseCreditHelper.loadUseCreditByUniqueCode(uniqueCode);
    }

    public DynamicObject[] loadUseCreditsByGroupId(String groupId) {
        return UseCreditHelper.loadUseCreditsByGroupId(groupId);
    }

    private String getSelectProperties() {
        return UseCreditHelper.getSelectProperties();
    }

    public void process(DynamicObject[] datas) throws KDException {
    }
}
