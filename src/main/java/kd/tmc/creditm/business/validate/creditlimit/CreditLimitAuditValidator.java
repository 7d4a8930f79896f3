/*
 * Checks the guarantee contracts attached to a credit limit when it is audited. getGuaEntry
 * supplies the rows that carry each contract, either loaded from stored guarantee-use records or
 * taken from the edit form's entry. validate splits the limit's guarantee types and hands the rows
 * to checkGcon. For a bill created by merging, contracts already used by the first source bill are
 * passed along and skipped. checkGcon rejects contracts whose business status is neither
 * registered nor in progress, and rejects the rest when CreditLimitHelper.checkGuaType does not
 * accept their guarantee ways against the limit's types.
 */
package kd.tmc.creditm.business.validate.creditlimit;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.GuaConBizStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度审核校验器
 *
 * 校验关联担保合同的业务状态，以及其担保方式与额度单担保类型是否匹配。
 */
public class CreditLimitAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * entry_gcontract and entry_gcontract.gcontract serve the edit-form path of getGuaEntry;
     * sourcebillids and ismergenew drive the merge branch in validate.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("banktype");
        selector.add("bank");
        selector.add("totalamt");
        selector.add("avaramt");
        selector.add("preuseamt");
        selector.add("contractno");
        selector.add("disttype");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("ismergenew");
        selector.add("entry_org");
        selector.add("entry_type");
        selector.add("entry_mult");
        selector.add("credittype");
        selector.add("isgrouplimit");
        selector.add("creditlimitagree");
        selector.add("orgsharetype");
        selector.add("o_org");
        selector.add("o_totalamt");
        selector.add("o_singleamt");
        selector.add("o_preamt");
        selector.add("o_useamt");
        selector.add("t_avaramt");
        selector.add("t_credittype");
        selector.add("t_totalamt");
        selector.add("t_singleamt");
        selector.add("t_useamt");
        selector.add("t_avaramt");
        selector.add("m_org");
        selector.add("m_credittype");
        selector.add("m_totalamt");
        selector.add("m_useamt");
        selector.add("m_preamt");
        selector.add("m_useamt");
        selector.add("m_avaramt");
        selector.add("entry_org.pid");
        selector.add("entry_type.pid");
        selector.add("entry_mult.pid");
        selector.add("sourcebillids");
        selector.add("guartype");
        selector.add("currency");
        selector.add("ismultcontrol");
        selector.add("framework");
        selector.add("entry_gcontract");
        selector.add("entry_gcontract.gcontract");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject data = entity.getDataEntity();
            String guaType = data.getString("guartype");
            DynamicObject[] gConEntry = getGuaEntry(data);
            // guartype is a comma-separated list, so "a,b" becomes ["a", "b"]; the same list is
            // reused for every contract row.
            List<String> guarTypes = Arrays.asList(guaType.split(","));

            if (!data.getBoolean("ismergenew")) {
                checkGcon(gConEntry, entity, guarTypes,null);
            }else {
                DynamicObjectCollection sourceBills = data.getDynamicObjectCollection("sourcebillids");
                // A merged bill with no source bills gets no contract check at all. Otherwise only
                // the first source bill's id is used to find the guarantee-use records it already
                // holds.
                if (EmptyUtil.isNoEmpty(sourceBills)) {
                    QFilter idFilter = new QFilter("gsrcbillid", "=", sourceBills.get(0).getDynamicObject("fbasedataid").getPkValue());
                    DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", "id,gcontract", new QFilter[]{idFilter});
                    checkGcon(gConEntry, entity, guarTypes,gcUseBills);
                }
            }
        }
    }

    private void checkGcon(DynamicObject[] gConEntry, ExtendedDataEntity entity, List<String> guarTypes,DynamicObject[] oldUseBills){
        for (DynamicObject entry:gConEntry){
            Set<Long> gcontractIds = new HashSet<>();
            // Contracts on the source bill's guarantee-use records are collected so a merged bill
            // does not re-check them. When oldUseBills is null or empty the set stays empty and
            // every contract is checked.
            if (EmptyUtil.isNoEmpty(oldUseBills)) {
                gcontractIds = Arrays.stream(oldUseBills).map(o -> o.getDynamicObject("gcontract").getLong("id")).collect(Collectors.toSet());
            }
            DynamicObject guaCon = entry.getDynamicObject("gcontract");
            // Rows without a contract are ignored.
            if (guaCon!=null&&!gcontractIds.contains(guaCon.getLong("id"))){
                //担保合同状态校验
                if (!GuaConBizStatusEnum.REGISTED.getValue().equals(guaCon.getString("bizstatus"))&&
                        !GuaConBizStatusEnum.DOING.getValue().equals(guaCon.getString("bizstatus"))) {
                    addErrorMessage(entity, ResManager.loadKDString("担保单号[%s]的业务状态非已登记状态，请重新选择。", "CreditLimitSaveValidator_10", "tmc-creditm-business", new Object[]{guaCon.getString("billno")}));
                    // A contract with the wrong status is not also tested for a guarantee-way
                    // match, so it yields a single message.
                    continue;
                }
                // 检查授信额度单的担保类型与担保合同单的担保方式是否匹配
                List<String> guaranteewayArr = Arrays.asList(guaCon.getString("guaranteeway").split(","));
                if (!CreditLimitHelper.checkGuaType(guarTypes, guaranteewayArr)) {
                    addErrorMessage(entity, ResManager.loadKDString("担保单号[%s]的担保类型和授信额度单的担保方式不匹配，请检查。",
                            "CreditLimitSaveValidator_9", "tmc-creditm-business",
                            new Object[]{guaCon.getString("billno")}));
                }
            }
        }
    }

    private DynamicObject[] getGuaEntry(DynamicObject data) {
        // The presence of op_from_edit_form among the operation variables selects the source.
        // Without it, the stored guarantee-use records linked to this bill's id are loaded. With
        // it, the unsaved entry_gcontract rows are used, passed through a Set that drops duplicate
        // entries and does not keep row order. Both kinds of row expose the gcontract field, which
        // is all checkGcon reads.
        boolean fromEdit = getOption().getVariables().containsKey("op_from_edit_form");
        DynamicObject[] gConEntry;
        if (!fromEdit) {
            QFilter idFilter = new QFilter("gsrcbillid", "=", data.getPkValue());
            gConEntry = TmcDataServiceHelper.load("gm_guaranteeuse", "id,gcontract", new QFilter[]{idFilter});
        } else {
            DynamicObjectCollection gConRows = data.getDynamicObjectCollection("entry_gcontract");
            gConEntry = gConRows.stream().collect(Collectors.toSet()).toArray(new DynamicObject[0]);
        }
        return gConEntry;
    }
}
