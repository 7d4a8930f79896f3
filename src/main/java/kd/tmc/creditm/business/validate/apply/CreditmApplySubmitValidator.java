/*
 * Checks credit limit application bills when they are submitted. The bill's type picks the rule
 * set: new, join, renewal, adjust or change. Only bills still in SAVE status are checked. Each one
 * first passes through baseValidate against its linked credit limit, then through the branch for
 * its apply type. Problems are reported through addErrorMessage, except the period-overlap check
 * for new applications, which only adds a warning. getSelector adds to the superclass field list
 * the header and entry fields these checks read, and checkStatus is shared by the join, renewal
 * and adjust branches.
 */
package kd.tmc.creditm.business.validate.apply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.business.helper.CreditlimitApplyHelper;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.creditm.business.resources.CreditmBusResourceEnum;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.enums.GuaranteeWayEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description 授信额度申请单提交校验器
 *
 */
public class CreditmApplySubmitValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Adds the header fields and the org, type and multi-dimension entry sub-fields (including
		// pid, the parent-row link) that the checks below read from the bill.
		List<String> selector = super.getSelector();
		selector.add("applytype");
		selector.add("status");
		selector.add("startdate");
		selector.add("enddate");
		selector.add("totalamt");
		selector.add("creditlimit");
		selector.add("renewalenddate");
		selector.add("isframework");
		selector.add("currency");
		selector.add("entry_org");
		selector.add("entry_type");
		selector.add("t_totalamt");
		selector.add("t_singleamt");
		selector.add("guartype");

		selector.add("entry_org.pid");
		selector.add("entry_org.o_totalamt");
		selector.add("entry_org.o_org");
		selector.add("entry_org.o_singleamt");
		selector.add("entry_org.o_oldsingleamt");
		selector.add("entry_type.pid");
		selector.add("entry_type.t_credittype");
		selector.add("entry_mult.m_org");
		selector.add("entry_mult.m_credittype");
		selector.add("entry_mult.m_totalamt");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity entity : dataEntity) {
			DynamicObject data = entity.getDataEntity();
			String applyType = data.getString("applytype");
			// Bills in any status other than SAVE are skipped entirely, so they produce no
			// messages here.
			if (BillStatusEnum.SAVE.getValue().equals(data.getString("billstatus"))) {

				// Runs for every apply type before the type-specific branch, so join, renewal and
				// adjust bills can also receive checkStatus messages for the same audit or close
				// condition.
				baseValidate(entity);

				//新增校验
				if(CreditmApplyTypeEnum.isAdd(applyType)) {
					//新增和变更校验
					checkAddAndChange(entity);
					//重复性校验
					checkAddRepeat(entity);
				}else if(CreditmApplyTypeEnum.isJoin(applyType)) {
					//加入合同校验
					checkJoin(entity);
				}else if(CreditmApplyTypeEnum.isRenewal(applyType)) {
					//展期申请校验
					checkRenewal(entity);
				}else if(CreditmApplyTypeEnum.isAdjust(applyType)) {
					//调整申请校验
					checkAdjust(entity);
				}else if(CreditmApplyTypeEnum.isChange(applyType)) {
					// Change reuses the add rules first; checkAddAndChange itself runs extra
					// multi-entry checks when the type is change, and then checkChange runs as
					// well.
					checkAddAndChange(entity);
					//变更申请校验
					checkChange(entity);
				}
			}
		}
	}

	/**
	 * Returns without a message when no credit limit is linked, as on a new application. Otherwise
	 * it reports another application found for the limit, and a limit that is not audited or is
	 * closed.
	 */
	private void baseValidate(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		DynamicObject limit = data.getDynamicObject("creditlimit");
		if(EmptyUtil.isEmpty(limit)) {
			return;
		}
		//同一额度不允许同时存在多个申请单在审批中
		DynamicObject applyBill = CreditlimitApplyHelper.getCreditLimitApplyBill(limit.getLong("id"), data.getLong("id"));
		if(EmptyUtil.isNoEmpty(applyBill)) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_30.loadKDString(limit.getString("number"), applyBill.getString("billno")));
		}
		//已关闭和未审核不能操作
		if(!BillStatusEnum.isAudit(limit.getString("status")) || limit.getBoolean("isclose")) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_29.loadKDString());
		}
	}

	/**
	 * Expects creditlimit to be set and passes its id as a one-element set to the helper; a
	 * non-empty returned string is used directly as the error text.
	 */
	private void checkChange(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		DynamicObject limit = data.getDynamicObject("creditlimit");
		String res = CreditlimitHelper.checkExistOrgAndType(data, Collections.singleton(limit.getLong("id")));
		if(EmptyUtil.isNoEmpty(res)) {
			addErrorMessage(entity, res);
		}
	}

	/**
	 * Adjust rules: the limit must exist, changed rows must differ from their old amount, and the
	 * adjusted amount must stay within the limit total and any multi-org entry of the limit that
	 * contains the org.
	 */
	private void checkAdjust(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		DynamicObject limit = data.getDynamicObject("creditlimit");
		if(EmptyUtil.isEmpty(limit)) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_6.loadKDString());
			return;
		}
		//已关闭和未审核不能操作
		checkStatus(entity);

		//单户调整分录不能跟原单户单笔单户金额相同
		DynamicObjectCollection orgEntrys = data.getDynamicObjectCollection("entry_org");
		// A non-empty o_oldsingleamt marks a row carried over from the limit. If its new single or
		// total amount equals the old value, nothing was adjusted, and the 1-based row number is
		// reported.
		for (int rowIdx = 0; rowIdx < orgEntrys.size(); rowIdx++) {
			DynamicObject entry = orgEntrys.get(rowIdx);
			BigDecimal oldAmt = entry.getBigDecimal("o_oldsingleamt");
			if(EmptyUtil.isNoEmpty(oldAmt)) {
				if(oldAmt.compareTo(entry.getBigDecimal("o_singleamt")) == 0
						|| oldAmt.compareTo(entry.getBigDecimal("o_totalamt")) == 0) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_15.loadKDString(rowIdx+1));
				}
			}
		}

		if(EmptyUtil.isNoEmpty(orgEntrys)) {
			//优先取有上级的分录（单户单笔），否则仅有一行时取该行（总额度）
			DynamicObject orgEntry = orgEntrys.stream().filter(o->EmptyUtil.isNoEmpty(o.getLong("pid"))).findFirst().orElse(null);
			String amtField = "o_singleamt";
			if(orgEntrys.size() == 1 && orgEntry == null) {
				orgEntry = orgEntrys.get(0);
				amtField = "o_totalamt";
			}
			// The entry metadata's display name for the chosen amount field is looked up so the
			// messages name the field that was checked.
			String fieldName = data.getDynamicObjectCollection("entry_org").getDynamicObjectType().getProperties().get(amtField).getDisplayName().getLocaleValue();
			BigDecimal amt = orgEntry == null ? null : orgEntry.getBigDecimal(amtField);
			// Only the first org of the row's multi-select o_org is used for the checks below.
			DynamicObject org = orgEntry == null ? null : orgEntry.getDynamicObjectCollection("o_org").stream().map(o->o.getDynamicObject("fbasedataid")).findFirst().orElse(null);
			if(EmptyUtil.isEmpty(orgEntry) || org == null) {
				//面向组织不能为空
				addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_0.loadKDString(fieldName));
				return;
			}
			//调整后的额度要小于等于原额度
			BigDecimal totalAmt = limit.getBigDecimal("totalamt");
			DynamicObject currency = data.getDynamicObject("currency");
			int amtPrecision = CreditLimitHelper.getAmtPrecision(currency);
			if(amt.compareTo(totalAmt) > 0) {
				addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_1.loadKDString(org.getString("name"), fieldName, totalAmt.setScale(amtPrecision)));
			}
			//调整后的额度不能超过原额度中包含该组织的多组织分录的总额度
			DynamicObjectCollection limitEntryOrgs = limit.getDynamicObjectCollection("entry_org");
			// Only limit entries with more than one org, containing this org and having a positive
			// total, constrain the amount. For example, an entry of orgs {X,Y} with a total of 500
			// rejects 600 for X. The first violation reports and ends the method.
			for (DynamicObject limitEntryOrg : limitEntryOrgs) {
				Set<Object> orgIds = limitEntryOrg.getDynamicObjectCollection("o_org").stream().map(o->o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
				BigDecimal etotalAmt = limitEntryOrg.getBigDecimal("o_totalamt");
				if(orgIds.size() <= 1 || !orgIds.contains(org.getPkValue()) || etotalAmt.compareTo(BigDecimal.ZERO) <= 0) {
					continue;
				}
				if(amt.compareTo(etotalAmt) > 0) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_2.loadKDString(org.getString("name"), fieldName, etotalAmt.setScale(amtPrecision)));
					return;
				}
			}
		}
	}

	/**
	 * Renewal rules: the limit must exist and be usable, and the new end date must be strictly
	 * after the limit's current end date.
	 */
	private void checkRenewal(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		DynamicObject limit = data.getDynamicObject("creditlimit");
		if(EmptyUtil.isEmpty(limit)) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_6.loadKDString());
			return;
		}
		//已关闭和未审核不能操作
		checkStatus(entity);
		//展期结束日期不能为空且须晚于原结束日期
		Date endDate = limit.getDate("enddate");
		Date renewalDate = data.getDate("renewalenddate");
		// Because after() is strict, a renewal end date equal to the original end date is
		// rejected, just like a missing one; the message shows the original end date.
		if(EmptyUtil.isEmpty(renewalDate) || !renewalDate.after(endDate)) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_4.loadKDString(DateUtils.formatString(endDate, "yyyy-MM-dd")));
		}
	}

	/**
	 * Shared by new and change bills. It checks the dates, the header total, the guarantee types
	 * and both entry tabs, plus the multi-dimension entries on change only. All errors are
	 * collected without stopping at the first one.
	 */
	private void checkAddAndChange(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		//开始日期小于结束日期
		Date startDate = data.getDate("startdate");
		Date endDate = data.getDate("enddate");
		String applyType = data.getString("applytype");
		// The date order is enforced only for types accepted by isAddChange. Since after() is
		// strict, equal start and end dates also fail.
		if(CreditmApplyTypeEnum.isAddChange(applyType) && !endDate.after(startDate)) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_5.loadKDString());
		}
		//授信额度大于0
		BigDecimal totalAmt = data.getBigDecimal("totalamt");
		// The same positive-total rule reports a different message for new and for change bills.
		if(EmptyUtil.isEmpty(totalAmt) || totalAmt.compareTo(BigDecimal.ZERO) <= 0) {
			addErrorMessage(entity, CreditmApplyTypeEnum.isAdd(applyType)
					? CreditmBusResourceEnum.CreditmApplySubmitValidator_13.loadKDString()
					: CreditmBusResourceEnum.CreditmApplySubmitValidator_31.loadKDString());
		}
		//担保方式“不提供”不允许跟其他方式一起选择。
		String guartypes = data.getString("guartype");
		// guartype holds the selected guarantee types as one comma-separated string; choosing both
		// the OTHER and NONE values together is reported.
		List<String> guartypeList = Arrays.stream(guartypes.split(",")).collect(Collectors.toList());
		if(guartypeList.contains(GuaranteeWayEnum.OTHER.getValue()) && guartypeList.contains(GuaranteeWayEnum.NONE.getValue())) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_34.loadKDString());
		}

		DynamicObject currency = data.getDynamicObject("currency");
		int amtPrecision = CreditLimitHelper.getAmtPrecision(currency);
		//面向组织分录页签
		DynamicObjectCollection orgEntrys = data.getDynamicObjectCollection("entry_org");
		// An empty org tab is reported, but checking continues, and the row loop below simply does
		// nothing.
		if(orgEntrys.size() == 0) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_14.loadKDString());
		}
		// Only rows with exactly one org are tracked for duplicates. A later single-org row
		// repeating an earlier org is reported with its row number, while multi-org rows are
		// neither tracked nor compared.
		Set<Long> orgIds = new HashSet<>(orgEntrys.size());
		// Maps parent keys to their o_totalamt; child rows look up their ceiling here by their
		// pid.
		Map<Long, BigDecimal> parentAmtMap = CreditLimitHelper.getParentAmtMap(orgEntrys, "o_totalamt");
		for (int i = 0; i < orgEntrys.size(); i++) {
			DynamicObject orgEntry = orgEntrys.get(i);
			Set<Long> orgIdSets = CreditLimitHelper.getCollIds(orgEntry.getDynamicObjectCollection("o_org"));
			if(orgIdSets.size() == 0) {
				//面向组织分录为必录项
				addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_24.loadKDString(i+1));
			}
			if(orgIdSets.size() == 1) {
				//面向组织分录组织单体重复
				if(orgIds.contains(orgIdSets.iterator().next())) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_8.loadKDString(i+1));
				}else {
					orgIds.addAll(orgIdSets);
				}
			}
			//未输入上级主题时
			if(EmptyUtil.isEmpty(orgEntry.getLong("pid"))) {
				BigDecimal ototalAmt = orgEntry.getBigDecimal("o_totalamt");
				if(ototalAmt.compareTo(BigDecimal.ZERO) <= 0) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_19.loadKDString(i+1));
				}
				//分录额度大于总额度时报错
				if(ototalAmt.compareTo(totalAmt) > 0) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_23.loadKDString(i+1, totalAmt.setScale(amtPrecision)));
				}
			}else {
				//输入上级主题时
				BigDecimal entrySingleAmt = orgEntry.getBigDecimal("o_singleamt");
				BigDecimal parentAmt = parentAmtMap.get(orgEntry.getLong("pid"));
				if(entrySingleAmt != null && entrySingleAmt.compareTo(BigDecimal.ZERO) <= 0) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_20.loadKDString(i+1));
				}
				//分录额度大于总额度时报错
				if(entrySingleAmt != null && entrySingleAmt.compareTo(parentAmt) > 0) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_7.loadKDString(i+1, parentAmt.setScale(amtPrecision)));
				}
			}
		}
		//授信类型分录页签
		DynamicObjectCollection typeEntrys = data.getDynamicObjectCollection("entry_type");
		// The type tab follows the same parent and child rules as the org tab, using t_totalamt
		// and t_singleamt.
		Map<Long, BigDecimal> parentTypeAmtMap = CreditLimitHelper.getParentAmtMap(typeEntrys, "t_totalamt");
		for (int i = 0; i < typeEntrys.size(); i++) {
			DynamicObject typeEntry = typeEntrys.get(i);
			//授信类型页签必填
			if(EmptyUtil.isEmpty(typeEntry.getDynamicObjectCollection("t_credittype"))) {
				addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_16.loadKDString(i+1));
			}
			if(EmptyUtil.isEmpty(typeEntry.getLong("pid"))) {
				//未输入上级主题时
				BigDecimal ttotalAmt = typeEntry.getBigDecimal("t_totalamt");
				if(ttotalAmt.compareTo(BigDecimal.ZERO) <= 0) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_21.loadKDString(i+1));
				}
				if(ttotalAmt.compareTo(totalAmt) > 0) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_9.loadKDString(i+1, totalAmt.setScale(amtPrecision)));
				}
			}else {
				//输入上级主题时
				BigDecimal entrySingleAmt = typeEntry.getBigDecimal("t_singleamt");
				if(entrySingleAmt != null && entrySingleAmt.compareTo(BigDecimal.ZERO) <= 0) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_22.loadKDString(i+1));
				}
				BigDecimal parentAmt = parentTypeAmtMap.get(typeEntry.getLong("pid"));
				if(entrySingleAmt != null && entrySingleAmt.compareTo(parentAmt) > 0) {
					addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_10.loadKDString(i+1, parentAmt.setScale(amtPrecision)));
				}
			}
		}
		//变更
		if(!CreditmApplyTypeEnum.isChange(applyType)) {
			return;
		}
		// The ids of all orgs and credit types selected across the entry rows let each
		// multi-dimension row be checked against them.
		Set<Long> collOrgIds = CreditLimitHelper.getMultiPorpIds(orgEntrys, "o_org");
		Set<Long> collTypeIds = CreditLimitHelper.getMultiPorpIds(typeEntrys, "t_credittype");
		DynamicObjectCollection multEntrys = data.getDynamicObjectCollection("entry_mult");
		// orgTypeIds is created once and passed to the helper for every multi-dimension row of the
		// loop.
		Set<String> orgTypeIds = new HashSet<>(multEntrys.size());
		for (int i = 0; i < multEntrys.size(); i++) {
			//面向组织授信类型分录的额度不能超过变更后的额度
			BigDecimal mtotalAmt = multEntrys.get(i).getBigDecimal("m_totalamt");
			// A multi-dimension row whose amount exceeds the changed header total is reported with
			// its row number.
			if(mtotalAmt != null && mtotalAmt.compareTo(totalAmt) > 0) {
				addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_32.loadKDString(i+1));
			}
			String msg = CreditlimitHelper.checkOrgType(orgTypeIds, collOrgIds, collTypeIds, multEntrys.get(i), data.getString("orgsharetype"));
			if(EmptyUtil.isNoEmpty(msg)) {
				addErrorMessage(entity, CreditmBusResourceEnum.CreditLimitSubmitValidator_7.loadKDString((i+1), msg));
			}
		}
	}

	/**
	 * Warns, without blocking, when an existing credit limit has the same org, bank, currency and
	 * framework flag and a period that overlaps this one.
	 */
	private void checkAddRepeat(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		//是否框架额度
		boolean isFrameWork = data.getBoolean("isframework");
		// 申请组织 + 行方 + 期限 + 币种
		// 判断是否存在期限交叉
		DynamicObject org = data.getDynamicObject("org");
		DynamicObject bank = data.getDynamicObject("bank");
		DynamicObject currency = data.getDynamicObject("currency");
		Date startDate = data.getDate("startdate");
		Date endDate = data.getDate("enddate");
		DynamicObjectCollection creditLimits = QueryServiceHelper.query("cfm_creditlimit",
				"id,number,startdate,enddate", new QFilter[] {
						new QFilter("org", "=", org.getPkValue()).and("bank", "=", bank.getPkValue())
								.and("currency", "=", currency.getPkValue()).and("isframework", "=", isFrameWork) });
		if(EmptyUtil.isEmpty(creditLimits)) {
			return;
		}
		for (DynamicObject creditLimit : creditLimits) {
			Date creditStartDate = creditLimit.getDate("startdate");
			Date creditEndDate = creditLimit.getDate("enddate");
			// Periods are disjoint only if one starts strictly after the other ends, so a new
			// period starting on the day an existing one ends counts as overlapping.
			if(startDate.after(creditEndDate) || endDate.before(creditStartDate)) {
				continue;
			}
			addWarningMessage(entity, isFrameWork
					? CreditmBusResourceEnum.CreditmApplySubmitValidator_28.loadKDString(creditLimit.getString("number"))
					:CreditmBusResourceEnum.CreditmApplySubmitValidator_25.loadKDString(creditLimit.getString("number")));
			// Only the first overlapping limit is reported; the warning text depends on the
			// framework flag.
			break;
		}
	}

	/**
	 * Join rules: the limit must exist and be usable, and the first org row is checked for amount,
	 * parent org and uniqueness within the limit.
	 */
	private void checkJoin(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		DynamicObject limit = data.getDynamicObject("creditlimit");
		if(EmptyUtil.isEmpty(limit)) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_6.loadKDString());
			return;
		}
		//已关闭和未审核不能操作
		checkStatus(entity);
		//加入后的额度要小于等于合同额度
		BigDecimal totalAmt = limit.getBigDecimal("totalamt");
		DynamicObjectCollection entryOrgs = data.getDynamicObjectCollection("entry_org");
		if(EmptyUtil.isEmpty(entryOrgs)) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_26.loadKDString());
			return;
		}
		DynamicObject currency = data.getDynamicObject("currency");
		// Only the first org row is examined. Its total must be positive and must not exceed the
		// limit total, otherwise both amounts are shown at currency precision.
		BigDecimal entryTotalAmt = entryOrgs.get(0).getBigDecimal("o_totalamt");
		if(EmptyUtil.isEmpty(entryTotalAmt) || entryTotalAmt.compareTo(BigDecimal.ZERO) <= 0) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_18.loadKDString());
		}
		int amtPrecision = CreditLimitHelper.getAmtPrecision(currency);
		if(entryTotalAmt != null && entryTotalAmt.compareTo(totalAmt) > 0) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_17.loadKDString(entryTotalAmt.setScale(amtPrecision), limit.getString("number"), totalAmt.setScale(amtPrecision)));
		}
		DynamicObjectCollection orgs = entryOrgs.get(0).getDynamicObjectCollection("o_org");
		// With no org chosen in the first row, the org-based checks below are skipped.
		if(EmptyUtil.isEmpty(orgs)) {
			return;
		}
		long orgId = orgs.get(0).getDynamicObject("fbasedataid").getLong("id");
		//加入合同时面向组织必须在合同面向组织下
		if(EmptyUtil.isNoEmpty(limit.getDynamicObject("framework"))) {
			boolean isparentOrg = CreditLimitHelper.isCheckParentOrg(limit.getDynamicObject("org").getLong("id"), orgId);
			if(!isparentOrg) {
				addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_33.loadKDString(limit.getString("number"), limit.getDynamicObject("org").getString("name")));
			}
		}
		//加入合同时组织唯一性校验
		Object orgName = orgs.get(0).getDynamicObject("fbasedataid").getString("name");
		DynamicObjectCollection limitEntryOrgs = limit.getDynamicObjectCollection("entry_org");
		if(EmptyUtil.isEmpty(limitEntryOrgs)) {
			return;
		}
		// Collects every org from all of the limit's org entries; a joining org that is already
		// present is reported with the limit number and the org name.
		Set<Object> orgIds = new HashSet<>(limitEntryOrgs.size());
		for (DynamicObject limitEntryOrg : limitEntryOrgs) {
			orgIds.addAll(limitEntryOrg.getDynamicObjectCollection("o_org").stream().map(o->o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet()));
		}
		if(orgIds.contains(orgId)) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_27.loadKDString(limit.getString("number"), orgName));
		}
	}

	/**
	 * Reports a limit that is not audited and a closed limit as separate messages, so both can
	 * appear at once; it relies on callers having already checked that creditlimit is set.
	 */
	private void checkStatus(ExtendedDataEntity entity) {
		DynamicObject data = entity.getDataEntity();
		DynamicObject limit = data.getDynamicObject("creditlimit");
		if(!BillStatusEnum.AUDIT.getValue().equals(limit.getString("status"))) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_11.loadKDString(limit.getString("number")));
		}
		if(limit.getBoolean("isclose")) {
			addErrorMessage(entity, CreditmBusResourceEnum.CreditmApplySubmitValidator_12.loadKDString(limit.getString("number")));
		}
	}

}
