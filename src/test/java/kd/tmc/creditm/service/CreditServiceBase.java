/*
 * Base for tests that drive CreditLimitService the way a calling module does: a fresh fixture is
 * loaded before each test, the static builders make the service's input beans for loan bills,
 * occupy chains the automatic use and its confirmation, and amts, uses and use read the stored
 * results back as short strings or records. Subclasses share the one service field and change
 * stored records through set, which saves them so that later service calls read the new value.
 */
package kd.tmc.creditm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.TestSupport;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

/**
 * The calls as another module makes them, on /service/limit.json: limit L1 (31, revolving, CNY 1000, org row 1000 down-shared,
 * type row 800 for type 21), L2 (32, once, 500, no rows), L3 (33) merged into L4 (34, 600); USD to CNY at 7;
 * loan bills 501 and 502 stored for the credit type's variety rows.
 */
abstract class CreditServiceBase {

    /**
     * One service object for all the calls made inside one test; the stored data it reads is what
     * loadStore put in place.
     */
    final CreditLimitService service = new CreditLimitService();

    @BeforeEach
    void loadStore() {
        // Runs before every test method, so each test starts by loading the same fixture file.
        TestSupport.load("/service/limit.json");
    }

    /** A USD loan bill of org 2 (under org 1) on L1 for credit type 21. */
    static CreditLimitUseBean bean(long billId, String amt) {
        CreditLimitUseBean bean = new CreditLimitUseBean();
        bean.setPkId(billId);
        bean.setEntityName("cfm_loanbill");
        bean.setOrgId(2L);
        bean.setCurrencyId(12L);
        bean.setCreditTypeId(21L);
        bean.setCreditLimitNo("L1");
        bean.setCreditLimitId(31L);
        // The amount comes in as a string so its exact decimal value is kept; a string that is not
        // a number throws NumberFormatException here.
        bean.setBizAmt(new BigDecimal(amt));
        return bean;
    }

    static CreditLimitInfo info(long billId) {
        CreditLimitInfo info = new CreditLimitInfo();
        info.setId(billId);
        info.setEntityName("cfm_loanbill");
        info.setBillno("LB" + billId);
        return info;
    }

    static ReturnCreditLimitInfo ret(long billId, long returnBillId, String amt) {
        ReturnCreditLimitInfo info = new ReturnCreditLimitInfo();
        info.setId(billId);
        info.setEntityName("cfm_loanbill");
        info.setReturnBillId(returnBillId);
        // A null amount stays null on the return info instead of becoming zero.
        info.setReturnAmt(amt == null ? null : new BigDecimal(amt));
        return info;
    }

    void occupy(CreditLimitUseBean bean) {
        // Two calls in this order: the automatic use first, then the confirmation, built from the
        // same bill id, of what it took.
        service.autoUseCreditLimit(bean);
        CreditLimitInfo info = info(bean.getPkId());
        // info() always sets cfm_loanbill, so the bean's own entity name is copied over it for
        // other bills.
        info.setEntityName(bean.getEntityName());
        // A null pre-occupy flag on the bean counts as false.
        info.setPreOccupy(Boolean.TRUE.equals(bean.getPreOccupy()));
        service.confirmCreditLimit(info);
    }

    static String num(Object amt) {
        // Scale is dropped so 840.00 prints as "840"; toPlainString stops 800, which
        // stripTrailingZeros turns into 8E+2, from printing in exponent form. Any value that is
        // not a BigDecimal throws ClassCastException.
        return ((BigDecimal) amt).stripTrailingZeros().toPlainString();
    }

    /**
     * The limit's head "useamt/preuseamt/avaramt", then each org and type row's "use/pre"; first checks that the head
     * agrees with its audited use records.
     */
    static String amts(long limitId) {
        // The helper's result must be the empty string; any other text fails the test and shows
        // that text.
        assertEquals("", CreditLimitHelper.checkCreditUseTotal(List.of(limitId)));
        DynamicObject limit = TestSupport.get(limitId);
        // Head first, e.g. "840/0/160", then one " o…" or " t…" part per row, such as " o840/0".
        StringBuilder out = new StringBuilder(num(limit.getBigDecimal("useamt")) + "/" + num(limit.getBigDecimal("preuseamt"))
                + "/" + num(limit.getBigDecimal("avaramt")));
        // "o" reads entry_org with its o_useamt/o_preamt fields, and "t" reads entry_type with t_
        // fields. Org rows therefore always come before type rows.
        for (String p : new String[]{"o", "t"}) {
            for (DynamicObject row : limit.getDynamicObjectCollection(p.equals("o") ? "entry_org" : "entry_type")) {
                out.append(' ').append(p).append(num(row.getBigDecimal(p + "_useamt"))).append('/')
                        .append(num(row.getBigDecimal(p + "_preamt")));
            }
        }
        return out.toString();
    }

    /** The bill's use records, each "status amount/preamount/realamt/returnamt ratio". */
    static String uses(long billId) {
        // Records come back in load order, joined by ", ". A bill with no records gives the empty
        // string.
        return List.of(BusinessDataServiceHelper.load("cfm_credituse", "",
                new QFilter[]{new QFilter("sourcebillid", "=", billId)})).stream()
                .map(u -> u.getString("billstatus") + " " + num(u.getBigDecimal("amount")) + "/" + num(u.getBigDecimal("preamount"))
                        + "/" + num(u.getBigDecimal("realamt")) + "/" + num(u.getBigDecimal("returnamt"))
                        + " " + num(u.getBigDecimal("creditratio")))
                .collect(Collectors.joining(", "));
    }

    static DynamicObject use(long billId) {
        // For a bill expected to have at most one use record.
        return BusinessDataServiceHelper.loadSingle("cfm_credituse", "", new QFilter[]{new QFilter("sourcebillid", "=", billId)});
    }

    static void set(long id, String field, Object value) {
        // The record is read from the store, changed and saved back, so that later service calls
        // see the new value.
        DynamicObject obj = TestSupport.get(id);
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }
}
