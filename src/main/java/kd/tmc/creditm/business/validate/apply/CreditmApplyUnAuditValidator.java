/*
 * Vets a request to reverse the audit of credit applications, recording errors for each bill
 * instead of stopping at the first one. For each bill, validate rejects an added-type application
 * that has already produced a limit. When a limit is linked, it also checks that the limit is open
 * and audited, that no other non-audited application points at it, and that this application made
 * the limit's latest recorded change. checkCreditUseOper then blocks change, adjust and join
 * applications once audited usage has been booked on the limit since this application's audit.
 */
package kd.tmc.creditm.business.validate.apply;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信申请单反审核校验器
 */
public class CreditmApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * auditdate is loaded for the usage-time comparison in checkCreditUseOper; the other added
     * fields feed the checks in validate.
     */
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("applytype");
        sel.add("ishascreditlimit");
        sel.add("isframework");
        sel.add("creditlimit");
        sel.add("auditdate");
        return sel;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            // 新增且已生成额度，不允许反审核
            if (CreditmApplyTypeEnum.isAdd(applyBill.getString("applytype")) &&
                    applyBill.getBoolean("ishascreditlimit")) {
                // The framework flag only picks which of two messages is shown; the rejection
                // itself is the same either way.
                boolean isFrameWork = applyBill.getBoolean("isframework");
                addErrorMessage(dataEntity,
                        isFrameWork ? CreditmBusResourceEnum.CreditmApplyUnAuditValidator_2.loadKDString() : CreditmBusResourceEnum.CreditmApplyUnAuditValidator_1.loadKDString());
            }

            // 校验额度单
            DynamicObject limit = applyBill.getDynamicObject("creditlimit");
            // With no linked limit, every remaining check is skipped, including
            // checkCreditUseOper, which therefore always receives a non-null limit.
            if (EmptyUtil.isEmpty(limit)) {
                continue;
            }
            if (limit.getBoolean("isclose")) {
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplyUnAuditValidator_7.loadKDString(limit.getString("number")));
            }
            if (!BillStatusEnum.isAudit(limit.getString("status"))) {
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplyUnAuditValidator_8.loadKDString(limit.getString("number")));
            }

            // 检查关联额度单的授信申请单的状态是否除了审核态
            DynamicObject applyNotAudit = QueryServiceHelper.queryOne("creditm_apply", "billno", new QFilter[]{
                    new QFilter("creditlimit", "=", limit.getLong("id"))
                        .and("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
            // The query excludes audited bills, so this application, still audited while being
            // reversed, cannot match itself. queryOne yields a single row, so the message names
            // one blocking application even when several exist.
            if (EmptyUtil.isNoEmpty(applyNotAudit)) {
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplyUnAuditValidator_5.loadKDString(
                        limit.getString("number"), applyNotAudit.getString("billno")));
            }
            // 检查反审核的授信的额度单是否有变更过，只有最后操作才能反审核
            DynamicObject lastChangeHistory = BillChangeHistoryHelper.getLastChangeHistory(limit.getLong("id"),
                    applyBill.getBoolean("isframework") ? "creditm_limit_framework" : "cfm_creditlimit");
            // 交易变更记录为空或最后一次变更不是本申请单时，不允许反审核
            if (EmptyUtil.isEmpty(lastChangeHistory)) {
                // A limit with no change history at all also blocks reversal; whether framework or
                // plain limit history is searched follows isframework.
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplyUnAuditValidator_4.loadKDString());
            } else if (lastChangeHistory.getLong("applyid") != applyBill.getLong("id")) {
                // Only the application behind the latest change may be reversed: if applications A
                // and then B changed the limit, reversing A fails here while B passes.
                addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplyUnAuditValidator_3.loadKDString());
            }
            // 对应类型需求，检查额度单是否已有使用单，有则不允许反审核
            checkCreditUseOper(dataEntity);

        }

    }

    /**
     * 校验额度单的使用操作
     */
    private void checkCreditUseOper(ExtendedDataEntity dataEntity) {
        DynamicObject applyBill = dataEntity.getDataEntity();
        String applyType = applyBill.getString("applytype");
        if (!(CreditmApplyTypeEnum.isChange(applyType) || CreditmApplyTypeEnum.isAdjust(applyType) || CreditmApplyTypeEnum.isJoin(applyType))) {
            // Added and any other types return here, so only change, adjust and join applications
            // are checked against later usage.
            return;
        }
        Date auditTime = applyBill.getDate("auditdate");
        DynamicObject limit = applyBill.getDynamicObject("creditlimit");
        // 检查操作时间是否在审核时间后
        DynamicObjectCollection creditUses = QueryServiceHelper.query("cfm_credituse", "sourcebillno", new QFilter[]{
                new QFilter("creditlimit", "=", limit.getLong("id"))
                        .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and("operatetime", ">=", auditTime)
        }, "operatetime desc", 3);
        // At most three uses are fetched, newest first by operatetime, and their source bill
        // numbers are joined with "、". Five qualifying uses therefore produce a message naming the
        // three latest. A use whose operatetime equals the audit date also counts, because the
        // filter is >=.
        if (EmptyUtil.isNoEmpty(creditUses)) {
            String billNos = creditUses.stream().map(o -> o.getString("sourcebillno")).collect(Collectors.joining("、"));
            addErrorMessage(dataEntity, CreditmBusResourceEnum.CreditmApplyUnAuditValidator_6.loadKDString(
                    limit.getString("number"), billNos));
        }
    }
}
