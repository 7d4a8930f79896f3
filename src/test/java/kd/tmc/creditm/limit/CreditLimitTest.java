/*
 * Runs each credit limit bill operation on the cfm_creditlimit entity through TestSupport.run,
 * then reads the stored records back with get. The operations covered are save, submit, audit,
 * unaudit, autoclose, unclose, change, merge, releaseamt, updatebyrate and credituseamtupdate.
 * Every test starts from the fixture that load reads, and some first overlay records with
 * TestSupport.add or edit one and write it back with DataStore.put. Assertions check the
 * OperationResult's success ids and per-id error text, and amounts on the limit head and its share
 * rows.
 */
package kd.tmc.creditm.limit;

import static kd.tmc.creditm.TestSupport.get;
import static kd.tmc.creditm.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.tmc.creditm.TestSupport;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** The credit limit operations, run through the host's operation runner. */
class CreditLimitTest {

    /**
     * Entity key passed as the first argument of every run call here.
     */
    private static final String LIMIT = "cfm_creditlimit";

    /**
     * Runs before each test so that each test reads the same fixture; one test also calls load
     * partway through to get back to those records.
     */
    @BeforeEach
    void load() {
        TestSupport.load("/limit/limits.json");
    }

    /**
     * String.valueOf turns a missing entry into the text "null", so a contains check on a bill
     * with no error fails its assertion instead of throwing.
     */
    private static String err(OperationResult r, long id) {
        return String.valueOf(r.getErrorMessages().get(id));
    }

    /**
     * Boxes the primitive ids into an Object[] of Long, the form in which the multi-bill run calls
     * pass their primary keys.
     */
    private static Object[] ids(long... ids) {
        return Arrays.stream(ids).boxed().toArray();
    }

    private static void amt(String expected, DynamicObject obj, String field) {
        // Compares with compareTo rather than equals so scale is ignored, e.g. "7.0" matches a
        // stored 7.1-style value of any scale; the failure text shows the field and its stored
        // value.
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(field)), field + "=" + obj.get(field));
    }

    /** The amounts (use, pre-use, available) of the head and of the first org, type and multi row. */
    private static void limitAmts(long id, String... amts) {
        DynamicObject limit = get(id);
        String[] prefixes = {"", "o_", "t_", "m_"};
        String[] entries = {null, "entry_org", "entry_type", "entry_mult"};
        for (int i = 0; i < amts.length; i++) {
            String[] v = amts[i].split("/");
            // Index 0 is the head and indexes 1 to 3 take row 0 of entry_org, entry_type and
            // entry_mult, so passing fewer strings checks only the leading parts.
            DynamicObject obj = i == 0 ? limit : limit.getDynamicObjectCollection(entries[i]).get(0);
            amt(v[0], obj, prefixes[i] + "useamt");
            // The head names its pre-use field preuseamt, while the rows use o_preamt, t_preamt
            // and m_preamt.
            amt(v[1], obj, i == 0 ? "preuseamt" : prefixes[i] + "preamt");
            amt(v[2], obj, prefixes[i] + "avaramt");
        }
    }

    @Test
    void saveStoresSoundLimitAndFrameworkChecks() {
        // One run saves all three ids, so a failing bill does not stop the good one; only 1112
        // lands in the success list.
        OperationResult r = run(LIMIT, "save", ids(1112, 1109, 1110));
        assertEquals(List.of(1112L), r.getSuccessPkIds());
        assertEquals("L-112", get(1112).getString("number"));
        assertTrue(err(r, 1109).contains("必须是集团授信"), err(r, 1109));
        String frame = err(r, 1110);
        // The framework message must carry both the term and the unallocated amount of 500.
        assertTrue(frame.contains("期限[2024-01-01至2026-12-31]") && frame.contains("未分配额度[500]"), frame);
    }

    @Test
    void saveChecksGuaranteeTypeAndContracts() {
        // 1101 gets exactly one message, while 1102 to 1104 fail on contracts GC-1 or GC-2 through
        // their type, status or type mismatch.
        OperationResult r = run(LIMIT, "save", ids(1101, 1102, 1103, 1104, 1108));
        assertEquals("[担保方式不能为空。]", err(r, 1101));
        assertTrue(err(r, 1102).contains("不支持关联担保合同") && err(r, 1102).contains("GC-1]的担保类型"), err(r, 1102));
        assertTrue(err(r, 1103).contains("GC-2]的业务状态非已登记"), err(r, 1103));
        assertTrue(err(r, 1104).contains("GC-1]的担保类型和授信额度单的担保方式不匹配"), err(r, 1104));
        // without check/import, the isrelatedebt parameter asks for nothing
        assertTrue(r.getSuccessPkIds().contains(1108L));
    }

    @Test
    void saveOptionVariablesSteerContractChecks() {
        // Option variables are passed as "key=1" strings; with check=1, 1108 now fails for lacking
        // guarantee details and 1103 still fails on GC-2.
        OperationResult r = run(LIMIT, "save", ids(1108, 1103), "check=1");
        assertTrue(err(r, 1108).contains("请填写担保详情"), err(r, 1108));
        assertTrue(err(r, 1103).contains("GC-2"));
        // importtag_of_datasource=1 triggers the same guarantee-detail rule as check=1.
        r = run(LIMIT, "save", ids(1108), "importtag_of_datasource=1");
        assertTrue(err(r, 1108).contains("请填写担保详情"));
        // op_from_isc skips the contract checks; the edit form reads its own (here no) contract rows
        assertTrue(run(LIMIT, "save", ids(1103, 1104), "op_from_isc=1").isSuccess());
        assertTrue(run(LIMIT, "save", ids(1103), "op_from_edit_form=1").isSuccess());
        // Under the edit form, 1202's own rows report both contracts in one message.
        r = run(LIMIT, "save", ids(1202), "op_from_edit_form=1");
        assertTrue(err(r, 1202).contains("GC-2]的业务状态") && err(r, 1202).contains("GC-1]的担保类型"), err(r, 1202));
    }

    @Test
    void saveMergeRebuildAndChangeAmountsAndUsedTypes() {
        OperationResult r = run(LIMIT, "save", ids(1105, 1106, 1107), "op_from_edit_form=1");
        // merge rebuild: end date floor from its source, the source's contract is exempt, only the head's avaramt is checked
        assertEquals("[授信到期日期不能小于原授信额度单的到期日期[2025-06-30]，请修改。, 可用额度不能小于0，请修改。]", err(r, 1105));
        // Unlike the merge rebuild 1105, 1106 collects five messages: the head's available amount,
        // total against pre-use plus use, and row 1 of each of the three share entries.
        assertEquals("[可用额度不能小于0，请修改。, 总授信额度不能小于预占额度+占用额度，请修改。, 组织共享第1行，可用额度不能小于0，请修改。,"
                + " 类别共享第1行，可用额度不能小于0，请修改。, 混合共享第1行，可用额度不能小于0，请修改。]", err(r, 1106));
        assertEquals("[授信类别[流贷]已被使用，请添加到类别共享中。]", err(r, 1107));
        // Replaces 1107 with an audited, changing record sourced from 1002 whose type share adds
        // type 21, after which the used-type message no longer applies and the save passes.
        TestSupport.add("{\"cfm_creditlimit\":[{\"id\":1107,\"status\":\"C\",\"org\":2,\"guartype\":\"other\",\"ischanging\":true,"
                + "\"sourcebillids\":[{\"fbasedataid\":1002}],\"entry_type\":[{\"typeorgin\":true},{\"t_credittype\":[{\"fbasedataid\":21}]}]}]}");
        assertTrue(run(LIMIT, "save", 1107).isSuccess());
    }

    @Test
    void auditChecksLinkedContracts() {
        // Submits first, then audits three bills; only 1112 reaches status C, and the other two
        // fail on their contracts.
        run(LIMIT, "submit", ids(1103, 1104, 1112, 1105, 1202));
        OperationResult r = run(LIMIT, "audit", ids(1103, 1104, 1112));
        assertEquals(List.of(1112L), r.getSuccessPkIds());
        assertEquals("C", get(1112).getString("status"));
        assertTrue(err(r, 1103).contains("GC-2]的业务状态"));
        assertTrue(err(r, 1104).contains("GC-1]的担保类型"));
        // from the form's rows: a merge rebuild's contract held by its source is exempt
        r = run(LIMIT, "audit", ids(1105, 1202), "op_from_edit_form=1");
        assertEquals(List.of(1105L), r.getSuccessPkIds());
        assertTrue(err(r, 1202).contains("GC-2]的业务状态") && err(r, 1202).contains("GC-1]的担保类型"));
    }

    @Test
    void unauditDeletesDraftUsesCancelsGuaranteeAndGivesBackToFramework() {
        // Unaudit returns 1301 to status A, deletes record 62, sets 63 to billstatus C, deletes
        // 46, and leaves 47 pointing back to 1302 through gsrcbillid.
        assertTrue(run(LIMIT, "unaudit", ids(1301, 1302)).isSuccess());
        assertEquals("A", get(1301).getString("status"));
        assertNull(get(62));
        assertEquals("C", get(63).getString("billstatus"));
        assertNull(get(46));
        assertEquals(1302L, get(47).getLong("gsrcbillid"));
        // 500 unallocated + (1000 total - 300 held by the source)
        amt("1200", get(1111).getDynamicObjectCollection("entry_org").get(0), "o_notallocationamt");
    }

    @Test
    void autoCloseRefusesUnexpiredOrUnaudited() {
        // End date today passes, tomorrow fails the expiry check, and status B fails the audited
        // check whatever its end date.
        String today = LocalDate.now().toString();
        TestSupport.add("{\"cfm_creditlimit\":[{\"id\":1401,\"number\":\"C1\",\"status\":\"C\",\"enddate\":\"" + today
                + "\"},{\"id\":1402,\"number\":\"C2\",\"status\":\"C\",\"enddate\":\"" + LocalDate.now().plusDays(1)
                + "\"},{\"id\":1403,\"number\":\"C3\",\"status\":\"B\",\"enddate\":\"2020-01-01\"}]}");
        OperationResult r = run(LIMIT, "autoclose", ids(1401, 1402, 1403));
        assertEquals(List.of(1401L), r.getSuccessPkIds());
        assertEquals("[C2授信额度单到期日期必须小于等于今天。]", err(r, 1402));
        assertEquals("[C3单据非已审核，不能执行关闭授信操作。]", err(r, 1403));
    }

    @Test
    void autoCloseClosesExpiredAuditedLimitsAndUncloseReopens() {
        TestSupport.add("{\"cfm_creditlimit\":[{\"id\":1401,\"status\":\"C\",\"enddate\":\"2024-01-01\"},{\"id\":1402,"
                + "\"status\":\"C\",\"enddate\":\"" + LocalDate.now() + "\"},{\"id\":1403,\"status\":\"C\",\"enddate\":\"2099-01-01\"}]}");
        // An end date equal to today already counts as expired, so 1401 and 1402 close while 1403
        // stays open.
        assertEquals(List.of(1401L, 1402L), run(LIMIT, "autoclose", ids(1401, 1402, 1403)).getSuccessPkIds());
        for (long id : new long[]{1401, 1402}) {
            // Joins isclose, closedate and closeuser into one string so a failure shows all three;
            // the close stamps the current date and user 1.
            assertEquals("true " + DateUtils.getCurrentDate() + " 1", get(id).getBoolean("isclose") + " "
                    + get(id).getDate("closedate") + " " + get(id).getLong("closeuser"));
        }
        assertFalse(get(1403).getBoolean("isclose"));
        assertTrue(run(LIMIT, "unclose", 1401).isSuccess());
        assertFalse(get(1401).getBoolean("isclose"));
    }

    @Test
    void uncloseReopens() {
        // Starts from a closed record with a date and user 9, so the test sees unclose clearing
        // all three fields.
        TestSupport.add("{\"cfm_creditlimit\":[{\"id\":1501,\"status\":\"C\",\"isclose\":true,\"closedate\":\"2024-05-01\",\"closeuser\":9}]}");
        assertTrue(run(LIMIT, "unclose", 1501).isSuccess());
        DynamicObject limit = get(1501);
        assertFalse(limit.getBoolean("isclose"));
        assertNull(limit.getDate("closedate"));
        // A cleared closeuser reads back as 0.
        assertEquals(0L, limit.getLong("closeuser"));
    }

    @Test
    void changeMergeAndReleaseRefuseUnusableLimits() {
        // 1601 is audited with an audited use 91 and audited apply 1702; 1602 is a draft; 1603 is
        // closed through the string "1"; 1604 has the in-flight apply AP-1 and only the draft use
        // 92.
        TestSupport.add("{\"cfm_creditlimit\":[{\"id\":1601,\"status\":\"C\"},{\"id\":1602,\"status\":\"A\"},"
                + "{\"id\":1603,\"status\":\"C\",\"isclose\":\"1\"},{\"id\":1604,\"number\":\"L-604\",\"status\":\"C\"}],"
                + "\"creditm_apply\":[{\"id\":1701,\"billno\":\"AP-1\",\"billstatus\":\"B\",\"creditlimit\":1604},"
                + "{\"id\":1702,\"billstatus\":\"C\",\"creditlimit\":1601}],"
                + "\"cfm_credituse\":[{\"id\":91,\"creditlimit\":1601,\"billstatus\":\"C\"},{\"id\":92,\"creditlimit\":1604,\"billstatus\":\"A\"}]}");
        Object[] all = ids(1601, 1602, 1603, 1604);
        // change and merge apply the same three refusals, so one loop checks both and passes op as
        // the failure message.
        for (String op : new String[]{"change", "merge"}) {
            OperationResult r = run(LIMIT, op, all);
            assertEquals(List.of(1601L), r.getSuccessPkIds(), op);
            assertTrue(err(r, 1602).contains("只有已审核且未关闭") && err(r, 1603).contains("只有已审核且未关闭"), op);
            assertEquals("[授信额度单[L-604]已关联在途的授信申请单[AP-1],请检查。]", err(r, 1604), op);
        }
        // releaseamt also refuses 1604 as unused, so its draft use 92 does not count as use.
        OperationResult r = run(LIMIT, "releaseamt", all);
        assertEquals(List.of(1601L), r.getSuccessPkIds());
        assertEquals("[已审核的授信额度单，才允许手工释放额度。]", err(r, 1602));
        assertEquals("[已关闭的授信额度单，不允许手工释放额度。]", err(r, 1603));
        assertEquals("[授信额度单未被使用。]", err(r, 1604));
    }

    @Test
    void updateByRateReRatesUsesAndRewritesLimit() {
        // Use 81 is re-rated to 7.1, so its amount becomes 710 and realamt 639 = 710 - 71
        // returned; use 83 keeps 700.
        assertTrue(run(LIMIT, "updatebyrate", 1901).isSuccess());
        DynamicObject use = get(81);
        amt("7.1", use, "creditrate");
        amt("710", use, "amount");
        amt("71", use, "returnamt");
        amt("639", use, "realamt");
        amt("71", use.getDynamicObjectCollection("returnentry").get(0), "e_amount");
        amt("71", get(82), "preamount");
        amt("71", get(82), "realamt");
        amt("700", get(83), "amount");
        // The head sums to 639 + 71 + 1290 = 2000; the type and multi rows show no pre-use.
        limitAmts(1901, "639/71/1290", "639/71/1290", "639/0/861", "639/0/361");
    }

    @Test
    void updateByRateOnOnceLimitAgreesWithUseAmtUpdate() {
        // On a once limit, returns do not give amounts back, so use stays 710 and available drops
        // to 2000 - 710 - 71 = 1219.
        DynamicObject limit = get(1901);
        limit.set("creditprop", "once");
        DataStore.put(limit);
        // Both operations run on the same record in turn, and the second must reach the same state
        // and pass checkCreditUseTotal with an empty result.
        for (String op : new String[]{"updatebyrate", "credituseamtupdate"}) {
            assertTrue(run(LIMIT, op, 1901).isSuccess());
            amt("71", get(81), "returnamt");
            limitAmts(1901, "710/71/1219", "710/71/1219", "710/0/790", "710/0/290");
            assertEquals("", CreditLimitHelper.checkCreditUseTotal(List.of(1901L)));
        }
    }

    @Test
    void updateByRateSavesNothingWithoutNewRateOrWhenClosed() {
        // Use 81 already carries rate 7.1 while its amount stays 700, so a saved recalculation
        // would show as 710; useamt staying 700 shows that nothing was written.
        TestSupport.add("{\"cfm_credituse\":[{\"id\":81,\"creditlimit\":1901,\"billstatus\":\"C\",\"org\":2,\"credittype\":21,"
                + "\"currency\":11,\"bizcurrency\":12,\"creditrate\":7.1,\"bizcreditamount\":100,\"amount\":700},"
                + "{\"id\":82,\"creditlimit\":1901,\"billstatus\":\"C\",\"org\":2,\"currency\":11,\"bizcurrency\":11,\"amount\":5}]}");
        assertTrue(run(LIMIT, "updatebyrate", 1901).isSuccess());
        amt("700", get(1901), "useamt");
        // Reloads the fixture so the closed-limit case starts from rate 7.0.
        TestSupport.load("/limit/limits.json");
        DynamicObject limit = get(1901);
        limit.set("isclose", true);
        DataStore.put(limit);
        assertTrue(run(LIMIT, "updatebyrate", 1901).isSuccess());
        amt("7.0", get(81), "creditrate");
        amt("700", get(1901), "useamt");
    }

    @Test
    void useAmtUpdateMendsUsesAndRecalculatesLimit() {
        // a non-circle limit: returns do not give back, a use with no amount counts its realamt as pre-use
        TestSupport.add("{\"cfm_credituse\":[{\"id\":81,\"creditlimit\":1901,\"billstatus\":\"C\",\"org\":2,\"credittype\":21,"
                + "\"amount\":710,\"preamount\":50,\"returnamt\":71}]}");
        DynamicObject limit = get(1901);
        limit.set("creditprop", "once");
        DataStore.put(limit);
        // The run zeroes 81's preamount and sets realamt to 639 = 710 - 71.
        assertTrue(run(LIMIT, "credituseamtupdate", 1901).isSuccess());
        amt("0", get(81), "preamount");
        amt("639", get(81), "realamt");
        // The head reads 710 use, 70 pre-use and 1220 available, which again totals 2000.
        limitAmts(1901, "710/70/1220", "710/70/1220", "710/0/790", "710/0/290");
    }
}
