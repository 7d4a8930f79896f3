/*
 * Checks credit-occupation bills as they are submitted. validate first loads one amount per root
 * id for the whole batch, then checks each bill in turn. It rejects a repeat of the same bindid
 * and bizentryid pair within the batch. Release bills go to checkRelease, lock bills to checkLock
 * and checkSlEntry, and then the start and expiry dates are checked. Two values are shared across
 * the loop: the amount map, which release checks reduce, and the list of business codes, which
 * lock checks add to. The outcome for a bill therefore depends on the bills that come before it in
 * the batch.
 */
package kd.tmc.creditm.business.validate.usecredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.business.helper.UseCreditLimitHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 授信占用提交校验器
 */
public class UseCreditSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds to the parent's field list the properties that this validator and the helpers it calls
     * read, so the entities given to validate have them loaded.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("startdate");
        selector.add("expiredate");
        selector.add("bizdate");
        selector.add("contractno");
        selector.add("businessamount");
        selector.add("creditamount");
        selector.add("creditrate");
        selector.add("discreditamount");
        selector.add("releaseamount");
        selector.add("rootid");
        selector.add("bindid");
        selector.add("org");
        selector.add("amountreleased");
        selector.add("lockamount");
        selector.add("changetype");
        selector.add("bizbilltype");
        selector.add("businesscode");
        selector.add("uniquecode");
        selector.add("finorginfo");
        selector.add("credittype");
        selector.add("creditproduct");
        selector.add("currency");
        selector.add("creditamount");
        selector.add("registrant");
        selector.add("banktype");
        selector.add("billno");
        selector.add("bizentryid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 获取释放的占用金额map
        Set<Long> creditBindIds = Arrays.stream(extendedDataEntities).map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("rootid")).collect(Collectors.toSet());
        // Keyed by rootid. checkRelease subtracts each accepted release from its entry, so
        // releases of one root within a batch draw on a single shared balance.
        Map<Long, BigDecimal> creditAmtMap = UseCreditHelper.getCreditAmtMap(creditBindIds);
        // Collects the business codes of lock bills already checked in this batch; checkLock and
        // checkSlEntry both read it.
        List<String> businessCodes = new ArrayList<>();
        // Maps each bindid and bizentryid key to the bill number of the first bill that used it,
        // so a later duplicate's error can name that first bill.
        Map<String, String> bindIdAndEntryIds = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String businessCode = dataEntity.getString("businesscode");
            String billNo = dataEntity.getString("billno");
            // Bills without a bill number fall back to their business code, so messages and the
            // duplicate map still have a readable identifier.
            if (EmptyUtil.isEmpty(billNo)) {
                billNo = businessCode;
            }
            // 保证单据中不存在重复的内容
            String key = dataEntity.getString("bindid") + dataEntity.getString("bizentryid");
            // Only a later occurrence fails. Its message cites the stored first bill, and the
            // message text depends on whether the current bill has its own billno. The duplicate
            // skips every other check.
            if(bindIdAndEntryIds.containsKey(key)){
                if (EmptyUtil.isEmpty(dataEntity.getString("billno"))) {
                    addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSubmitValidator_9.loadKDString(billNo,bindIdAndEntryIds.get(key)));
                    continue;
                }
                addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSubmitValidator_8.loadKDString(billNo,bindIdAndEntryIds.get(key)));
                continue;
            } else {
                // The first bill with this key is recorded and goes on to the remaining checks.
                bindIdAndEntryIds.put(key,billNo);
            }
            // 释放可超占用数校验
            checkRelease(extendedDataEntity, creditAmtMap);
            // 锁定
            checkLock(extendedDataEntity, businessCodes);
            Date startDate = dataEntity.getDate("startdate");
            Date expireDate = dataEntity.getDate("expiredate");
            // A bill of biz bill type "other" must have an expiry date.
            if ("other".equals(dataEntity.getString("bizbilltype")) && expireDate == null) {
                addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_3.loadKDString());
            }
            // Only a start date strictly after the expiry date fails; equal dates pass, and a
            // missing date skips this check.
            if (startDate != null && expireDate != null && startDate.compareTo(expireDate) > 0) {
                addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_2.loadKDString());
            }
        }
    }

    /**
     * Runs only for lock-type bills that have a business code. checkSlEntry runs before this
     * bill's code is added to businessCodes, so it sees only codes from earlier bills.
     */
    private void checkLock(ExtendedDataEntity extendedDataEntity, List<String> businessCodes) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String changeType = dataEntity.getString("changetype");
        String businessCode = dataEntity.getString("businesscode");
        if (!UseCreditChangeTypeEnum.isLock(changeType) || EmptyUtil.isEmpty(businessCode)) {
            return;
        }
        // 校验借款单对应合同是否已存在已审核的占用单
        checkSlEntry(extendedDataEntity, businessCodes);
        // For "other" bills, a business code already locked earlier in the batch is a duplicate.
        // Returning here skips the legality and existence checks.
        if ("other".equals(dataEntity.getString("bizbilltype")) && businessCodes.contains(businessCode)) {
            // 业务单号重复加锁
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_5.loadKDString(businessCode));
            return;
        } else {
            // Codes of every type reaching this point are recorded, including loan-bill codes, so
            // checkSlEntry runs at most once per business code in a batch.
            businessCodes.add(businessCode);
        }
        // 校验业务单据是否合法
        boolean isLegal = UseCreditHelper.checkbillisLegal(dataEntity.getDynamicObject("org"), dataEntity.getString("bizbilltype"),
                dataEntity.getLong("bindid"), dataEntity.getLong("bizentryid"));
        // The message depends on bizentryid: an empty one gives the bill-level message, otherwise
        // the entry-level message names the financial org, or an empty string if none is set.
        if (!isLegal){
            DynamicObject finOrg = dataEntity.getDynamicObject("finorginfo");
            addErrorMessage(extendedDataEntity, EmptyUtil.isEmpty(dataEntity.getLong("bizentryid")) ?
                            CreditmBusResourceEnum.UseCreditSaveValidator_4.loadKDString(businessCode) :
                            CreditmBusResourceEnum.UseCreditSaveValidator_11.loadKDString(businessCode,finOrg != null ? finOrg.getString("name") : ""));
        }
        // Only "other" bills check whether the business code already exists, with uniquecode
        // passed along to the helper.
        if ("other".equals(dataEntity.getString("bizbilltype")) && UseCreditHelper.checkCodeExist(businessCode, dataEntity.getString("uniquecode"))) {
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_1.loadKDString(businessCode));
        }

        // 校验该明细行是否不存在明细行号和付款单号均一致的占用单
        String checkBillno = UseCreditLimitHelper.checkBindAndEntryID(dataEntity);
        // A non-empty return is the bill number of an existing occupation bill with the same bind
        // and entry ids, and it is reported in the error.
        if (EmptyUtil.isNoEmpty(checkBillno)){
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSubmitValidator_7.loadKDString(businessCode, checkBillno));
            return;
        }

    }

    /**
     * 校验借款单对应的借款合同是否已存在已审核的占用单
     */
    private void checkSlEntry(ExtendedDataEntity extendedDataEntity, List<String> businessCodes) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Applies only to bills of type "cfm_loanbill_b_l#sl", and skips business codes already
        // seen in the batch.
        if (!"cfm_loanbill_b_l#sl".equals(dataEntity.getString("bizbilltype")) || businessCodes.contains(dataEntity.getString("businesscode"))){
            return;
        }
        boolean isAllAudit = false;
        long loanBillId = dataEntity.getLong("bindid");
        // Looks up the loan bill by bindid; if no bill is found, nothing is checked.
        DynamicObject loanBill = QueryServiceHelper.queryOne("cfm_loanbill", "billno,loancontractbill", new QFilter[]{new QFilter("id", "=", loanBillId)});
        if (EmptyUtil.isEmpty(loanBill))
            return;
        // Loads the credit-use records of the loan bill's contract, with their source bill numbers
        // and statuses.
        DynamicObjectCollection creditUses = CreditLimitHelper.queryCreditUses(loanBill.getLong("loancontractbill"), "cfm_loancontractbill",
                null, "sourcebillno,billstatus");
        // Becomes true as soon as at least one of the contract's credit uses is audited.
        isAllAudit = creditUses.stream().filter(creditUse -> BillStatusEnum.isAudit(creditUse.getString("billstatus"))).count() > 0;
        if (isAllAudit) {
            // The message cites the sourcebillno of the first record in the collection, which need
            // not be the audited one.
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSubmitValidator_10.loadKDString(loanBill.getString("billno"),creditUses.get(0).getString("sourcebillno")));
        }
    }

    /**
     * 释放可超占用数校验
     */
    private void checkRelease(ExtendedDataEntity extendedDataEntity, Map<Long, BigDecimal> creditAmtMap) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String changeType = dataEntity.getString("changetype");
        if (!UseCreditChangeTypeEnum.isRelease(changeType)) {
            // 不是释放不校验
            return;
        }
        BigDecimal releaseAmt = dataEntity.getBigDecimal("releaseamount");
        // Rejects a release amount of zero or less, e.g. 0 fails and 0.01 passes, and stops before
        // the balance checks.
        if (BigDecimal.ZERO.compareTo(releaseAmt) >= 0) {
            // 释放金额必须大于0
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("释放额度必须大于0。", "UseCreditSubmitValidator_0", "tmc-creditm-business", new Object[0]));
            return;
        }
        // Finds other unaudited release bills under the same root, excluding this bill by its id;
        // a non-empty result adds an error but the balance check still runs.
        String useCreditBillNos = UseCreditLimitHelper.getNotAuditRelease(dataEntity.getString("rootid"), dataEntity.getLong("id"));
        if (EmptyUtil.isNoEmpty(useCreditBillNos)){
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSaveValidator_10.loadKDString(useCreditBillNos));
        }
        long rootId = dataEntity.getLong("rootid");
        // Compares the release amount with the root's remaining balance. With a balance of 100, a
        // release of 60 passes and leaves 40, so a second release of 50 in the same batch fails
        // with 40 and 50 in the message.
        if (creditAmtMap.get(rootId).compareTo(dataEntity.getBigDecimal("releaseamount")) < 0) {
            addErrorMessage(extendedDataEntity, CreditmBusResourceEnum.UseCreditSubmitValidator_6.loadKDString(dataEntity.getString("businesscode"),
                    creditAmtMap.get(rootId), dataEntity.getBigDecimal("releaseamount")));
            return;
        } else {
            // Only an accepted release reduces the shared balance; a rejected one leaves it
            // unchanged for later bills.
            creditAmtMap.put(rootId, creditAmtMap.get(rootId).subtract(dataEntity.getBigDecimal("releaseamount")));
        }
    }
}
