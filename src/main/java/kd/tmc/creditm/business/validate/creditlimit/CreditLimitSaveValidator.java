/*
 * Checks a credit limit bill before it is saved and reports each failed rule through
 * addErrorMessage, handling each bill on its own. getSelector adds the fields the checks read.
 * validate first requires a guarantee way, then checks the linked guarantee contracts against it.
 * For merged-rebuild or changing bills it also checks the due date, the amounts and whether credit
 * types are already in use. Guarantee contracts come from the edit form's own entry or from stored
 * guarantee-use records, depending on option variables, and checkGcon checks their status and
 * guarantee way.
 */
package kd.tmc.creditm.business.validate.creditlimit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.GuaranteeWayEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.GuaConBizStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度单保存校验
 */
public class CreditLimitSaveValidator extends AbstractTmcBizOppValidator {

	/**
	 * Extends the parent's field list so the loaded bill carries the header amounts, the merge and
	 * change flags, the source bills, the guarantee way, and the amount fields of the
	 * organization, type and multi entries that the checks below read.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("totalamt");
		selector.add("enddate");
		selector.add("preuseamt");
		selector.add("avaramt");
		selector.add("amount");
		selector.add("useamt");
		selector.add("ismergenew");
		selector.add("ischanging");
		selector.add("entry_org");
		selector.add("sourcebillids");
		selector.add("orgsharetype");
		selector.add("guartype");
		selector.add("entry_org.o_avaramt");
		selector.add("entry_org.o_totalamt");
		selector.add("entry_org.o_singleamt");
		selector.add("entry_org.o_useamt");
		selector.add("entry_org.o_preamt");
		selector.add("entry_type");
		selector.add("entry_type.t_avaramt");
		selector.add("entry_type.t_totalamt");
		selector.add("entry_type.t_singleamt");
		selector.add("entry_type.t_useamt");
		selector.add("entry_type.t_preamt");
		selector.add("entry_type.typeorgin");
		selector.add("entry_mult");
		selector.add("entry_mult.m_avaramt");
		selector.add("entry_mult.m_totalamt");
		selector.add("entry_mult.m_singleamt");
		selector.add("entry_mult.m_useamt");
		selector.add("entry_mult.m_preamt");
		selector.add("isframework");
		return selector;
	}

	/**
	 * A bill with no guarantee way gets only that one error, because every other check sits in the
	 * else branch.
	 */
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity entity : dataEntity) {
			DynamicObject data = entity.getDataEntity();
			// 校验：担保方式
			String guaType = data.getString("guartype");
			if (EmptyUtil.isEmpty(guaType)) {
				this.addErrorMessage(entity,
						ResManager.loadKDString("担保方式不能为空。", "CreditLimitSaveValidator_6", "tmc-creditm-business", new Object[0]));
			} else {
				DynamicObject[] gConEntry = getGuaEntry(data);
				// The guarantee way is stored as a comma-separated list of values, so it is split
				// before the membership tests.
				List<String> guarTypes = Arrays.asList(guaType.split(","));// 担保方式list
				// Linking one or more guarantee contracts requires ensure, mortgage or pledge
				// among the chosen ways; a list holding only other ways fails when any contract is
				// linked.
				if (gConEntry.length > 0 && (!guarTypes.contains(GuaranteeWayEnum.ENSURE.getValue())
						&& !guarTypes.contains(GuaranteeWayEnum.MORTGAGE.getValue())
						&& !guarTypes.contains(GuaranteeWayEnum.PLEDGE.getValue()))) {
					this.addErrorMessage(entity, ResManager.loadKDString("担保方式不为保证、抵押、质押时，不支持关联担保合同。", "CreditLimitSaveValidator_7", "tmc-creditm-business", new Object[0]));
				}
				
				boolean isFrameWork = data.getBoolean("isframework");// 是否框架协议
				// Option variables mark where the call comes from: the import tag here, the check
				// tag next, and the edit and isc tags in the helpers.
				boolean isImport = this.getOption().getVariables().containsKey("importtag_of_datasource");
				boolean isCheck = isImport || this.getOption().getVariables().containsKey("check");
				// The reverse rule is enforced only for a bill that is not a framework agreement.
				// It requires a contract when the way is ensure, mortgage or pledge and no
				// contract is linked. It also applies only when the GM isrelatedebt parameter is
				// on for the bill's main org and the save comes from import or carries the check
				// variable.
				if (!isFrameWork && isRelateDebt(data) && isCheck) {// 参数：是否关联债务，非框架协议，引入或核对时，担保方式：保证/质押/抵押，需要担保合同
					if (gConEntry.length == 0) {
						if (guarTypes.contains(GuaranteeWayEnum.ENSURE.getValue())
								|| guarTypes.contains(GuaranteeWayEnum.MORTGAGE.getValue())
								|| guarTypes.contains(GuaranteeWayEnum.PLEDGE.getValue())) {
							this.addErrorMessage(entity, ResManager.loadKDString("担保方式为保证、抵押、质押时，请填写担保详情。", "CreditLimitSaveValidator_8", "tmc-creditm-business", new Object[0]));
						}
					}
				}
				boolean isMergeNew = data.getBoolean("ismergenew");
				// A plain new bill has no earlier guarantee contracts, so checkGcon gets null and
				// every linked contract must be in registered or doing status.
				if (!isMergeNew && !data.getBoolean("ischanging")) {// 非合并重建、非变更时，无旧担保合同
					checkGcon(gConEntry, entity, guarTypes, null);
				} else {// 合并重建或变更的单据
					// For a merged rebuild only the first source bill is read. Its due date sets
					// the lower bound for the new one, and its guarantee-use records decide which
					// contracts skip the status check.
					if (isMergeNew) {// 合并重建取原授信额度单的担保合同
						Date endDate = data.getDate("enddate");
						// 非空校验：授信到期日期
						if (EmptyUtil.isEmpty(endDate)) {
							this.addErrorMessage(entity, ResManager.loadKDString("授信到期日期不能为空。", "CreditLimitSaveValidator_4", "tmc-creditm-business", new Object[0]));
						}
						DynamicObjectCollection sourceBills = data.getDynamicObjectCollection("sourcebillids");
						// With no source bills, the due-date comparison and the contract checks
						// for the merge are both skipped.
						if (EmptyUtil.isNoEmpty(sourceBills)) {
							// 取第一个源单
							DynamicObject creditLimit = TmcDataServiceHelper.loadSingle(
									sourceBills.get(0).getDynamicObject("fbasedataid").getPkValue(),
									"cfm_creditlimit", "id,enddate");
							// 合并重建后的授信到期日期不能小于原授信额度单的到期日期
							if (EmptyUtil.isNoEmpty(endDate) && endDate.compareTo(creditLimit.getDate("enddate")) < 0) {
								// The new due date may equal the source's but not come before it,
								// and the source date is shown as yyyy-MM-dd. The comparison is
								// skipped when the due date is empty, which has already produced
								// its own error.
								this.addErrorMessage(entity, String.format(
										ResManager.loadKDString("授信到期日期不能小于原授信额度单的到期日期[%s]，请修改。", "CreditLimitSaveValidator_5", "tmc-creditm-business", new Object[0]),
										DateUtils.formatString(creditLimit.getDate("enddate"), "yyyy-MM-dd")));
							}
							// Guarantee-use records that point at the source bill through
							// gsrcbillid give the contracts it already used.
							QFilter idFilter = new QFilter("gsrcbillid", "=", creditLimit.getPkValue());
							DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", "id,gcontract",
									new QFilter[] { idFilter });
							// Contracts taken from the source bill's records skip the status check
							// but must still match the guarantee way.
							checkGcon(gConEntry, entity, guarTypes, gcUseBills);
						} 
					}
					// 校验：金额
					checkEntryAmount(entity);
					// Credit type reuse is checked only when the bill is not a merged rebuild,
					// which in this branch means a changing bill. The check runs against the
					// source bills and the bill itself.
					if (!data.getBoolean("ismergenew")) {// 非合并重建时校验授信类别是否已被使用
						DynamicObjectCollection sourceBillIds = data.getDynamicObjectCollection("sourcebillids");
						Set<Long> creditId = CreditLimitHelper.getCollIds(sourceBillIds);
						if (data.getBoolean("ischanging")) {// 变更时包含当前单据
							// The bill's own id is added so that credit use already booked against
							// this bill also counts as used.
							creditId.add(data.getLong("id"));
						}
						DynamicObjectCollection entryTypes = data.getDynamicObjectCollection("entry_type");
						if (EmptyUtil.isNoEmpty(entryTypes)) {// 类别分录非空
							// The reuse check runs only when no type entry is flagged typeorgin;
							// if even one row is flagged, the whole check is skipped.
							long entrySize = entryTypes.stream().filter(o -> o.getBoolean("typeorgin")).count();
							if (entrySize == 0) {
								// 当前单据选择的授信类别
								Set<Object> creditTypeIds = entryTypes.stream()
										.filter(t -> EmptyUtil
												.isNoEmpty(t.getDynamicObjectCollection("t_credittype")))
										.map(o -> CreditLimitHelper
												.getMultCollectIdOrName(o.getDynamicObjectCollection("t_credittype"), true))
										.collect(Collectors.toSet());
								// 源单已使用的授信类别
								Set<Long> hasUseIds = getEntryTypes(creditId);
								// The check proceeds only when the source bills have some audited
								// credit use. A non-empty id from checkExist is then resolved to
								// its credit type so that the message can show the type's name.
								if (EmptyUtil.isNoEmpty(hasUseIds)) {
									// 当前选择的类别已被使用则报错
									Long typeId = CreditLimitHelper.checkExist(creditTypeIds, hasUseIds);
									if (EmptyUtil.isNoEmpty(typeId)) {
										DynamicObject creditType = CreditLimitHelper.getCreditTypeById(typeId);
										this.addErrorMessage(entity,
												String.format(ResManager.loadKDString("授信类别[%s]已被使用，请添加到类别共享中。", "CreditLimitSaveValidator_11", "tmc-creditm-business", new Object[0]),
														creditType.getString("name")));
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the GM application's boolean parameter isrelatedebt for the bill's main organization,
	 * whose property name is looked up in the entity metadata.
	 */
	private boolean isRelateDebt(DynamicObject bizBill) {
		return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.GM.getId(),
				// 单据主组织
				bizBill.getDynamicObject(EntityMetadataCache.getDataEntityType(bizBill.getDataEntityType().getName()).getMainOrg()).getLong("id"),
				"isrelatedebt");
	}

	/**
	 * A contract already used by the old bill passes whatever its status; otherwise its bizstatus
	 * must be registered or doing. A contract that passes must also have a guarantee type that
	 * checkGuaType accepts for the bill's ways.
	 */
	private void checkGcon(DynamicObject[] gConEntry, ExtendedDataEntity entity, List<String> guarTypes,
			DynamicObject[] oldUseBills) {
		// 带有op_from_isc标识的操作不校验
		if (this.getOption().getVariables().containsKey("op_from_isc")) {
			// Operations that carry op_from_isc skip every contract check.
			return;
		}
		for (DynamicObject entry : gConEntry) {
			Set<Long> gContractIds = new HashSet<>(10);
			// When oldUseBills is null or empty the exempt set stays empty, so every contract
			// faces the status rule.
			if (EmptyUtil.isNoEmpty(oldUseBills)) {// 旧的授信额度单使用的担保合同。不需要校验状态
				gContractIds = Arrays.stream(oldUseBills)
						.map(o -> o.getDynamicObject("gcontract").getLong("id"))
						.collect(Collectors.toSet());
			}
			DynamicObject guaCon = entry.getDynamicObject("gcontract");
			// Entries without a contract are ignored.
			if (guaCon != null) {
				// 若担保合同非旧值，则业务状态须为已登记或进行中
				if (gContractIds.contains(guaCon.getLong("id"))
						|| GuaConBizStatusEnum.REGISTED.getValue().equals(guaCon.getString("bizstatus"))
						|| GuaConBizStatusEnum.DOING.getValue().equals(guaCon.getString("bizstatus"))) {
					List<String> guaranteeWayArr = Arrays
							.asList(guaCon.getString("guaranteeway").split(","));
					// 校验：担保合同的担保方式
					if (!CreditLimitHelper.checkGuaType(guarTypes, guaranteeWayArr)) {
						this.addErrorMessage(entity,
								ResManager.loadKDString("担保单号[%s]的担保类型和授信额度单的担保方式不匹配，请检查。", "CreditLimitSaveValidator_12", "tmc-creditm-business", new Object[] { guaCon.getString("billno") }));
					}
				} else {
					this.addErrorMessage(entity,
							ResManager.loadKDString("担保单号[%s]的业务状态非已登记状态，请重新选择。", "CreditLimitSaveValidator_10", "tmc-creditm-business", new Object[] { guaCon.getString("billno") }));
				} 
			}
		}

	}

	/**
	 * Outside the edit form and import, the stored guarantee-use records for this bill are loaded.
	 * From the edit form or import, the unsaved entry_gcontract rows are used instead. Both kinds
	 * of result expose a gcontract field, which is all that checkGcon reads.
	 */
	private DynamicObject[] getGuaEntry(DynamicObject data) {
		boolean isImport = this.getOption().getVariables().containsKey("importtag_of_datasource");
		boolean fromEdit = isImport || this.getOption().getVariables().containsKey("op_from_edit_form");// 授信额度单的编辑界面
		if (!fromEdit) {
			QFilter idFilter = new QFilter("gsrcbillid", "=", data.getPkValue());
			return TmcDataServiceHelper.load("gm_guaranteeuse", "id,gcontract",
					new QFilter[] { idFilter });
		} else {
			// Rows are passed through a Set, so their order is lost and rows the Set treats as
			// equal collapse to one.
			DynamicObjectCollection gConEntry = data.getDynamicObjectCollection("entry_gcontract");
			// 担保合同去重
			return gConEntry.stream().collect(Collectors.toSet()).toArray(new DynamicObject[0]);
		}
	}

	/**
	 * Returns the credit type ids of audited credit-use bills on the given credit limits whose
	 * amount or preamount is positive. Grouping by credittype yields each type once.
	 */
	private Set<Long> getEntryTypes(Set<Long> creditLimitId) {
		Set<Long> setIds = new HashSet<>();
		DataSet creditUseDataSet = QueryServiceHelper
				.queryDataSet("creditTypeIds", "cfm_credituse", "id,org,credittype,amount,preamount",
						new QFilter[] { new QFilter("creditlimit", "in", creditLimitId),
								new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
								new QFilter("amount", ">", 0)
										.or(new QFilter("preamount", ">", 0)) },
						"org")
				.groupBy(new String[] { "credittype" }).finish();
		for (Row creditUse : creditUseDataSet) {
			setIds.add(creditUse.getLong("credittype"));
		}
		// The DataSet is closed after iteration to release the query result.
		creditUseDataSet.close();
		return setIds;
	}

	/**
	 * 校验可用额度、总额度、挂起金额、使用金额
	 */
	private void checkEntryAmount(ExtendedDataEntity entity) {
		// Only called for merged-rebuild or changing bills. An available amount below zero is an
		// error even for a merged rebuild, while the balance checks after the early return apply
		// only to changing bills.
		DynamicObject data = entity.getDataEntity();
		boolean isMergeNew = data.getBoolean("ismergenew");
		BigDecimal totalAmt = data.getBigDecimal("totalamt");
		BigDecimal useAmt = data.getBigDecimal("useamt");
		BigDecimal preAmt = data.getBigDecimal("preuseamt");
		// 可用额度小于0
		if (data.getBigDecimal("avaramt").compareTo(BigDecimal.ZERO) < 0) {
			this.addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSaveValidator_11.loadKDString());
		}
		if (isMergeNew) {
			return;
		}
		// 总额度-使用-挂起小于0
		if (totalAmt.subtract(useAmt).subtract(preAmt).compareTo(BigDecimal.ZERO) < 0) {
			// Header balance example: total 100, used 60 and pending 50 give -10, so the error is
			// added; a result of exactly zero passes.
			this.addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSaveValidator_0.loadKDString());
		}
		// 组织分录
		DynamicObjectCollection orgEntrys = data.getDynamicObjectCollection("entry_org"); 
		BigDecimal orgAllAmt = BigDecimal.ZERO;
		for (int i = 0; i < orgEntrys.size(); i++) {
			BigDecimal orgTotalAmt = orgEntrys.get(i).getBigDecimal("o_totalamt");
			// 汇总组织总额度
			orgAllAmt = orgAllAmt.add(orgTotalAmt);
			BigDecimal orgSingleAmt = orgEntrys.get(i).getBigDecimal("o_singleamt");
			BigDecimal orgUseAmt = orgEntrys.get(i).getBigDecimal("o_useamt");
			BigDecimal orgPreAmt = orgEntrys.get(i).getBigDecimal("o_preamt");
			// 组织可用额度 组织总额度+单笔额度-组织使用-组织挂起
			if (orgTotalAmt.add(orgSingleAmt).subtract(orgUseAmt).subtract(orgPreAmt)
					.compareTo(BigDecimal.ZERO) < 0) {
				// Organization rows add the single amount to the total before subtracting used and
				// pending, so 100 + 20 - 90 - 40 = -10 fails. The message carries the 1-based row
				// number i + 1.
				this.addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSaveValidator_1.loadKDString(i + 1));
			}
		}
		// 类别分录
		DynamicObjectCollection typeEntrys = data.getDynamicObjectCollection("entry_type");
		for (int i = 0; i < typeEntrys.size(); i++) {
			BigDecimal typeTotalAmt = typeEntrys.get(i).getBigDecimal("t_totalamt");
			BigDecimal typeSingleAmt = typeEntrys.get(i).getBigDecimal("t_singleamt");
			BigDecimal typeUseAmt = typeEntrys.get(i).getBigDecimal("t_useamt");
			BigDecimal typePreAmt = typeEntrys.get(i).getBigDecimal("t_preamt");
			// Type rows use the same formula as organization rows, total plus single minus used
			// minus pending.
			if (typeTotalAmt.add(typeSingleAmt).subtract(typeUseAmt).subtract(typePreAmt)
					.compareTo(BigDecimal.ZERO) < 0) {
				this.addErrorMessage(entity,
						CreditmBusResourceEnum.CreditLimitSaveValidator_2.loadKDString(i + 1));
			}
		}

		DynamicObjectCollection multEntrys = data.getDynamicObjectCollection("entry_mult");
		for (int i = 0; i < multEntrys.size(); i++) {
			BigDecimal multTotalAmt = multEntrys.get(i).getBigDecimal("m_totalamt");
			BigDecimal multUseAmt = multEntrys.get(i).getBigDecimal("m_useamt");
			BigDecimal multPreAmt = multEntrys.get(i).getBigDecimal("m_preamt");
			// Multi rows have no single amount, so total minus used minus pending must stay
			// non-negative.
			if (multTotalAmt.subtract(multUseAmt).subtract(multPreAmt).compareTo(BigDecimal.ZERO) < 0) {
				this.addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSaveValidator_3.loadKDString(i + 1)); 
			}
		}
	}
}
