/*
 * Undoes the effects of an audited credit limit when it is un-audited. It deletes the limit's
 * credit-use records that are still in saved status, writes the framework amount back, and
 * releases guarantee use. The delete runs once for the whole batch before the per-limit loop. The
 * guarantee release is also batched after the loop and covers only limits whose guarantee type
 * passes CreditLimitHelper.checkGuaType.
 */
package kd.tmc.creditm.business.opservice.creditlimit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditLimitUnAuditService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

   		// 删除暂存状态的授信使用记录
   		Set<Object> limitIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
   		// One delete covers every limit in the batch through an "in" filter on their primary keys;
   		// uses in any other status are left in place.
   		DeleteServiceHelper.delete("cfm_credituse", new QFilter[] {
   				new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()),
   				new QFilter("creditlimit", "in", limitIds) });


   		List<DynamicObject> datas = new ArrayList<>();
   		// 收集需取消担保占用的额度,并回写授信框架额度
   		for (DynamicObject dataEntity : dataEntities) {

				String guaType = dataEntity.getString("guartype");

				if (CreditLimitHelper.checkGuaType(guaType)) {
					datas.add(dataEntity);
				}

   			// 回写授信框架的额度
   			DynamicObject frameWork = dataEntity.getDynamicObject("framework");
   			// Limits without a framework skip the write-back. The amount passed is the negation of
   			// totalamt minus the source limit amount; e.g. totalamt 100 and source amount 30 pass
   			// -70.
   			if (EmptyUtil.isNoEmpty(frameWork)) {
   				BigDecimal srcCreditLimitAmount = CreditFrameworkHelper.getSrcCreditLimitAmount(dataEntity);
   				CreditFrameworkHelper.creditWriteBackFrame(frameWork.getLong("id"),
   						dataEntity.getDynamicObject("org").getLong("id"),
   						dataEntity.getDynamicObject("credittype").getLong("id"),
   								dataEntity.getBigDecimal("totalamt").subtract(srcCreditLimitAmount).negate());
   			}
   		}
   		// Guarantee use is cancelled in a single call, and only when at least one limit qualified.
   		if(EmptyUtil.isNoEmpty(datas)) {
   			GuaranteeUseHelper.cancelGuaranteeUse(datas.toArray(new DynamicObject[0]));
   		}
    }

}
