/*
 * Makes one call of each CreditLimitService method the way a calling module would, using the
 * fixture and helpers of CreditServiceBase, and checks the resulting use records and limit
 * amounts. Bill amounts are converted to the limit currency at the fixture's rate of 7, and
 * auto-use only writes a draft. Confirmation or occupy moves the amount onto the limit, and
 * cancel, return and update adjust it from there.
 */
package kd.tmc.creditm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.tmc.creditm.TestSupport;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/** One call of each kind, as another module makes it. */
class CreditLimitServiceTest extends CreditServiceBase {

    @Test
    void availableAmountForOrgAndType() {
        // L1 has 800 available for org 2 and type 21.
        assertEquals("800", num(service.getCreditLimitAvaAmt(bean(501, "1"))));
    }

    @Test
    void checkGivesRateRealAmountAndSuccess() {
        CreditLimitUseBean bean = bean(501, "100");
        // A ratio of 50 halves the real business amount from 100 to 50; the result also reports
        // limit 31 and rate 7.
        bean.setCreditRatio(new BigDecimal(50));
        CreditLimitF7ResBean res = service.checkCreditLimitAmt(bean);
        assertEquals("31 7 50 true", res.getCreditLimitId() + " " + res.getTransScale() + " "
                + num(res.getRealBizAmt()) + " " + res.isSuccess());
    }

    @Test
    void autoUseWritesDraftInLimitCurrency() {
        service.autoUseCreditLimit(bean(501, "100"));
        assertEquals("A 700/0/700/0 100", uses(501));
        assertEquals("11 7", use(501).getLong("currency") + " " + use(501).get("creditrate"));
        // The draft does not touch the limit until it is confirmed.
        assertEquals("0/0/1000 o0/0 t0/0", amts(31));
    }

    @Test
    void autoUseReportsTheOccupiedShare() {
        CreditLimitUseBean cny = bean(502, "100");
        cny.setCurrencyId(11L);
        // 502 occupies 100 in currency 11, leaving 700; the part bean needs 1400, so it takes 700,
        // reported as 100 in bill currency.
        occupy(cny);
        CreditLimitUseBean ratio = bean(501, "100");
        ratio.setCreditRatio(new BigDecimal(40));
        CreditLimitUseBean part = bean(501, "200");
        part.setPart(true);
        // A ratio of 40 reports 40 of 100.
        assertEquals("40 100", num(service.autoUseCreditLimit(ratio).getRealBizAmt()) + " "
                + num(service.autoUseCreditLimit(part).getRealBizAmt()));
    }

    @Test
    void confirmTakesTheAmountOffTheLimit() {
        occupy(bean(501, "100"));
        assertEquals("C 700/0/700/0 100", uses(501));
        assertEquals("700/0/300 o700/0 t700/0", amts(31));
    }

    @Test
    void cancelGivesItBack() {
        occupy(bean(501, "100"));
        // Cancel turns the use back into a draft rather than deleting it.
        service.cancelCreditLimit(info(501));
        assertEquals("A 700/0/700/0 100", uses(501));
        assertEquals("0/0/1000 o0/0 t0/0", amts(31));
    }

    @Test
    void returnToRevolvingLimit() {
        occupy(bean(501, "100"));
        // Returning 40 gives back 280 at rate 7 to the revolving limit.
        service.returnCreditLimit(ret(501, 601, "40"));
        assertEquals("C 700/0/420/280 100", uses(501));
        assertEquals("280 40", num(use(501).getDynamicObjectCollection("returnentry").get(0).get("e_amount"))
                + " " + num(use(501).getDynamicObjectCollection("returnentry").get(0).get("e_bizamount")));
        assertEquals("420/0/580 o420/0 t420/0", amts(31));
    }

    @Test
    void cancelReturnTakesItAgain() {
        occupy(bean(501, "100"));
        service.returnCreditLimit(ret(501, 601, "40"));
        service.cancelReturnCreditLimit(ret(501, 601, null));
        assertEquals("C 700/0/700/0 100", uses(501));
        assertEquals(0, use(501).getDynamicObjectCollection("returnentry").size());
        assertEquals("700/0/300 o700/0 t700/0", amts(31));
    }

    @Test
    void varietyRowsGainAndLoseTheBill() {
        service.addCreditVariety(21L, 501L, "cfm_loanbill");
        // Adding the same bill twice still leaves a single row.
        service.addCreditVariety(21L, 501L, "cfm_loanbill");
        assertEquals("[cfm_loanbill 501]", TestSupport.get(21).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("basetype") + " " + r.getLong("basedata")).toList().toString());
        service.deleteCreditVariety(21L, 501L, "cfm_loanbill");
        assertEquals(0, TestSupport.get(21).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void deletesDraftsExceptTheGivenEntries() {
        for (long entryId : new long[]{1, 2, 3}) {
            CreditLimitUseBean bean = bean(501, String.valueOf(entryId));
            bean.setSourceBillEntryId(entryId);
            service.autoUseCreditLimit(bean);
        }
        Map<Long, Object> keep = new HashMap<>();
        // Keeping entry 2 for bill 501 deletes the drafts of entries 1 and 3, leaving entry 2's
        // 14.
        keep.put(501L, List.of(2L));
        service.deleteCreditLimitUse(keep);
        assertEquals("A 14/0/14/0 100", uses(501));
        service.autoUseCreditLimit(bean(501, "4"));
        keep.put(501L, null);
        service.deleteCreditLimitUse(keep);
        assertEquals("A 28/0/28/0 100", uses(501));
    }

    @Test
    void updateRaisesTheOccupiedAmount() {
        occupy(bean(501, "100"));
        CreditLimitUseBean bean = bean(501, "110");
        bean.setPreOccupy(false);
        // Raising from 100 to 110 moves the use from 700 to 770 and available from 300 to 230.
        service.updateCreditLimitUse(bean);
        assertEquals("C 770/0/770/0 100", uses(501));
        assertEquals("770/0/230 o770/0 t770/0", amts(31));
    }
}
