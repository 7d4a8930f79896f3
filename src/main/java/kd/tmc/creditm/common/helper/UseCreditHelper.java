/*
 * Reads use-credit registrations (cfm_use_credit) and their configuration. The loaders by unique
 * code and by group id share getSelectProperties as their field list. getCreditAmtMap works out
 * how much of each lock is left to release. checkbillisLegal and checkCodeExist validate the
 * business bill a registration binds to and its business code.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 用信登记（cfm_use_credit）相关查询
 */
public class UseCreditHelper {

    public static DynamicObject loadSingleUseCreditById(Long id) {
        return TmcDataServiceHelper.loadSingle(id, "cfm_use_credit");
    }

    public static DynamicObject loadSingleUseCreditByUniqueCode(String uniqueCode) {
        // Loads a bill object limited to the shared field list; loadUseCreditByUniqueCode below
        // queries the same fields as a flat row instead.
        return TmcDataServiceHelper.loadSingle("cfm_use_credit", getSelectProperties(),
                new QFilter[]{new QFilter("uniquecode", "=", uniqueCode)});
    }

    /**
     * 按唯一码查询用信登记（平铺的查询结果），不存在时返回 null
     */
    public static DynamicObject loadUseCreditByUniqueCode(String uniqueCode) {
        return QueryServiceHelper.queryOne("cfm_use_credit", getSelectProperties(),
                new QFilter[]{new QFilter("uniquecode", "=", uniqueCode)});
    }

    public static DynamicObject[] loadUseCreditsByGroupId(String groupId) {
        return TmcDataServiceHelper.load("cfm_use_credit", getSelectProperties(),
                new QFilter[]{new QFilter("groupid", "=", groupId)});
    }

    /**
     * Field list shared by the three loaders above; a field left out here is not read by any of
     * them.
     */
    public static String getSelectProperties() {
        return String.join(",", "id", "billno", "billstatus", "changetype", "bizbilltype", "bindid",
                "bizentryid", "rootid", "groupid", "uniquecode", "contractno", "org", "finorginfo", "currency",
                "credittype", "creditproduct", "banktype", "businesscode", "businessamount", "creditamount",
                "creditrate", "lockamount", "releaseamount", "amountreleased", "startdate", "expiredate", "bizdate");
    }

    /**
     * 业务单据类型对应的用信配置（biztype.number = 业务单据类型），无配置时返回 null
     */
    public static DynamicObject getUseConfig(String bizBillType) {
        return TmcDataServiceHelper.loadSingle("cfm_usecreditconfig", "biztype,creditprop,creditentry,ispre",
                new QFilter[]{new QFilter("biztype.number", "=", bizBillType)});
    }

    /**
     * 每个占用单（rootId）剩余可释放金额 = 业务金额 - 已释放金额，占用单不存在时为 0
     */
    public static Map<Long, BigDecimal> getCreditAmtMap(Set<Long> rootIds) {
        // Every requested id starts at zero, so ids with no record still map to 0; with rootIds
        // {1, 2} and only record 1 holding 100 business and 30 released, the map is {1=70, 2=0}.
        Map<Long, BigDecimal> amtMap = new HashMap<>(rootIds.size());
        for (Long rootId : rootIds) {
            amtMap.put(rootId, BigDecimal.ZERO);
        }
        DynamicObjectCollection locks = QueryServiceHelper.query("cfm_use_credit", "id,businessamount,amountreleased",
                new QFilter[]{new QFilter("id", "in", rootIds)});
        for (DynamicObject lock : locks) {
            amtMap.put(lock.getLong("id"), lock.getBigDecimal("businessamount").subtract(lock.getBigDecimal("amountreleased")));
        }
        return amtMap;
    }

    /**
     * 业务单据是否可占用授信："其他"类型不绑定业务单据，可占用；绑定授信额度单时该额度单须存在；
     * 其余类型须有用信配置，且配置的业务单据（指定分录时含该分录）须存在
     */
    public static boolean checkbillisLegal(DynamicObject org, String bizBillType, long bindId, long bizEntryId) {
        // "other" bills have nothing bound and pass before any lookup.
        if ("other".equals(bizBillType)) {
            return true;
        }
        if ("cfm_creditlimit".equals(bizBillType)) {
            // A bill bound to a credit limit passes only if that limit exists.
            return TmcDataServiceHelper.exists("cfm_creditlimit", new QFilter[]{new QFilter("id", "=", bindId)});
        }
        DynamicObject useConfig = getUseConfig(bizBillType);
        if (useConfig == null) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", bindId);
        String creditEntry = useConfig.getString("creditentry");
        // The entry id joins the filter only when the config names an entry field and bizEntryId
        // passes the non-empty check; otherwise the bill's head id alone decides.
        if (EmptyUtil.isNoEmpty(creditEntry) && EmptyUtil.isNoEmpty(bizEntryId)) {
            filter.and(creditEntry, "=", bizEntryId);
        }
        // The entity searched is the one named by the config's biztype number.
        return TmcDataServiceHelper.exists(useConfig.getDynamicObject("biztype").getString("number"), filter.toArray());
    }

    /**
     * 是否已存在该业务编号的其他用信登记占用单（唯一码不同）
     */
    public static boolean checkCodeExist(String businessCode, String uniqueCode) {
        // Only lock-type registrations with this business code are read.
        DynamicObjectCollection locks = QueryServiceHelper.query("cfm_use_credit", "uniquecode",
                new QFilter[]{new QFilter("businesscode", "=", businessCode)
                        .and("changetype", "=", UseCreditChangeTypeEnum.LOCK.getValue())});
        // A record with the same unique code is the registration itself and is ignored; for
        // example, locks with codes "a" and "b" checked with "a" give true.
        return locks.stream().anyMatch(o -> !Objects.equals(o.getString("uniquecode"), uniqueCode));
    }
}
