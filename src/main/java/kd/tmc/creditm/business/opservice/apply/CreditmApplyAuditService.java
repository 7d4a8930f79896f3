/*
 * Applies an audited credit-limit application to its linked credit limit. For each application,
 * the limit is reloaded, its current state is saved as a history version, and then the join,
 * renewal, adjust and change steps run in order. Each step checks applytype itself and returns
 * early when the type does not match, so normally only one step takes effect. Modified limits are
 * collected and written in a single batch update at the end.
 */
package kd.tmc.creditm.business.opservice.apply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.business.helper.CreditlimitApplyHelper;
import kd.tmc.creditm.business.helper.CreditlimitHelper;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信申请单审核
 */
public class CreditmApplyAuditService extends AbstractTmcBizOppService {


    /**
     * Adds the header, org-entry (o_), type-entry (t_) and multi-entry (m_) fields that the audit
     * steps read, so the entities passed to process carry them.
     */
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("contractno");
        sel.add("creditlimit");
        sel.add("applytype");
        sel.add("isframework");
        sel.add("totalamt");
        sel.add("startdate");
        sel.add("enddate");
        sel.add("renewalenddate");
        sel.add("guartype");
        sel.add("credittype");
        sel.add("isgrouplimit");
        sel.add("orgsharetype");
        sel.add("o_org");
        sel.add("o_totalamt");
        sel.add("o_singleamt");
        sel.add("t_credittype");
        sel.add("t_totalamt");
        sel.add("t_singleamt");
        sel.add("m_org");
        sel.add("m_credittype");
        sel.add("m_totalamt");
        sel.add("entry_org.pid");
        sel.add("entry_type.pid");
        return sel;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Collects every modified limit so that all of them are saved together once the loop ends.
        List<DynamicObject> limits = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            DynamicObject limit = data.getDynamicObject("creditlimit");
            // An application with no linked limit is skipped and contributes nothing to the batch
            // update.
            if (EmptyUtil.isEmpty(limit)) {
                continue;
            }
            String applyType = data.getString("applytype");
            boolean isFrameWork = data.getBoolean("isframework");
            // Works on a bill reloaded by id from the framework entity when isframework is set,
            // and from cfm_creditlimit otherwise, rather than on the reference held by the
            // application.
            limit = CreditlimitHelper.getCreditLimitBill(limit.getLong("id"), isFrameWork ? "creditm_limit_framework" : "cfm_creditlimit", "");
            // The version is saved before any step mutates the limit, so it records the pre-audit
            // state that the unaudit service restores from.
            CreditlimitApplyHelper.saveHistoryVersion(data, limit);
            // 授信加入、授信续期、机构间调剂、授信变更
            if (CreditmApplyTypeEnum.isApplyTypes(applyType)) {
                // 授信加入
                creditmApplyJoin(data, limit);
                // 授信续期
                creditmApplyRenewal(data, limit);
                // 机构间调剂
                creditmApplyAdjust(data, limit);
                // 授信变更
                CreditlimitApplyHelper.creditmApplyChange(data, limit, applyType);
                // Only limits of a recognised apply type reach the batch update; for other types
                // the history version is saved but the limit is left unchanged.
                limits.add(limit);
            }
        }
        CreditlimitApplyHelper.updateLimits(limits);
    }

    /**
     * Works out the new amount for the application's header org. It then rewrites or removes that
     * org's rows on the limit, depending on whether the org has audited credit use.
     */
    private void creditmApplyAdjust(DynamicObject data, DynamicObject limit) {
        if (!CreditmApplyTypeEnum.isAdjust(data.getString("applytype"))) {
            return;
        }
        DynamicObjectCollection applyEntryOrgs = data.getDynamicObjectCollection("entry_org");
        DynamicObject org = data.getDynamicObject("org");
        // Stays zero unless a row supplies a value, and downstream a zero amount means the org is
        // being taken off the limit.
        BigDecimal amt = BigDecimal.ZERO;
        // With one org row, that row's o_totalamt is the new amount. With several rows, the amount
        // is taken from o_singleamt of the second row, and only when some row has a zero total and
        // its orgs are exactly the header org.
        if (applyEntryOrgs.size() == 1) {
            amt = applyEntryOrgs.get(0).getBigDecimal("o_totalamt");
        } else {
            for (DynamicObject applyEntryOrg : applyEntryOrgs) {
                DynamicObjectCollection orgs = applyEntryOrg.getDynamicObjectCollection("o_org");
                BigDecimal oTotalAmt = applyEntryOrg.getBigDecimal("o_totalamt");
                Set<Object> orgIds = orgs.stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                if (oTotalAmt.compareTo(BigDecimal.ZERO) == 0 && orgIds != null && orgIds.size() == 1 && orgIds.contains(org.getPkValue())) {
                    amt = applyEntryOrgs.get(1).getBigDecimal("o_singleamt");
                }
            }
        }
        boolean isFrameWork = data.getBoolean("isframework");

        // Checks for any audited cfm_credituse bill on this limit for this org; the result decides
        // whether a zero amount may remove the org's rows.
        boolean isOrgCredituse = TmcDataServiceHelper.exists("cfm_credituse", new QFilter[]{
                new QFilter("creditlimit", "=", limit.getPkValue())
                        .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and("org", "=", org.getPkValue())
        });
        // The org entry is handled first, then the multi-org entry; both receive the same amount
        // and usage flag.
        dealOrgEntry(limit, org, isOrgCredituse, isFrameWork, amt);
        dealMultEntry(limit, org, isOrgCredituse, amt);
    }

    /**
     * Updates only the limit's org rows whose org set is exactly the given org; rows shared with
     * other orgs are not changed.
     */
    private void dealOrgEntry(DynamicObject limit, DynamicObject org, boolean isOrgCredituse, boolean isFrameWork, BigDecimal amt) {
        DynamicObjectCollection orgEntrys = limit.getDynamicObjectCollection("entry_org");
        Iterator<DynamicObject> orgItes = orgEntrys.iterator();
        while (orgItes.hasNext()) {
            DynamicObject orgEntry = orgItes.next();
            Set<Object> orgIds = getOrgIds(orgEntry);
            if (!orgIds.contains(org.getPkValue()) || orgIds.size() > 1) {
                continue;
            }
            // A non-zero pid marks a detail row, whose amount lives in o_singleamt instead of
            // o_totalamt.
            boolean isDetailEntry = EmptyUtil.isNoEmpty(orgEntry.getInt("pid"));

            // A top-level row is dropped only when the new amount is zero and the org has no
            // audited usage. A detail row, or an org with usage, keeps its row with the amount set
            // to zero.
            if (BigDecimal.ZERO.compareTo(amt) == 0
                    && !isOrgCredituse
                    && !isDetailEntry
                    && orgIds.size() == 1
                    && orgEntrys.size() > 0) {
                // Removing through the iterator lets the loop continue over the live collection
                // without a concurrent-modification failure.
                orgItes.remove();
                continue;
            }
            String field = isDetailEntry ? "o_singleamt" : "o_totalamt";
            if (isFrameWork) {
                // Unallocated = new amount - already allocated, floored at 0. E.g. single 100,
                // unallocated 30, so 70 allocated; a new amount of 50 gives 0, and 120 gives 50.
                // Already allocated comes from the row's own amount field (o_totalamt on a top-level row).
                BigDecimal allocatedAmt = orgEntry.getBigDecimal(field).subtract(orgEntry.getBigDecimal("o_notallocationamt"));
                BigDecimal notAmt = amt.subtract(allocatedAmt);
                orgEntry.set("o_notallocationamt", BigDecimal.ZERO.compareTo(notAmt) > 0 ? BigDecimal.ZERO : notAmt);
            }
            // Usage counts both used and pre-occupied amounts, and it is read before the amount
            // field is overwritten.
            BigDecimal useAmt = orgEntry.getBigDecimal("o_useamt").add(orgEntry.getBigDecimal("o_preamt"));
            orgEntry.set(field, amt);
            // Available amount is the new amount minus usage, floored at zero. For example, amount
            // 100 with used 30 and pre-occupied 20 gives 50, while amount 40 gives 0.
            BigDecimal avaAmt = amt.subtract(useAmt);
            orgEntry.set("o_avaramt", avaAmt.compareTo(BigDecimal.ZERO) > 0 ? avaAmt : BigDecimal.ZERO);
        }
    }

    /**
     * Runs only when the org is being removed, meaning a zero amount and no audited usage. A
     * multi-org row whose only org is this org is deleted; any other row just has this org taken
     * out of its org list.
     */
    private void dealMultEntry(DynamicObject limit, DynamicObject org, boolean isOrgCredituse, BigDecimal amt) {
        if (isOrgCredituse || amt.compareTo(BigDecimal.ZERO) != 0) {
            return;
        }
        DynamicObjectCollection multEntrys = limit.getDynamicObjectCollection("entry_mult");
        Iterator<DynamicObject> multItes = multEntrys.iterator();
        while (multItes.hasNext()) {
            DynamicObject multEntry = multItes.next();
            DynamicObjectCollection orgColls = multEntry.getDynamicObjectCollection("m_org");
            Set<Long> orgIds = CreditLimitHelper.getCollIds(orgColls);
            if (orgIds.size() == 1 && orgIds.contains(org.getLong("id"))) {
                multItes.remove();
                continue;
            }
            // Entries with a null fbasedataid are kept; only entries pointing at the org's id are
            // removed.
            orgColls.removeIf(o -> o.getDynamicObject("fbasedataid") != null && o.getDynamicObject("fbasedataid").getLong("id") == org.getLong("id"));
        }
    }

    /**
     * Returns the distinct primary keys of a row's o_org values, so a duplicate org reference
     * counts once in the size checks.
     */
    private Set<Object> getOrgIds(DynamicObject orgEntry) {
        return orgEntry.getDynamicObjectCollection("o_org")
                .stream().map(e -> e.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
    }

    /**
     * 授信续期
     */
    private void creditmApplyRenewal(DynamicObject data, DynamicObject limit) {
        if (!CreditmApplyTypeEnum.isRenewal(data.getString("applytype"))) {
            return;
        }
        // The limit's end date is replaced by the renewal end date; unaudit puts back the end date
        // held in the saved history version.
        Date renewalDate = data.getDate("renewalenddate");
        limit.set("enddate", renewalDate);
    }

    /**
     * 授信加入
     */
    private void creditmApplyJoin(DynamicObject data, DynamicObject limit) {
        // Adds one new org row to the limit for the org named in the application's first org row.
        if (!CreditmApplyTypeEnum.isJoin(data.getString("applytype"))) {
            return;
        }
        DynamicObjectCollection entryOrgs = data.getDynamicObjectCollection("entry_org");
        // An application with no org rows joins nothing.
        if (EmptyUtil.isEmpty(entryOrgs)) {
            return;
        }
        // Only the first org row and the first org in that row are used; any further rows or orgs
        // are ignored.
        DynamicObject entry = entryOrgs.get(0);

        BigDecimal singleAmt = entry.getBigDecimal("o_totalamt");
        DynamicObject org = entry.getDynamicObjectCollection("o_org").get(0).getDynamicObject("fbasedataid");
        boolean isFrameWork = data.getBoolean("isframework");
        boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(limit.getString("orgsharetype"));

        DynamicObjectCollection limitOrgs = limit.getDynamicObjectCollection("entry_org");
        int seq = 0;
        // The new row's seq is one more than the highest existing seq, or 0 when the limit has no
        // org rows. For example, seqs 1, 2 and 5 give 6.
        DynamicObject entrySeq = limitOrgs.stream().sorted((x, y) -> y.getInt("seq") - x.getInt("seq")).findFirst().orElse(null);
        if (entrySeq != null) {
            seq = entrySeq.getInt("seq") + 1;
        }
        BigDecimal useAmt = BigDecimal.ZERO;
        BigDecimal preAmt = BigDecimal.ZERO;
        // 上下共享时汇总下属组织的已用、预占额度
        if (isDownShare) {
            // With down sharing, the new org's used and pre-occupied amounts are summed over the
            // subordinate orgs returned for it. Without down sharing both stay zero.
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("08", Collections.singletonList(org.getLong("id")), true);
            Map<Long, Pair<BigDecimal, BigDecimal>> creditOrgAmt = CreditLimitHelper.getCreditTypeAmt(limit.getLong("id"), subOrgIds.parallelStream().collect(Collectors.toSet()), "org");
            useAmt = creditOrgAmt.values().stream().map(o -> o.getLeft()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            preAmt = creditOrgAmt.values().stream().map(o -> o.getRight()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        }
        DynamicObject newEntry = limitOrgs.addNew();
        newEntry.set("seq", seq);
        newEntry.set("o_totalamt", singleAmt);
        newEntry.set("o_avaramt", singleAmt);
        if (isFrameWork) {
            newEntry.set("o_notallocationamt", singleAmt);
        }
        newEntry.set("o_useamt", useAmt);
        newEntry.set("o_preamt", preAmt);
        // The final available amount is the total minus used minus pre-occupied, floored at zero.
        // For example, 100 − 60 − 50 gives 0, and 100 − 30 − 20 gives 50.
        BigDecimal avaAmt = singleAmt.subtract(useAmt).subtract(preAmt);
        newEntry.set("o_avaramt", BigDecimal.ZERO.compareTo(avaAmt) > 0 ? BigDecimal.ZERO : avaAmt);
        newEntry.set("o_org",
                CreditLimitHelper.generateMultiPropValue(newEntry, "o_org", new DynamicObject[]{org}));
    }
}
