/*
 * Runs the credit apply bill's save, submit, audit and unaudit operations against a store reloaded
 * from a JSON fixture before each test. Tests assert on operation results and on the records the
 * operations rewrite. Bills are added as single-quoted JSON, run through TestSupport.run and read
 * back by id. The small helpers turn amounts and dates into strings, so a whole outcome compares
 * in one assertion. Limit L1 (100) and framework F1 (130) recur throughout, and every expected
 * number follows from that fixture.
 */
package kd.tmc.creditm.apply;

import static kd.tmc.creditm.TestSupport.add;
import static kd.tmc.creditm.TestSupport.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.TestSupport;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;

/** The credit apply bill (creditm_apply) run through the host's operation runner. */
class CreditmApplyTest {

    // L1 (100): total 1000, framework F1 (130: org row {1}, unallocated 800); down-share org rows {1} 1000,
    // {2} 500, {4} 200; multi rows {4}x30, {2,4}x30; audited uses org 2: 100, org 6 (under org 5): 50.
    // L2 (110) is not audited, L3 (120) is closed.
    @BeforeEach
    void load() {
        // Each test starts from a cleared store holding only the fixture, so bills added by one
        // test never reach another.
        TestSupport.load("/apply/limits.json");
    }

    private static void bills(String rows) {
        // Rows go under the creditm_apply key and are added without clearing, so they join the
        // fixture records.
        add("{'creditm_apply':[" + rows + "]}");
    }

    private static OperationResult run(String op, long... ids) {
        // Ids are boxed to Long so the runner receives an Object array.
        return TestSupport.run("creditm_apply", op, Arrays.stream(ids).boxed().toArray());
    }

    private static String msgs(OperationResult r, long id) {
        // String.valueOf turns a missing entry into "null", so checking an id that had no errors
        // fails with readable text.
        return String.valueOf(r.getErrorMessages().get(id));
    }

    private static String amt(DynamicObject o, String field) {
        // Trailing zeros are stripped so stored scales do not matter: 150.00 reads "150", and
        // toPlainString keeps 1000 as "1000" rather than 1E+3.
        return o.getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    private static String day(DynamicObject o, String field) {
        // %tF formats as yyyy-MM-dd, for example 2026-12-31.
        return String.format("%tF", o.getDate(field));
    }

    /** The row of an entry whose multi-select field lists exactly that id, or null. */
    private static DynamicObject row(DynamicObject bill, String entry, String multi, long id) {
        // Matching is by exact set, so a shared row for orgs {2,4} is not found by id 2 until org
        // 4 leaves it.
        return bill.getDynamicObjectCollection(entry).stream()
                .filter(r -> CreditLimitHelper.getCollIds(r.getDynamicObjectCollection(multi)).equals(Set.of(id)))
                .findFirst().orElse(null);
    }

    @Test
    void saveRefusesBillsOnBusyOrUnusableLimits() {
        // 300 (a renewal on audited L1) and 301 (an add with no limit) save; 302 and 303 fail the
        // status check because L2 is not audited and L3 is closed.
        bills("{'id':300,'billno':'P','billstatus':'A','applytype':'renewal','creditlimit':100},"
                + "{'id':301,'billno':'Q','billstatus':'A','applytype':'add'},"
                + "{'id':302,'billstatus':'A','applytype':'renewal','creditlimit':110},"
                + "{'id':303,'billstatus':'A','applytype':'renewal','creditlimit':120}");
        OperationResult r = run("save", 300, 301, 302, 303);
        assertEquals(List.of(300L, 301L), r.getSuccessPkIds());
        assertEquals("{302=[授信额度单不满足已审核且未关闭状态，请检查。], 303=[授信额度单不满足已审核且未关闭状态，请检查。]}",
                r.getErrorMessages().toString());

        // Once P is saved it is an open apply bill on L1, so a second bill on L1 is refused and
        // the message names P.
        bills("{'id':304,'billstatus':'A','applytype':'join','creditlimit':100}");
        assertEquals("{304=[授信额度单[L1]已关联在途的授信申请单[P],请检查。]}", run("save", 304).getErrorMessages().toString());
    }

    @Test
    void submitChecksNewBills() {
        String head = "'billstatus':'A','applytype':'add','org':1,'bank':20,'currency':10,'guartype':'ensure',";
        // Bill 300 breaks several rules at once: its end date is not after its start, its total is
        // zero, it combines two guarantee kinds that exclude each other, it repeats an org, it has
        // a row with no org, and every row's amount is above the total of 0.
        bills("{'id':300," + head + "'startdate':'2025-01-01','enddate':'2025-01-01','totalamt':0,'guartype':'other,none',"
                + "'entry_org':[{'o_org':[{'fbasedataid':2}],'o_totalamt':100},{'o_org':[{'fbasedataid':2}],'o_totalamt':50},{'o_totalamt':10}]},"
                + "{'id':301," + head + "'startdate':'2025-01-01','enddate':'2025-12-31','totalamt':500},"
                + "{'id':302," + head + "'startdate':'2025-01-01','enddate':'2025-12-31','totalamt':500,"
                + "'entry_org':[{'o_org':[{'fbasedataid':2}],'o_totalamt':100}]},"
                + "{'id':303,'billstatus':'B','applytype':'add'}");
        OperationResult r = run("submit", 300, 301, 302, 303);
        // 303 is already at status B, so the status message is all it gets.
        assertEquals("[单据状态不是[A]，不能执行此操作。]", msgs(r, 303));
        assertEquals("[授信结束日期必须大于授信开始日期。, 申请总额必须大于0。, 无担保及其他担保方式不能同时存在。, "
                + "组织共享第1行分配额度不能大于授信总额度[0.00]。, 第2行资金组织重复，请修改。, 组织共享第2行分配额度不能大于授信总额度[0.00]。, "
                + "请选择组织共享第3行的资金组织。, 组织共享第3行分配额度不能大于授信总额度[0.00]。]", msgs(r, 300));
        // 301 has a total and dates but fails on its empty org entry alone.
        assertEquals("[组织共享分录不能为空。]", msgs(r, 301));
        // overlapping L1 (same org, bank, currency, framework flag): a warning only
        assertEquals(List.of(302L), r.getSuccessPkIds());
        assertEquals("[已经有相同授信主体、授信机构、币种、期限的额度单[L1]，是否新增？]", String.valueOf(r.getWarningMessages().get(302L)));
        assertEquals("B", get(302).getString("billstatus"));
    }

    @Test
    void submitChecksBillsAgainstTheirLimitAndFramework() {
        String change = "'billstatus':'A','applytype':'change','creditlimit':100,'org':1,'bank':20,'currency':10,'guartype':'ensure',"
                + "'startdate':'2024-01-01','enddate':'2026-12-31','orgsharetype':'downshare','framework':130,";
        // C1 (313) is an open change on L1, so 310 is refused for it, for 2000 exceeding L1's
        // 1000, and for org 2, which L1 already holds.
        bills("{'id':310,'billno':'J','billstatus':'A','applytype':'join','creditlimit':100,'currency':10,"
                + "'entry_org':[{'o_org':[{'fbasedataid':2}],'o_totalamt':2000}]},"
                + "{'id':311,'billstatus':'A','applytype':'renewal','creditlimit':110,'renewalenddate':'2020-12-31'},"
                + "{'id':312,'billstatus':'A','applytype':'adjust','creditlimit':120,'currency':10,"
                + "'entry_org':[{'o_org':[{'fbasedataid':2}],'o_totalamt':600,'o_oldsingleamt':600}]},"
                + "{'id':313,'billno':'C1'," + change + "'totalamt':900,'entry_org':[{'o_org':[{'fbasedataid':4}],'o_totalamt':900}]},"
                + "{'id':314," + change + "'totalamt':700,'entry_org':[{'o_org':[{'fbasedataid':1}],'o_totalamt':700}],"
                + "'entry_type':[{'t_credittype':[{'fbasedataid':31}],'t_totalamt':700}]},"
                + "{'id':315,'billstatus':'A','applytype':'renewal','creditlimit':100,'org':1,'framework':130,'renewalenddate':'2027-06-30'}");
        OperationResult r = run("submit", 310, 311, 312, 313, 314, 315);
        assertTrue(r.getSuccessPkIds().isEmpty());
        assertEquals("[授信额度单[L1]已关联在途的授信申请单[C1],请检查。, 组织共享分录中的分配额度[2000.00]不能大于授信额度单[L1]的总授信额度[1000.00]，请修改。, "
                + "授信额度单[L1]中已存在资金组织[子公司A]，请修改。]", msgs(r, 310));
        // 311 hits L2's unaudited status twice, and its renewal end of 2020-12-31 is not after
        // L2's own end of 2020-12-31.
        assertEquals("[授信额度单不满足已审核且未关闭状态，请检查。, 授信额度单[L2]非已审核状态，不允许进行申请, "
                + "续期后到期日期必须大于授信额度的授信结束日期[2020-12-31]。]", msgs(r, 311));
        // 312 is on closed L3, keeps 600 equal to its old 600, and exceeds L3's total of 500.
        assertEquals("[授信额度单不满足已审核且未关闭状态，请检查。, 授信额度单[L3]已关闭，不允许进行申请。, "
                + "组织共享第1行调整后的额度不能等于调整前额度，请修改。, 组织[子公司A]调整后的授信额度不能大于授信额度单的总额度[500.00]。]", msgs(r, 312));
        // a change must keep the orgs and credit types of the limit's audited uses, and fit the framework
        assertTrue(msgs(r, 313).contains("组织[子公司A、C下属]已发生占用，请在组织共享中添加。"), msgs(r, 313));
        // Audited uses sit on orgs 2 and 6 while 313 lists only org 4, so both orgs are reported;
        // its 900 also exceeds F1's unallocated 800.
        assertTrue(msgs(r, 313).endsWith("总授信额度[900]超出授信框架[F1]的未分配额度[800]，请检查。]"), msgs(r, 313));
        // 314's down-share row for org 1 covers orgs 2 and 6, so only the credit type is missing:
        // the uses are on type 30 and the bill lists only 31.
        assertTrue(msgs(r, 314).endsWith(", 授信类别[流贷]已发生占用，请在类别共享中添加。]"), msgs(r, 314));
        // a renewal is held to the framework's period with its renewal end date
        assertTrue(msgs(r, 315).endsWith(", 授信期限超出授信框架[F1]的期限[2024-01-01至2026-12-31]，请检查。]"), msgs(r, 315));
    }

    @Test
    void renewalAuditMovesTheEndDateAndUnauditPutsItBack() {
        bills("{'id':320,'billno':'R','billstatus':'B','applytype':'renewal','creditlimit':100,'renewalenddate':'2027-06-30'},"
                + "{'id':319,'billno':'R0','billstatus':'A','applytype':'renewal','creditlimit':110,'renewalenddate':'2025-06-30'}");
        // a draft is refused by its status
        OperationResult r = run("audit", 319, 320);
        assertEquals(List.of(320L), r.getSuccessPkIds());
        // 319 is a draft, so L2's end date stays 2020-12-31.
        assertEquals("[单据状态不是[B]，不能执行此操作。] 2020-12-31", msgs(r, 319) + " " + day(get(110), "enddate"));
        DynamicObject limit = get(100);
        assertEquals("2027-06-30", day(limit, "enddate"));
        // credituseamtupdate recalculated the limit from its audited uses
        assertEquals("150/0/850", amt(limit, "useamt") + "/" + amt(limit, "preuseamt") + "/" + amt(limit, "avaramt"));
        // Used 100 by org 2 plus 50 by org 6 gives 150 on the head and 1000 - 150 = 850 available;
        // org 2's row of 500 keeps 500 - 100 = 400.
        assertEquals("100/400", amt(row(limit, "entry_org", "o_org", 2), "o_useamt") + "/" + amt(row(limit, "entry_org", "o_org", 2), "o_avaramt"));

        assertTrue(run("unaudit", 320).isSuccess());
        // Unaudit restores L1's previous end date and returns the bill to A, so a second unaudit
        // fails its status check.
        assertEquals("2026-12-31", day(get(100), "enddate"));
        assertEquals("A", get(320).getString("billstatus"));
        assertEquals("[单据状态不是[C]，不能执行此操作。]", msgs(run("unaudit", 320), 320));
    }

    @Test
    void adjustAndJoinRewriteOrgRowsAndUnauditRestoresThem() {
        bills("{'id':321,'billno':'AJ','billstatus':'B','applytype':'adjust','creditlimit':100,'org':4,"
                + "'entry_org':[{'o_org':[{'fbasedataid':4}],'o_totalamt':0}]},"
                + "{'id':322,'billno':'JN','billstatus':'B','applytype':'join','creditlimit':100,"
                + "'entry_org':[{'o_org':[{'fbasedataid':5}],'o_totalamt':300}]}");
        assertTrue(run("audit", 321).isSuccess());
        DynamicObject limit = get(100);
        // org 4 had no audited use: its org row and its own multi row go, and it leaves the shared multi row
        assertNull(row(limit, "entry_org", "o_org", 4));
        // Of the two multi rows, {4}x30 is dropped and {2,4}x30 becomes {2}x30, which is why row()
        // now finds it by org 2.
        assertEquals(1, limit.getDynamicObjectCollection("entry_mult").size());
        assertNotNull(row(limit, "entry_mult", "m_org", 2));

        assertTrue(run("audit", 322).isSuccess());
        // Org 5's new row: total 300, used 50 by org 6, available 300 - 50 = 250.
        DynamicObject joined = row(get(100), "entry_org", "o_org", 5);
        // down-share: org 5 carries what its subordinate org 6 used
        assertEquals("300/50/250", amt(joined, "o_totalamt") + "/" + amt(joined, "o_useamt") + "/" + amt(joined, "o_avaramt"));

        assertTrue(run("unaudit", 322).isSuccess());
        assertNull(row(get(100), "entry_org", "o_org", 5));
        // Deleting 322 after its unaudit leaves no open apply bill on L1; unauditRefusals shows
        // that such a bill blocks an unaudit.
        TestSupport.run("creditm_apply", "delete", 322);
        assertTrue(run("unaudit", 321).isSuccess());
        DynamicObject back = row(get(100), "entry_org", "o_org", 4);
        // Org 4's row returns with its fixture amount of 200 and no use, and org 2's use of 100 is
        // recalculated unchanged.
        assertEquals("200/0", amt(back, "o_totalamt") + "/" + amt(back, "o_useamt"));
        assertEquals("100", amt(row(get(100), "entry_org", "o_org", 2), "o_useamt"));
    }

    @Test
    void changeCopiesTheBillOntoTheLimitAndTheFrameworkAndUnauditRestores() {
        bills("{'id':323,'billno':'CH','billstatus':'B','applytype':'change','creditlimit':100,'contractno':'HT-9','totalamt':1200,"
                + "'credittype':30,'startdate':'2024-02-01','enddate':'2026-10-31','guartype':'ensure','orgsharetype':'downshare',"
                + "'entry_org':[{'id':401,'o_org':[{'fbasedataid':1}],'o_totalamt':1200}],"
                + "'entry_type':[{'id':402,'t_credittype':[{'fbasedataid':30}],'t_totalamt':1200}],"
                + "'entry_mult':[{'m_org':[{'fbasedataid':2}],'m_credittype':[{'fbasedataid':30}],'m_totalamt':600}]}");
        assertTrue(run("audit", 323).isSuccess());
        DynamicObject limit = get(100);
        assertEquals("HT-9 1200 2024-02-01 2026-10-31", limit.getString("contractno") + " " + amt(limit, "totalamt")
                + " " + day(limit, "startdate") + " " + day(limit, "enddate"));
        assertEquals(1, limit.getDynamicObjectCollection("entry_org").size());
        // The single down-share row for org 1 covers orgs 2 and 6: used 150 and available 1200 -
        // 150 = 1050; the multi row for org 2 and type 30 gets only org 2's 100, leaving 600 - 100
        // = 500.
        assertEquals("150/1050", amt(row(limit, "entry_org", "o_org", 1), "o_useamt") + "/" + amt(row(limit, "entry_org", "o_org", 1), "o_avaramt"));
        assertEquals("150", amt(row(limit, "entry_type", "t_credittype", 30), "t_useamt"));
        assertEquals("100/500", amt(row(limit, "entry_mult", "m_org", 2), "m_useamt") + "/" + amt(row(limit, "entry_mult", "m_org", 2), "m_avaramt"));
        // the framework gives the 200 more out of its unallocated amount
        assertEquals("600", amt(get(130).getDynamicObjectCollection("entry_org").get(0), "o_notallocationamt"));

        assertTrue(run("unaudit", 323).isSuccess());
        limit = get(100);
        // Unaudit brings back total 1000, end date 2026-12-31 and all three org rows, and F1's
        // unallocated amount regains the 200.
        assertEquals("1000 2026-12-31 3", amt(limit, "totalamt") + " " + day(limit, "enddate") + " "
                + limit.getDynamicObjectCollection("entry_org").size());
        assertEquals("100", amt(row(limit, "entry_org", "o_org", 2), "o_useamt"));
        assertEquals("800", amt(get(130).getDynamicObjectCollection("entry_org").get(0), "o_notallocationamt"));
    }

    @Test
    void frameworkAdjustMovesItsUnallocatedAmountBothWays() {
        bills("{'id':324,'billno':'FA','billstatus':'B','applytype':'adjust','isframework':true,'creditlimit':130,'org':1,"
                + "'entry_org':[{'o_org':[{'fbasedataid':1}],'o_totalamt':4500}]}");
        assertTrue(run("audit", 324).isSuccess());
        DynamicObject frameRow = get(130).getDynamicObjectCollection("entry_org").get(0);
        // 4200 of 5000 allocated: 4500 leaves 300 unallocated
        assertEquals("4500/300", amt(frameRow, "o_totalamt") + "/" + amt(frameRow, "o_notallocationamt"));
        assertTrue(run("unaudit", 324).isSuccess());
        frameRow = get(130).getDynamicObjectCollection("entry_org").get(0);
        assertEquals("5000/800", amt(frameRow, "o_totalamt") + "/" + amt(frameRow, "o_notallocationamt"));
    }

    @Test
    void unauditRefusals() {
        bills("{'id':330,'billno':'AJ','billstatus':'B','applytype':'adjust','creditlimit':100,'org':2,"
                + "'entry_org':[{'o_org':[{'fbasedataid':2}],'o_totalamt':400}]}");
        assertTrue(run("audit", 330).isSuccess());
        bills("{'id':331,'billstatus':'C','applytype':'renewal','creditlimit':100},"
                + "{'id':332,'billno':'OPEN','billstatus':'A','applytype':'renewal','creditlimit':100},"
                + "{'id':333,'billstatus':'C','applytype':'add','ishascreditlimit':true},"
                + "{'id':334,'billstatus':'C','applytype':'add','ishascreditlimit':true,'isframework':true},"
                + "{'id':335,'billstatus':'C','applytype':'renewal','creditlimit':110},"
                + "{'id':336,'billstatus':'C','applytype':'renewal','creditlimit':120}");
        StringBuilder uses = new StringBuilder();
        // Four audited uses of org 2 dated in 2099, N1 to N4, plus one draft use D.
        for (int i = 1; i <= 4; i++) {
            uses.append(i > 1 ? "," : "").append("{'id':").append(210 + i).append(",'creditlimit':100,'org':2,'billstatus':'C',"
                    + "'amount':1,'sourcebillno':'N").append(i).append("','operatetime':'2099-01-0").append(i).append("'}");
        }
        add("{'cfm_credituse':[" + uses + ",{'id':215,'creditlimit':100,'org':2,'billstatus':'A','sourcebillno':'D','operatetime':'2099-02-01'}]}");
        OperationResult r = run("unaudit", 330, 331, 333, 334, 335, 336);
        assertTrue(r.getSuccessPkIds().isEmpty());
        // Besides the open bill OPEN, the message names the newer audited uses newest first as N4,
        // N3, N2; draft D is left out, and N1 does not appear.
        assertEquals("[授信额度单[L1]存在在途的授信申请单[OPEN]，请先处理申请单。, "
                + "授信额度单[L1]已发生新的债务单据[N4、N3、N2]占用，不支持反审核。]", msgs(r, 330));
        assertTrue(msgs(r, 331).endsWith(", 此变更不是授信额度单最后一次变更，不允许反审核。]"), msgs(r, 331));
        // 333 and 334 already produced a limit and a framework respectively, so neither can be
        // unaudited.
        assertEquals("[授信申请单已生成授信额度单，不能反审核。]", msgs(r, 333));
        assertEquals("[授信申请单已生成集团授信框架单，不能反审核。]", msgs(r, 334));
        // L2 and L3 have no change history, so 335 and 336 also get the missing-history message
        // after their status message.
        assertEquals("[授信额度单非已审核状态，不支持反审核。, 历史版本数据不存在，不允许反审核。]", msgs(r, 335));
        assertEquals("[授信额度单已关闭，不支持反审核。, 历史版本数据不存在，不允许反审核。]", msgs(r, 336));
        // Since every bill was refused, org 2's row keeps the 400 that 330 wrote.
        assertEquals("400", amt(row(get(100), "entry_org", "o_org", 2), "o_totalamt"));
    }

    @Test
    void auditOfAddBillsPushesTheirDraftLimitAndFramework() {
        String head = "'billstatus':'B','applytype':'add','org':1,'currency':10,'startdate':'2025-01-01','enddate':'2025-12-31',";
        bills("{'id':340,'billno':'ADD-1'," + head + "'totalamt':600,'entry_org':[{'o_org':[{'fbasedataid':1}],'o_totalamt':600}]},"
                + "{'id':341,'billno':'ADD-F'," + head + "'isframework':true,'isgrouplimit':true,'totalamt':2000,"
                + "'entry_org':[{'o_org':[{'fbasedataid':1}],'o_totalamt':2000}]},"
                + "{'id':342,'billstatus':'B','applytype':'renewal','creditlimit':100,'renewalenddate':'2027-06-30'}");
        assertEquals(List.of(340L, 341L, 342L), run("audit", 340, 341, 342).getSuccessPkIds());
        // Auditing an add bill creates a new limit numbered with the bill number, which is how it
        // is read back here.
        DynamicObject limit = DataStore.records("cfm_creditlimit", new QFilter("number", "=", "ADD-1").toArray()).get(0);
        DynamicObject orgRow = row(limit, "entry_org", "o_org", 1);
        // The new limit is at status A with org, currency and dates copied; nothing is used yet,
        // so available equals the total of 600 on both head and row.
        assertEquals("A 1 10 2025-01-01 2025-12-31 600/600 600/600", limit.getString("status") + " " + limit.getLong("org") + " "
                + limit.getLong("currency") + " " + day(limit, "startdate") + " " + day(limit, "enddate") + " " + amt(limit, "totalamt")
                + "/" + amt(limit, "avaramt") + " " + amt(orgRow, "o_totalamt") + "/" + amt(orgRow, "o_avaramt"));
        DynamicObject frame = DataStore.records("creditm_limit_framework", new QFilter("number", "=", "ADD-F").toArray()).get(0);
        assertTrue(frame.getBoolean("isframework") && frame.getBoolean("isgrouplimit"));
        // A framework bill creates a framework instead, and its org row starts with all 2000
        // unallocated.
        assertEquals("2000/2000", amt(frame, "totalamt") + "/" + amt(row(frame, "entry_org", "o_org", 1), "o_notallocationamt"));
        assertTrue(get(340).getBoolean("ishascreditlimit") && get(341).getBoolean("ishascreditlimit"));
        assertEquals("2027-06-30", day(get(100), "enddate"));
        // Once an add bill has produced its limit, unaudit is refused.
        assertEquals("[授信申请单已生成授信额度单，不能反审核。]", msgs(run("unaudit", 340), 340));
    }

    @Test
    void auditFailsWholeWhenItsRecalculationThrows() {
        // The amount 'x' cannot be parsed as a decimal, so the recalculation that follows the
        // renewal throws.
        add("{'cfm_credituse':[{'id':216,'creditlimit':100,'org':2,'billstatus':'C','amount':'x','sourcebillno':'BAD'}]}");
        bills("{'id':343,'billstatus':'B','applytype':'renewal','creditlimit':100,'renewalenddate':'2027-06-30'}");
        OperationResult r = run("audit", 343);
        assertEquals("[] Character x is neither a decimal digit number, decimal point, nor \"e\" notation exponential mark.",
                r.getSuccessPkIds() + " " + r.getMessage());
        // The failure undoes the whole audit: the bill stays at B, L1 keeps its end date, and no
        // change history is recorded.
        assertEquals("B 2026-12-31", get(343).getString("billstatus") + " " + day(get(100), "enddate"));
        assertNull(BillChangeHistoryHelper.getLastChangeHistory(100, "cfm_creditlimit"));
    }
}
