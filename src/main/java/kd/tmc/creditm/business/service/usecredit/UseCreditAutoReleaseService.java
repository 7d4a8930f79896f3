/*
 * Creates release bills for the selected use-credit bills. Each selected bill is cloned into a
 * release bill that covers its unreleased amount. All clones are saved in one save operation, and
 * the operation variable billstatus then decides whether the saved ones are also submitted and
 * audited.
 */
package kd.tmc.creditm.business.service.usecredit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class UseCreditAutoReleaseService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // The clone copies the loaded bill, so these fields are the ones that reach the new
        // release bill.
        List<String> sel = super.getSelector();
        sel.add("bindid");
        sel.add("rootid");
        sel.add("org");
        sel.add("banktype");
        sel.add("credittype");
        sel.add("changetype");
        sel.add("releaseamount");
        sel.add("creditproduct");
        sel.add("bizbilltype");
        sel.add("businesscode");
        sel.add("startdate");
        sel.add("expiredate");
        sel.add("currency");
        sel.add("businessamount");
        sel.add("amountreleased");
        sel.add("remark");
        sel.add("description");
        sel.add("uniquecode");
        sel.add("contractno");
        sel.add("registrant");
        sel.add("createtime");
        sel.add("creator");
        sel.add("creditcurrency");
        sel.add("finorginfo");
        sel.add("bizdate");
        return sel;
    }

    /**
     * 为每张用信单自动生成释放剩余额度的解锁单并保存，
     * 再按 billstatus 变量决定是否提交、审核
     */
    @Override
    public void process(DynamicObject[] entities) throws KDException {
        // Only "submit" and "audit" lead to further steps; any other value, or none, stops after
        // the save.
        String billStatus = operationVariable.get("billstatus");
        List<DynamicObject> releases = new ArrayList<>(entities.length);
        for (DynamicObject useEntity : entities) {
            DynamicObject releaseEntity = TmcDataServiceHelper.clone(useEntity);
            // rootid links the release to its source bill. On audit, the release amount is added
            // to that source bill's released total.
            releaseEntity.set("rootid", useEntity.getPkValue());
            // The source bill number is cleared so the release bill does not carry it.
            releaseEntity.set("billno", null);
            releaseEntity.set("changetype", UseCreditChangeTypeEnum.RELEASE.getValue());
            // Releases whatever is left. For example, businessamount 1000 minus amountreleased 600
            // gives a release amount of 400.
            releaseEntity.set("releaseamount", useEntity.getBigDecimal("businessamount").subtract(useEntity.getBigDecimal("amountreleased")));
            // A fresh random unique code keeps the clone from sharing its source's code.
            releaseEntity.set("uniquecode", UUID.randomUUID().toString());
            DynamicObject creditLimit = useEntity.getDynamicObject("contractno");
            // The release points at the credit limit returned by getRealCreditLimit, not at the
            // source bill's contractno as stored.
            DynamicObject realCreditLimit = CreditLimitHelper.getRealCreditLimit(creditLimit);
            releaseEntity.set("contractno", realCreditLimit);
            releaseEntity.set("billstatus", BillStatusEnum.SAVE.getValue());
            releaseEntity.set("createtime", DateUtils.getCurrentTime());
            releaseEntity.set("creator", RequestContext.get().getCurrUserId());
            releaseEntity.set("bizdate", DateUtils.getCurrentDate());
            releases.add(releaseEntity);
        }
        // Only the primary keys the save reports as successful go on to submit.
        OperationResult operationResult = TmcOperateServiceHelper.execOperate("save", "cfm_use_credit", releases.toArray(new DynamicObject[0]), OperateOption.create());
        if ("submit".equals(billStatus) || "audit".equals(billStatus)) {
            OperateOption operateOption = OperateOption.create();
            // The same option, with WF set to TRUE, is used for both submit and audit.
            operateOption.setVariableValue("WF", "TRUE");
            OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", "cfm_use_credit", operationResult.getSuccessPkIds().toArray(), operateOption);
            // Audit runs only when submit reports success, and only on the keys submit succeeded
            // for.
            if ("audit".equals(billStatus) && submitResult.isSuccess()) {
                TmcOperateServiceHelper.execOperate("audit", "cfm_use_credit", submitResult.getSuccessPkIds().toArray(), operateOption);
            }
        }
    }

}
