/*
 * After use-credit bills are deleted, removes the saved-status usage records in cfm_credituse that
 * belong to each bill's bound business bill.
 */
package kd.tmc.creditm.business.service.usecredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class UseCreditDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("bizentryid");
        sel.add("bindid");
        return sel;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 用信单删除后，根据bindid和bizentryid删除用信占用表中保存状态的占用信息
        for (DynamicObject dataEntity : dataEntities) {
            long bizEntryId = dataEntity.getLong("bizentryid");
            // bindid is stored as text and must parse as a long, or Long.parseLong throws
            // NumberFormatException.
            long bindId = Long.parseLong(dataEntity.getString("bindid"));
            QFilter filter = new QFilter("sourcebillid", "=", bindId).and("billstatus", "=", BillStatusEnum.SAVE.getValue());
            // With no entry id, every saved usage of the bound bill is deleted, not just one
            // entry's usage.
            if (EmptyUtil.isNoEmpty(bizEntryId)) {
                filter.and(new QFilter("sourcebillentryid", "=", bizEntryId));
            }
            DeleteServiceHelper.delete("cfm_credituse", new QFilter[]{filter});
        }
    }
}
