/*
 * Checks credit application bills at audit and adds errors per entity instead of throwing.
 * getSelector loads the apply type, status, credit limit and org-entry fields that the checks
 * read. validate only inspects submitted bills and dispatches on apply type. Join, renewal, adjust
 * and other change types all require the referenced limit to be audited and not closed. Renewal
 * also requires a later end date, and join rejects an organization the limit already contains.
 */
package kd.tmc.creditm.business.validate.apply;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>授信申请单审核校验</p>
 **/
public class CreditmApplyAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * The entry_org sub-fields are needed so that checkJoin can read o_org from the bill's first
     * org entry.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("billstatus");
        selector.add("org");
        selector.add("bank");
        selector.add("currency");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("creditlimit");
        selector.add("entry_org");
        selector.add("renewalenddate");
        selector.add("isframework");
        selector.add("comment");
        selector.add("entry_org.o_totalamt");
        selector.add("entry_org.o_org");
        selector.add("entry_org.o_singleamt");
        selector.add("entry_org.o_oldsingleamt");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject data = entity.getDataEntity();

            String applyType = data.getString("applytype");

            // Bills not in submitted status pass without any check.
            if (BillStatusEnum.SUBMIT.getValue().equals(data.getString("billstatus"))) {
                if (CreditmApplyTypeEnum.JOIN.getValue().equals(applyType)) { // 加入授信组织
                    checkJoin(entity);
                } else if (CreditmApplyTypeEnum.RENEWAL.getValue().equals(applyType)) { // 授信额度展期
                    checkRenewal(entity);
                } else if (CreditmApplyTypeEnum.ADJUST.getValue().equals(applyType)) { // 授信额度调整
                    checkAdjust(entity);
                } else if (CreditmApplyTypeEnum.isChange(applyType)) { // 其他变更申请校验
                    checkStatus(entity);
                }
            }
        }
    }

    private void checkStatus(ExtendedDataEntity entity){
        DynamicObject data = entity.getDataEntity();
        DynamicObject limit = data.getDynamicObject("creditlimit");
        // The two checks are independent, so a limit that is both unaudited and closed yields two
        // messages.
        if (!BillStatusEnum.AUDIT.getValue().equals(limit.getString("status"))) {
            this.addErrorMessage(entity,  // 授信额度单[%s]非已审核状态，不允许进行申请。
                    String.format(ResManager.loadKDString("授信额度单[%s]非已审核状态，不允许进行申请。", "CreditmApplyAuditValidator_3", "tmc-creditm-business", new Object[0]),
                            limit.getString("number")));
        }
        if (limit.getBoolean("isclose")) {
            this.addErrorMessage(entity,  // 授信额度单[%s]已关闭，不允许进行申请。
                    String.format(ResManager.loadKDString("授信额度单[%s]已关闭，不允许进行申请。", "CreditmApplyAuditValidator_4", "tmc-creditm-business", new Object[0]),
                            limit.getString("number")));
        }
    }

    /***
     * 授信额度调整申请提交校验
     * */
    private void checkAdjust(ExtendedDataEntity entity) {
        // Adjustment needs nothing beyond the limit status check.
        checkStatus(entity);
    }

    /***
     * 授信额度展期申请提交校验
     * */
    private void checkRenewal(ExtendedDataEntity entity) {
        checkStatus(entity);
        DynamicObject data = entity.getDataEntity();
        DynamicObject limit = data.getDynamicObject("creditlimit");
        Date endDate = limit.getDate("enddate");
        Date renewalDate = data.getDate("renewalenddate");
        // The renewal end date must be strictly after the limit's end date. An equal date or an
        // empty renewal date is rejected, and the message shows the limit's end date as
        // yyyy-MM-dd.
        if (EmptyUtil.isEmpty(renewalDate) || !renewalDate.after(endDate)) {
            this.addErrorMessage(entity,  // 续期后到期日期必须大于授信额度的到期日期[%s]。
                    String.format(ResManager.loadKDString("续期后到期日期必须大于授信额度的到期日期[%s]。", "CreditmApplyAuditValidator_2", "tmc-creditm-business", new Object[0]),
                            DateUtils.formatString(endDate,"yyyy-MM-dd")));
        }
    }

    /**
     * 加入授信组织申请提交校验
     *
     * @param entity
     */
    private void checkJoin(ExtendedDataEntity entity) {
        checkStatus(entity);
        DynamicObject data = entity.getDataEntity();
        DynamicObjectCollection entryOrgs = data.getDynamicObjectCollection("entry_org");
        // Only the first org of the bill's first org entry is compared. Empty entries or an empty
        // org list skip the duplicate check.
        if (EmptyUtil.isNoEmpty(entryOrgs)) {
            DynamicObjectCollection orgs = entryOrgs.get(0).getDynamicObjectCollection("o_org");
            if (EmptyUtil.isNoEmpty(orgs)) {
                DynamicObject limit = data.getDynamicObject("creditlimit");
                Object orgId = orgs.get(0).getDynamicObject("fbasedataid").getPkValue();
                Object orgName = orgs.get(0).getDynamicObject("fbasedataid").getString("name");
                DynamicObjectCollection limitEntryOrgs = limit.getDynamicObjectCollection("entry_org");
                // Gathers every org id from every org entry of the limit, so a duplicate anywhere
                // on the limit is caught.
                Set<Object> orgIds = new HashSet<>(limitEntryOrgs.size());
                limitEntryOrgs.forEach(limitEntryOrg -> {
                    orgIds.addAll(limitEntryOrg.getDynamicObjectCollection("o_org").stream()
                            .map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet()));
                });
                // The error names both the limit number and the org name being added.
                if (orgIds.contains(orgId)) {
                    this.addErrorMessage(entity,
                            String.format(ResManager.loadKDString("授信额度单[%1$s]中已存在资金组织[%2$s]，请修改。",
                                    "CreditmApplyAuditValidator_1", "tmc-creditm-business", new Object[0]),
                                    limit.getString("number"), orgName));
                }

            }
        }
    }
}
