/*
 * Reverses the credit effects of use-credit records when they are unaudited. A lock-type record
 * has its confirmed limit occupation cancelled, unless its business bill is a credit limit bill.
 * For a credit limit bill, the limit's framework link is cleared instead and the framework
 * agreement receives a negative write-back. Any other change type subtracts its release amount
 * from the root record and cancels the returned credit through CreditLimitService. Both lock
 * helpers test bizbilltype with opposite conditions, so for one record at most one of them does
 * any work.
 */
package kd.tmc.creditm.business.service.usecredit;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 反审核时，业务操作服务  <br>
 */

public class UseCreditUnAuditService extends AbstractTmcBizOppService {

    /**
     * 主方法，在此进行表单数据处理
     *
     * @param entitys
     * @throws KDException
     */
    public void process(DynamicObject[] entitys) throws KDException {

        // 遍历每个单据进行处理
        for (DynamicObject useCredit : entitys) {
            // Only the lock change type undoes an occupation; every other change type is treated
            // as a release whose return must be reversed.
            if (Objects.equals(UseCreditChangeTypeEnum.LOCK.getValue(), useCredit.getString("changetype"))) {
                cancelConfirmLimit(useCredit);
                updateCreditFrameWork(useCredit);
            } else {
                // The root record's released totals are reduced before the return on the limit is
                // cancelled. rootid is parsed with Long.valueOf, so a blank or non-numeric value
                // throws at this point.
                updateReleaseAmount(useCredit.getBigDecimal("releaseamount"), useCredit.getString("rootid"));
                CreditLimitService creditLimitService = new CreditLimitService();
                ReturnCreditLimitInfo creditLimitCancelReturnBean = new ReturnCreditLimitInfo();
                // bindid identifies the limit record whose return is cancelled; the return bill id
                // and the business bill id are both this record's own id.
                creditLimitCancelReturnBean.setId(useCredit.getLong("bindid"));
                creditLimitCancelReturnBean.setEntityName("cfm_use_credit");
                creditLimitCancelReturnBean.setReturnBillId(useCredit.getLong("id"));
                creditLimitCancelReturnBean.setBizBillId(useCredit.getLong("id"));
                creditLimitService.cancelReturnCreditLimit(creditLimitCancelReturnBean);
            }
        }
    }

    /**
     * Subtracts the same releaseAmount from both the released amount and the currency released
     * amount of the root record, then saves it. For example, amountreleased 500 with releaseAmount
     * 200 becomes 300.
     */
    private void updateReleaseAmount(BigDecimal releaseAmount, String rootId) {
        DynamicObject useCredit = UseCreditHelper.loadSingleUseCreditById(Long.valueOf(rootId));
        useCredit.set("amountreleased", useCredit.getBigDecimal("amountreleased").subtract(releaseAmount));
        useCredit.set("curcyamountreleased", useCredit.getBigDecimal("curcyamountreleased").subtract(releaseAmount));
        SaveServiceHelper.update(useCredit);
    }

    private void cancelConfirmLimit(DynamicObject useCredit) {
        String bizType = useCredit.getString("bizbilltype");
        // Credit limit bills are handled by updateCreditFrameWork instead, so no occupation is
        // cancelled for them here.
        if ("cfm_creditlimit".equals(bizType)) {
            return;
        }
        CreditLimitService creditLimitService = new CreditLimitService();
        CreditLimitInfo bean = new CreditLimitInfo();
        bean.setId(useCredit.getLong("bindid"));
        bean.setEntityName("cfm_use_credit");
        // The entity name defaults to cfm_use_credit. For any type other than "other", a use
        // config found for the type replaces it with its biztype number; if no config is found,
        // the default stays.
        if (!"other".equals(bizType)) {
            DynamicObject useConfig = UseCreditHelper.getUseConfig(bizType);
            if (EmptyUtil.isNoEmpty(useConfig)) {
                bean.setEntityName(useConfig.getDynamicObject("biztype").getString("number"));
            }
        }
        creditLimitService.cancelCreditLimit(bean);

    }


    /**
     * 获取额度单框架协议额度反写
     **/
    private void  updateCreditFrameWork(DynamicObject data) {
        String bizType = data.getString("bizbilltype");
        if (!"cfm_creditlimit".equals(bizType)) {
            return;
        }
        // Only the framework field of the bound limit is loaded, because clearing that link is the
        // only change made to the limit.
        long bindId = Long.parseLong(data.getString("bindid"));
        DynamicObject limit = TmcDataServiceHelper.loadSingle(bindId, "cfm_creditlimit", "framework");
        // A limit with no framework linked has nothing to reverse.
        if (EmptyUtil.isEmpty(limit.getDynamicObject("framework"))) {
            return;
        }
        // The limit's framework link is cleared and saved before the framework itself is written
        // back.
        limit.set("framework",null);
        SaveServiceHelper.update(new DynamicObject[]{limit});

        DynamicObject frameWork = data.getDynamicObject("contractno");
        DynamicObject creditLimit = QueryServiceHelper.queryOne("cfm_creditlimit", "id,org,credittype",
                new QFilter[]{new QFilter("id", "=",bindId)});
        // Writes back the negated creditamount, so 1000 becomes -1000. The framework comes from
        // contractno, and the org and credit type are queried from the bound limit.
        CreditFrameworkHelper.creditWriteBackFrame(frameWork.getLong("id"),creditLimit.getLong("org"),
                creditLimit.getLong("credittype"),data.getBigDecimal("creditamount").negate());
    }
}
