/*
 * Drives CreditLimitService through the helpers and fixture of CreditServiceBase to pin down its
 * rules, branches and failures. Most tests build a use bean for a business bill on limit 31 (L1),
 * chain auto-use, confirm, cancel, return or update calls, and then compare the use records and
 * the limit's amounts as compact strings. Bill amounts are converted at the fixture's rate of 7,
 * so 100 becomes 700 on the limit. Failures go through error, which requires a KDBizException and
 * returns its message for an exact match. set edits a stored limit between calls.
 */
package kd.tmc.creditm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.tmc.creditm.TestSupport;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

/** The rules, branches and error paths that those calls rest on. */
class CreditLimitServiceRulesTest extends CreditServiceBase {

    /**
     * assertThrows fails the test when the call returns normally or throws another type, so a
     * passing error call proves the refusal happened.
     */
    static String error(Executable call) {
        return assertThrows(KDBizException.class, call).getMessage();
    }

    /**
     * Moves the default bean onto limit 32 (L2) with no credit type and currency 11, for the
     * second-limit and once-limit cases.
     */
    static CreditLimitUseBean onL2(long billId, String amt) {
        CreditLimitUseBean bean = bean(billId, amt);
        bean.setCreditLimitNo("L2");
        bean.setCreditLimitId(32L);
        bean.setCreditTypeId(null);
        bean.setCurrencyId(11L);
        return bean;
    }

    @Test
    void availableIsZeroForUnusableLimitOrUncoveredDatesAndFollowsMerge() {
        CreditLimitUseBean early = bean(501, "1");
        early.setStartDate(DataStore.parseDate("2023-12-31"));
        CreditLimitUseBean late = bean(501, "1");
        late.setEndDate(DataStore.parseDate("2031-01-01"));
        CreditLimitUseBean merged = bean(501, "1");
        merged.setCreditLimitId(33L);
        merged.setCreditTypeId(null);
        // A start date before or an end date after the limit's term gives 0, while pointing at
        // limit 33 yields 600 through the merge.
        assertEquals("0 0 600", num(service.getCreditLimitAvaAmt(early)) + " " + num(service.getCreditLimitAvaAmt(late))
                + " " + num(service.getCreditLimitAvaAmt(merged)));
        set(31, "isclose", true);
        // A closed limit, and below a limit with status B, both give 0 rather than an error.
        assertEquals("0", num(service.getCreditLimitAvaAmt(bean(501, "1"))));
        set(31, "isclose", false);
        set(31, "status", "B");
        assertEquals("0", num(service.getCreditLimitAvaAmt(bean(501, "1"))));
    }

    @Test
    void checkNamesMissingFieldsAndRateAndReportsShortfall() {
        // An empty bean names all four required fields in one message.
        assertEquals("参数异常，请赋值[creditLimitId,orgId,currencyId,bizAmt]", error(() -> service.checkCreditLimitAmt(new CreditLimitUseBean())));
        // 200 at rate 7 needs 1400, so with 800 left the check reports failure instead of
        // throwing.
        CreditLimitF7ResBean res = service.checkCreditLimitAmt(bean(501, "200"));
        assertEquals("false 授信占比[100%]，汇率为[7]，实际占用额度[$200.00]，授信额度单[L1]可用额度不足，剩余额度为[¥800.00]。",
                res.isSuccess() + " " + res.getMsg());
        // no ratio on the bean nor on a use record counts the whole amount
        res = service.checkCreditLimitAmt(bean(501, "100"));
        // 100 at rate 7 is 700, which fits in 800.
        assertEquals("100 true", num(res.getRealBizAmt()) + " " + res.isSuccess());
        // With record 15 removed, the check throws the missing-rate message instead of returning a
        // result.
        DataStore.remove(15);
        assertEquals("业务币种[USD]折授信币种[CNY]的汇率为空，请先维护汇率", error(() -> service.checkCreditLimitAmt(bean(501, "1"))));
    }

    @Test
    void checkAddsBackTheSourceBillsUse() {
        CreditLimitUseBean contract = bean(701, "100");
        contract.setEntityName("cfm_loancontractbill");
        occupy(contract);
        CreditLimitUseBean loan = bean(501, "110");
        // The loan needs 770 while the contract already holds 700; naming 701 as the source bill
        // adds that 700 back, so the same loan fits.
        assertEquals(false, service.checkCreditLimitAmt(loan).isSuccess());
        loan.setSourceBillId(701L);
        assertEquals(true, service.checkCreditLimitAmt(loan).isSuccess());
    }

    @Test
    void autoUseRefusesUnusableOrShortLimits() {
        CreditLimitUseBean unknown = bean(501, "1");
        unknown.setCreditLimitNo("L9");
        assertEquals("授信额度单不存在", error(() -> service.autoUseCreditLimit(unknown)));
        CreditLimitUseBean otherOrg = bean(501, "1");
        otherOrg.setOrgId(3L);
        // Org 3 has no credit on L1, and 200 needs 1400 against 800 left.
        assertEquals("授信额度为0。", error(() -> service.autoUseCreditLimit(otherOrg)));
        assertEquals("授信额度单[L1]可用额度[¥800.00]不足, 占用失败。", error(() -> service.autoUseCreditLimit(bean(501, "200"))));
        set(31, "status", "B");
        assertEquals("授信额度单[L1]非已审核状态。", error(() -> service.autoUseCreditLimit(bean(501, "1"))));
        set(31, "status", "C");
        set(31, "isclose", true);
        assertEquals("授信额度单[L1]已关闭。", error(() -> service.autoUseCreditLimit(bean(501, "1"))));
        // None of the refused calls leaves a use record behind.
        assertEquals("", uses(501));
    }

    @Test
    void partUseLowersRatioAndAmountsSoTheConfirmFits() {
        CreditLimitUseBean bean = bean(501, "200");
        bean.setPart(true);
        service.autoUseCreditLimit(bean);
        // 200 needs 1400, so the ratio drops to 57.14 and the amount to 1400 × 0.5714 = 799.96,
        // leaving 200.04 once confirmed.
        assertEquals("A 799.96/0/799.96/0 57.14", uses(501));
        service.confirmCreditLimit(info(501));
        assertEquals("799.96/0/200.04 o799.96/0 t799.96/0", amts(31));
    }

    @Test
    void autoUseReplacesDraftsAndConfirmRefusesARepeatedUse() {
        service.autoUseCreditLimit(bean(501, "100"));
        service.autoUseCreditLimit(bean(501, "50"));
        // The second auto-use replaces the first draft, so the bill holds 350 rather than 700 +
        // 350.
        assertEquals("A 350/0/350/0 100", uses(501));
        service.confirmCreditLimit(info(501));
        service.autoUseCreditLimit(bean(501, "10"));
        assertEquals("C 350/0/350/0 100, A 70/0/70/0 100", uses(501));
        // After one confirm, a new draft for the same bill is refused at confirm and the limit
        // stays at 350.
        assertEquals("业务单据LB501已发生授信占用，请检查。", error(() -> service.confirmCreditLimit(info(501))));
        assertEquals("350/0/650 o350/0 t350/0", amts(31));
    }

    @Test
    void confirmDeletesTheRepeatedDrafts() {
        service.autoUseCreditLimit(bean(501, "100"));
        // Adds a second draft (id 90) for the same bill entry, which confirm removes, leaving one
        // confirmed use of 700.
        TestSupport.add("{\"cfm_credituse\":[{\"id\":90,\"billstatus\":\"A\",\"sourcetype\":\"cfm_loanbill\",\"sourcebillid\":501,"
                + "\"sourcebillentryid\":501,\"org\":2,\"credittype\":21,\"creditlimit\":31,\"amount\":7,\"realamt\":7}]}");
        service.confirmCreditLimit(info(501));
        assertEquals("C 700/0/700/0 100", uses(501));
    }

    @Test
    void confirmWithPreIdReturnsThePreOccupationFirstAndCancelTakesItAgain() {
        CreditLimitUseBean contract = bean(701, "50");
        contract.setEntityName("cfm_loancontractbill");
        contract.setPreOccupy(true);
        occupy(contract);
        // The contract's 50 sits as 350 pre-use, and available stays 650.
        assertEquals("0/350/650 o0/350 t0/350", amts(31));
        service.autoUseCreditLimit(bean(501, "30"));
        CreditLimitInfo loan = info(501);
        loan.setPreId(701L);
        loan.setPreEntityName("cfm_loancontractbill");
        service.confirmCreditLimit(loan);
        // Confirming 30 (210) with preId moves 210 of the contract's pre-use into returned,
        // leaving 140 real.
        assertEquals("C 0/350/140/210 100", uses(701));
        assertEquals("210/140/650 o210/140 t210/140", amts(31));
        service.cancelCreditLimit(loan);
        // Cancel restores the contract's full 350 and the limit's pre-use.
        assertEquals("C 0/350/350/0 100", uses(701));
        assertEquals("0/350/650 o0/350 t0/350", amts(31));
    }

    @Test
    void confirmRefusesClosedLimitAndTooLittleLeft() {
        occupy(bean(501, "100"));
        CreditLimitUseBean noType = bean(502, "40");
        noType.setCreditTypeId(null);
        service.autoUseCreditLimit(noType);
        // raising 501 beyond its type's room takes what fits, at a ratio cut to 6 places
        CreditLimitUseBean raise = bean(501, "130");
        raise.setPreOccupy(false);
        service.updateCreditLimitUse(raise);
        assertEquals("C 799.9992/0/799.9992/0 87.91208791", uses(501));
        assertEquals("799.9992/0/200.0008 o799.9992/0 t799.9992/0", amts(31));
        // 502's draft needs 280, but only 200.0008 is left.
        assertEquals("业务单据[LB502]占用失败，授信额度[L1]可用额度[200.00]不足，请重新选择授信额度单。",
                error(() -> service.confirmCreditLimit(info(502))));
        set(31, "isclose", true);
        assertEquals("该授信额度单[L1]已关闭, 请重新选择", error(() -> service.confirmCreditLimit(info(502))));
    }

    @Test
    void cancelIsRefusedOnceReturned() {
        occupy(bean(501, "100"));
        service.returnCreditLimit(ret(501, 601, "10"));
        // Even a partial return blocks cancel.
        assertEquals("单据L1占用额度已发生返还，不能取消占用。", error(() -> service.cancelCreditLimit(info(501))));
    }

    @Test
    void returnRefusesRepeatAndLastReturnGivesBackTheRest() {
        occupy(bean(501, "100"));
        service.returnCreditLimit(ret(501, 601, "40"));
        // A return id is accepted once, so the same id 601 is refused the second time.
        assertEquals("当前返还ID:[601]已经返还成功, 请勿重复提交", error(() -> service.returnCreditLimit(ret(501, 601, "40"))));
        ReturnCreditLimitInfo last = ret(501, 602, "1");
        last.setLast(true);
        // The last return ignores its amount of 1 and gives back the remaining 700 - 280 = 420, so
        // the limit is back to 1000.
        service.returnCreditLimit(last);
        assertEquals("C 700/0/0/700 100", uses(501));
        assertEquals("0/0/1000 o0/0 t0/0", amts(31));
    }

    @Test
    void returnOnOnceLimitWritesEntriesOnlyAndNeedsNoRate() {
        // a use written by useCreditLimit without an exchange rate
        Map<String, Object> detail = new HashMap<>();
        detail.put("et_useamt", new BigDecimal(50));
        // et_useamt 50 sets the detail amount, passed with the stored L2 record.
        service.useCreditLimit(onL2(501, "50"), TestSupport.get(32), List.of(detail));
        service.confirmCreditLimit(info(501));
        occupy(onL2(502, "60"));
        service.batchReturnCreditLimit(List.of(ret(501, 601, "20"), ret(502, 603, "10")));
        // A null amount on the last return gives back 501's remaining 30.
        ReturnCreditLimitInfo last = ret(501, 602, null);
        last.setLast(true);
        service.returnCreditLimit(last);
        assertEquals("20/20 30/30 10/10", List.of(use(501), use(502)).stream()
                .flatMap(u -> u.getDynamicObjectCollection("returnentry").stream())
                .map(r -> num(r.get("e_amount")) + "/" + num(r.get("e_bizamount"))).reduce((a, b) -> a + " " + b).get());
        // The once limit keeps 50 + 60 = 110 in use after the returns, and return entries carry
        // the same figure as amount and bizamount.
        assertEquals("110/0/390", amts(32));
    }

    @Test
    void batchReturnGoesOnPastALimitWithNothingToReturn() {
        occupy(bean(501, "50"));
        CreditLimitUseBean byEntry = onL2(502, "60");
        byEntry.setSourceBillEntryId(2L);
        occupy(byEntry);
        // The batch goes on after the L2 bill, so 501 still gives back 70 and L1 drops to 280.
        service.batchReturnCreditLimit(List.of(ret(501, 601, "10"), ret(502, 602, "10")));
        assertEquals("280/0/720 o280/0 t280/0", amts(31));
    }

    @Test
    void batchReturnEntriesTakeEachRecordsRateAndCurrency() {
        occupy(bean(501, "50"));
        CreditLimitUseBean cny = bean(502, "100");
        cny.setCurrencyId(11L);
        occupy(cny);
        service.batchReturnCreditLimit(List.of(ret(501, 601, "10"), ret(502, 602, "50")));
        // 501 converts at 7 (10 gives 70), while 502 in currency 11 keeps 50 as 50.
        assertEquals("70/10 50/50", List.of(use(501), use(502)).stream().map(u -> u.getDynamicObjectCollection("returnentry").get(0))
                .map(r -> num(r.get("e_amount")) + "/" + num(r.get("e_bizamount"))).reduce((a, b) -> a + " " + b).get());
    }

    @Test
    void batchCancelReturnTakesEachReturnAgain() {
        occupy(bean(501, "50"));
        occupy(bean(502, "20"));
        service.batchReturnCreditLimit(List.of(ret(501, 601, "10"), ret(502, 602, "20")));
        assertEquals("280/0/720 o280/0 t280/0", amts(31));
        // Cancelling both returns takes back 70 + 140, so L1 returns to 350 + 140 = 490.
        service.batchCancelReturnCreditLimit(List.of(ret(501, 601, null), ret(502, 602, null)));
        assertEquals("C 350/0/350/0 100 C 140/0/140/0 100", uses(501) + " " + uses(502));
        assertEquals("490/0/510 o490/0 t490/0", amts(31));
    }

    @Test
    void varietyIsRefusedWhileAnotherCallerHoldsTheLock() {
        // Holding the save lock on type 21 makes addCreditVariety throw; finally releases it even
        // on failure so later tests are not blocked.
        assertTrue(MutexServiceHelper.request("21", "cfm_credittype", "save"));
        try {
            assertEquals("save授信类别失败, 授信类别T1正在被更新, 请稍后重试。",
                    error(() -> service.addCreditVariety(21L, 501L, "cfm_loanbill")));
        } finally {
            MutexServiceHelper.release("21", "cfm_credittype", "save");
        }
        // The refused call adds no row.
        assertEquals(0, TestSupport.get(21).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void updateSpreadsTheChangeOverTheBillsRecords() {
        for (long entryId : new long[]{1, 2}) {
            CreditLimitUseBean bean = bean(501, "50");
            bean.setSourceBillEntryId(entryId);
            service.autoUseCreditLimit(bean);
        }
        service.confirmCreditLimit(info(501));
        CreditLimitUseBean bean = bean(501, "110");
        bean.setPreOccupy(false);
        // The extra 70 from raising 700 to 770 goes to the first record (420), and the second
        // keeps 350.
        service.updateCreditLimitUse(bean);
        assertEquals("C 420/0/420/0 100, C 350/0/350/0 100", uses(501));
        assertEquals("770/0/230 o770/0 t770/0", amts(31));
        bean.setBizAmt(new BigDecimal(20));
        service.updateCreditLimitUse(bean);
        // Lowering to 20 (140) empties the first record, ratio included, and leaves 140 on the
        // second.
        assertEquals("C 0/0/0/0 0, C 140/0/140/0 100", uses(501));
        assertEquals("140/0/860 o140/0 t140/0", amts(31));
    }

    @Test
    void updateLowersDownToTheReturnedAmountButNotBelow() {
        occupy(bean(502, "10"));
        CreditLimitUseBean none = bean(502, "0");
        none.setPreOccupy(false);
        service.updateCreditLimitUse(none);
        // Updating to 0 zeroes the record but keeps it.
        assertEquals("C 0/0/0/0 100", uses(502));
        occupy(bean(501, "100"));
        service.returnCreditLimit(ret(501, 601, "40"));
        CreditLimitUseBean bean = bean(501, "39");
        bean.setPreOccupy(false);
        // 39 at rate 7 is 273, below the 280 already returned, so the update is refused.
        assertEquals("授信占用金额[273.000000000000]小于授信已返还金额[280.00]，修改占用额度失败",
                error(() -> service.updateCreditLimitUse(bean)));
        bean.setBizAmt(new BigDecimal(40));
        // 40 equals the returned 280 exactly, leaving real 0 and the limit back at 1000.
        service.updateCreditLimitUse(bean);
        assertEquals("C 280/0/0/280 100", uses(501));
        assertEquals("0/0/1000 o0/0 t0/0", amts(31));
    }
}
