/*
 * Looks up other unaudited credit-use bills, either sharing a binding or belonging to the same
 * root record. Each lookup returns bill numbers as a string, empty when none is found.
 */
package kd.tmc.creditm.business.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class UseCreditLimitHelper {

    /**
     * Returns the number of one other unaudited bill with the same bindid, or an empty string when
     * none is found. Bills whose business bill type is other skip the check.
     */
    public static String checkBindAndEntryID(DynamicObject dataEntity) {
        //其他不校验唯一
        if("other".equals(dataEntity.getString("bizbilltype"))){
            return "";
        }
        String bindId = dataEntity.getString("bindid");
        long bizEntryId = dataEntity.getLong("bizentryid");// 业务单据分录校验
        QFilter filter = new QFilter("id", "!=", dataEntity.getLong("id"))
                .and("bindid", "=", bindId)
                .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        // When the bill carries no entry id, any unaudited bill with the same bindid counts,
        // whatever its entry.
        if (EmptyUtil.isNoEmpty(bizEntryId)) {
            filter.and("bizentryid", "=", bizEntryId);
        }
        DynamicObject useCreditBill = QueryServiceHelper.queryOne("cfm_use_credit",
                "billno", new QFilter[]{filter});
        return useCreditBill != null ? useCreditBill.getString("billno") : "";
    }

    /**
     * 冲销时校验其他未审核冲销占用记录
     *
     * @param rootId  使用记录
     * @return 其他未审核记录的单据编号，以、分隔
     */
    public static String getNotAuditRelease(String rootId, long id) {
        // Leaves out the current bill by its id and joins the numbers of the matching bills with
        // "、". When nothing matches, the result is an empty string.
        DynamicObjectCollection useCredits = QueryServiceHelper.query("cfm_use_credit", "billno",
                new QFilter[]{new QFilter("rootid", "=", rootId).and("id", "!=", id)
                        .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                });
        return useCredits.stream().map(o -> o.getString("billno"))
                .collect(Collectors.joining("、"));
    }

}
