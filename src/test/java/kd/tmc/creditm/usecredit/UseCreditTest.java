/*
 * Tests the cfm_use_credit registration operations (save, submit, unsubmit, audit, unaudit, delete
 * and autorelease) through TestSupport.run. Each test then checks bill status, the cfm_credituse
 * records and CL-1's amounts. Every test starts from the fixture loaded in load(). bill and
 * release add more registrations as single-quoted JSON, with the caller's fields appended after
 * the defaults. The operations run in the order the host needs, submit before audit, as
 * submitAndAudit does. Batch runs are checked per id through the result's error map and success
 * ids.
 */
package kd.tmc.creditm.usecredit;

import static kd.tmc.creditm.TestSupport.add;
import static kd.tmc.creditm.TestSupport.errors;
import static kd.tmc.creditm.TestSupport.get;
import static kd.tmc.creditm.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.creditm.TestSupport;
import kd.tmc.creditm.business.service.usecredit.BaseUseCreditService;

/**
 * The use-credit registration (cfm_use_credit), run through the host's operation runner.
 * Fixture: CL-1 (1000, revolving, CNY) shared down from org 100; FW-1 a framework; CL-3 a limit bound to it;
 * CL-4 merged into CL-5; use configs for cfm_loanbill, ap_payapply (entry rows, pre-occupied) and cfm_creditlimit.
 * 5001 locks 120 of 400 USD (ratio 30, rate 7: 840 of CL-1); 5002-5004 lock for LB-1 and the two pay apply rows;
 * 5005 binds CL-3 to FW-1.
 */
class UseCreditTest {

    /**
     * Entity name passed to every operation run.
     */
    private static final String E = "cfm_use_credit";

    /** Draft and audited use records of the pay apply's rows and of LB-1. */
    private static final String DRAFTS = "{'cfm_credituse':[{'id':9001,'billstatus':'A','sourcetype':'ap_payapply',"
            + "'sourcebillid':7101,'sourcebillentryid':7102},{'id':9002,'billstatus':'A','sourcetype':'ap_payapply',"
            + "'sourcebillid':7101,'sourcebillentryid':7103},{'id':9003,'billstatus':'C','sourcetype':'ap_payapply',"
            + "'sourcebillid':7101,'sourcebillentryid':7102},{'id':9004,'billstatus':'A','sourcetype':'cfm_loanbill',"
            + "'sourcebillid':7001,'sourcebillentryid':7009}]}";

    @BeforeEach
    void load() {
        // Reloads the fixture so that amounts changed in one test do not reach the next.
        TestSupport.load("/usecredit/usecredit.json");
    }

    /** JSON written with single quotes. */
    private static void put(String json) {
        // Every apostrophe becomes a double quote, so values written this way cannot contain one.
        add(json.replace('\'', '"'));
    }

    /** A bill like 5001 (an "other" lock on CL-1 in USD, bound to itself), with the given fields over it. */
    private static void bill(long id, String fields) {
        // fields follows a comma and so must not be empty. The tests pass keys the defaults
        // already hold, such as bindid or billstatus, and expect the later value.
        put("{'cfm_use_credit':[{'id':" + id + ",'billno':'U" + id + "','uniquecode':'Q" + id + "','businesscode':'BC-" + id
                + "','org':101,'finorginfo':100,'currency':11,'contractno':1000,'startdate':'2024-01-01',"
                + "'expiredate':'2025-01-01','bizdate':'2024-02-01','billstatus':'A','changetype':'lock',"
                + "'bizbilltype':'other','bindid':'" + id + "'," + fields + "}]}");
    }

    /** A release of 5001. */
    private static void release(long id, int amount, String fields) {
        // fields is appended after releaseamount, so a non-empty value must begin with a comma;
        // release(5012, 100, "") gives a release of 100 bound and rooted on 5001.
        bill(id, "'changetype':'release','bindid':'5001','rootid':'5001','businesscode':'BC-5001','releaseamount':"
                + amount + fields);
    }

    /**
     * Bundles several ids into one Object[] to hand to run as a single argument.
     */
    private static Object[] ids(Object... ids) {
        return ids;
    }

    private static void amt(String expected, DynamicObject obj, String field) {
        // Compares plain strings without trailing zeros, so a stored 840.00 matches "840". The
        // field name is the failure message.
        assertEquals(expected, obj.getBigDecimal(field).stripTrailingZeros().toPlainString(), field);
    }

    /** CL-1's head use, pre-use and available amounts, and its org row's available amount. */
    private static void limit(String use, String pre, String avar) {
        DynamicObject limit = get(1000);
        amt(use, limit, "useamt");
        amt(pre, limit, "preuseamt");
        amt(avar, limit, "avaramt");
        // The first org row's available amount must equal the head's.
        amt(avar, limit.getDynamicObjectCollection("entry_org").get(0), "o_avaramt");
    }

    private static DynamicObject[] load(String entity, String field, Object value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    private static void submitAndAudit(Object... ids) {
        // Stops at the first failed step, so a failed submit is reported before any audit is
        // tried.
        assertTrue(run(E, "submit", ids).isSuccess());
        assertTrue(run(E, "audit", ids).isSuccess());
    }

    @Test
    void saveZeroesALockBillsReleasedAmountsAndDefaultsTheRegistrant() {
        // A lock carrying release amounts 5 and 7 must have both reset to 0 by save. The release
        // below keeps its 30.
        bill(5011, "'releaseamount':5,'amountreleased':7");
        release(5012, 30, "");
        assertTrue(run(E, "save", ids(5011L, 5012L)).isSuccess());
        amt("0", get(5011), "releaseamount");
        amt("0", get(5011), "amountreleased");
        amt("30", get(5012), "releaseamount");
        // The registrant is filled with the current user when none was given.
        assertEquals(RequestContext.get().getCurrUserId(), get(5011).getLong("registrant"));
    }

    @Test
    void submitOfAnOtherLockOccupiesAndConfirmsItsLimit() {
        assertTrue(run(E, "submit", 5001L).isSuccess());
        assertEquals("B", get(5001).getString("billstatus"));
        DynamicObject use = load("cfm_credituse", "sourcebillid", 5001L)[0];
        assertEquals("C", use.getString("billstatus"));
        assertEquals(10L, use.getLong("currency"));
        amt("30", use, "creditratio");
        amt("7", use, "creditrate");
        // 400 USD at ratio 30% is 120, and times rate 7 that is 840 on CL-1, which leaves 1000 -
        // 840 = 160 available and nothing pre-used.
        amt("840", use, "amount");
        limit("840", "0", "160");
    }

    /** The submit reaches CreditLimitService.deleteCreditLimitUse through CreditLimitServiceHelper. */
    @Test
    void submitDeletesTheBoundBillsDraftUsesOfOtherEntries() {
        put(DRAFTS);
        // Only the draft of the pay apply's other row (9002) goes. The draft of 5003's own row
        // (9001) and the audited 9003 both stay.
        assertTrue(run(E, "submit", 5003L).isSuccess());
        assertNotNull(get(9001));
        assertNull(get(9002));
        assertNotNull(get(9003));
    }

    @Test
    void submitRefusesDuplicatesBadReleasesRepeatedCodesUnfitBillsAndDates() {
        // Same bound bill as 5001, so the two registrations are duplicates.
        bill(5011, "'bindid':'5001'");
        // Reuses 5001's business code. 5001 itself is then refused too, because another lock with
        // its code is in the batch.
        bill(5012, "'businesscode':'BC-5001'");
        // releases of 5001 under their own bound keys, so that only the amounts meet
        release(5013, 0, ",'bindid':'5013'");
        release(5014, 300, ",'bindid':'5014'");
        release(5015, 150, ",'bindid':'5015'");
        bill(5016, "'bizbilltype':'xx_bill','bindid':'9999'");
        // Bound to LB-1, whose lock 5002 is still a draft, so 5017 is refused and its message
        // names U5002.
        bill(5017, "'bizbilltype':'cfm_loanbill','bindid':'7001','currency':10");
        // The start date falls after the default expiry date of 2025-01-01.
        bill(5018, "'startdate':'2025-02-01'");
        OperationResult r = run(E, "submit", ids(5001L, 5011L, 5012L, 5013L, 5014L, 5015L, 5016L, 5017L, 5018L));
        Map<Object, List<String>> e = r.getErrorMessages();
        String[][] expected = {{"5001", "已存在业务编号[BC-5001]的用信登记占用单"}, {"5011", "单据编号[U5011]和[U5001]用信登记重复"},
                {"5012", "业务编号[BC-5001]不允许重复"}, {"5013", "释放额度必须大于0"}, {"5014", "已存在在途的未审核的释放的记录"},
                {"5015", "剩余占用金额为[100],小于释放金额[150]"}, {"5016", "业务编号[BC-5016]不满足占用授信条件"},
                {"5017", "业务编号[BC-5017]存在单据状态为非已审核的用信登记[U5002]"}, {"5018", "开始日期不能大于到期日期"}};
        for (String[] x : expected) {
            // A missing message list prints as "null", fails the contains check and shows the id.
            assertTrue(String.valueOf(e.get(Long.valueOf(x[0]))).contains(x[1]), x[0] + ": " + e.get(Long.valueOf(x[0])));
        }
        assertFalse(e.get(5014L).toString().contains("小于释放金额"));
        // No bill of the batch passes, including 5001.
        assertTrue(r.getSuccessPkIds().isEmpty());
    }

    /** Any audited use of the drawdown's loan contract counts, not only the first record. */
    @Test
    void submitRefusesASyndicatedDrawdownWhoseContractHasALaterAuditedUse() {
        // The first record (draft) carries the contract number LC-1 and the later one is audited.
        // The expected message names LC-1, so both records have to be read.
        put("{'cfm_credituse':[{'id':9101,'billstatus':'A','sourcetype':'cfm_loancontractbill','sourcebillid':7501,"
                + "'sourcebillno':'LC-1'},{'id':9102,'billstatus':'C','sourcetype':'cfm_loancontractbill','sourcebillid':7501}]}");
        // A syndicated-drawdown bill type bound to LB-2.
        bill(5019, "'bizbilltype':'cfm_loanbill_b_l#sl','bindid':'7201'");
        assertTrue(errors(run(E, "submit", 5019L)).contains("银团提款[LB-2]对应的借款合同[LC-1]的银团分录已关联授信"));
    }

    @Test
    void unsubmitCancelsAnOtherLockUnlessASubmittedReleaseExists() {
        assertTrue(run(E, "submit", 5001L).isSuccess());
        release(5012, 100, "");
        // With only a draft release, unsubmit goes through, CL-1 is whole again at 1000, and the
        // use record falls back to draft A.
        assertTrue(run(E, "unsubmit", 5001L).isSuccess());
        limit("0", "0", "1000");
        assertEquals("A", load("cfm_credituse", "sourcebillid", 5001L)[0].getString("billstatus"));
        assertTrue(run(E, "submit", 5001L).isSuccess());
        // The same release 5012, now submitted (B), which blocks the unsubmit and leaves the 840
        // in use.
        release(5012, 100, ",'billstatus':'B'");
        assertTrue(errors(run(E, "unsubmit", 5001L)).contains("已存在该占用单的释放单，不能撤回"));
        limit("840", "0", "160");
    }

    @Test
    void auditOfConfiguredLocksOccupiesOncePerBoundBillAndWritesTheLimitOnIt() {
        submitAndAudit(5002L, 5003L, 5004L, 5005L);
        // LB-1 takes 200; the pay apply's two rows pre-occupy 100 + 50 in one confirmation
        limit("200", "150", "650");
        assertEquals(1000L, get(7001).getLong("creditlimit"));
        get(7101).getDynamicObjectCollection("entry").forEach(row -> assertEquals(1000L, row.getLong("e_creditlimit")));
        // CL-3 takes 800 of FW-1's unallocated amount and is linked to it
        amt("4200", get(1200).getDynamicObjectCollection("entry_org").get(0), "o_notallocationamt");
        assertEquals(1200L, get(1300).getLong("framework"));
        // a submitted lock whose bill type has no use config: the limit goes on the bill's creditlimit field
        put("{'xx_bill':[{'id':7301}]}");
        // Added already submitted (B), so it can be audited directly.
        bill(5011, "'bizbilltype':'xx_bill','bindid':'7301','billstatus':'B'");
        assertTrue(run(E, "audit", 5011L).isSuccess());
        assertEquals(1000L, get(7301).getLong("creditlimit"));
    }

    @Test
    void releasesReturnTheirShareToTheLimitAndUnauditTakesItBack() {
        submitAndAudit(5001L);
        release(5012, 100, "");
        submitAndAudit(5012L);
        // 100 of 400 USD at ratio 30 and rate 7
        amt("100", get(5001), "amountreleased");
        limit("630", "0", "370");
        // A lock with an audited release cannot be unaudited.
        assertTrue(errors(run(E, "unaudit", 5001L)).contains("已存在该占用单的释放单，不能反审核"));
        release(5013, 300, "");
        submitAndAudit(5013L);
        // The second release of 300 returns 300 × 0.3 × 7 = 630, which empties the use.
        limit("0", "0", "1000");
        assertTrue(run(E, "unaudit", 5013L).isSuccess());
        amt("100", get(5001), "amountreleased");
        // Unauditing that release takes its 630 back, while the lock's released amount stays 100.
        limit("630", "0", "370");
    }

    @Test
    void unauditCancelsOtherAndLimitBoundLocksOnly() {
        Object[] ids = ids(5001L, 5003L, 5005L);
        submitAndAudit(ids);
        OperationResult r = run(E, "unaudit", ids);
        assertTrue(String.valueOf(r.getErrorMessages().get(5003L)).contains("用信单据类型不为其他时，不允许反审核"));
        // 5003 is a pay apply row lock and is refused. The other two are undone.
        assertEquals(List.of(5001L, 5005L), r.getSuccessPkIds());
        // 5001's 840 is returned, while 5003's 100 pre-use stays, leaving 900 available.
        limit("0", "100", "900");
        amt("5000", get(1200).getDynamicObjectCollection("entry_org").get(0), "o_notallocationamt");
        assertNull(get(1300).get("framework"));
    }

    @Test
    void deleteRemovesTheBoundBillsOrEntrysDraftUsesOnly() {
        put(DRAFTS);
        // Deleting 5002 removes LB-1's draft 9004, and deleting 5003 removes only its own row's
        // draft 9001.
        assertTrue(run(E, "delete", ids(5002L, 5003L)).isSuccess());
        assertNull(get(5003));
        assertNull(get(9001));
        assertNotNull(get(9002));
        assertNotNull(get(9003));
        assertNull(get(9004));
    }

    @Test
    void autoreleaseAuditsAReleaseOfWhatTheLockStillHolds() {
        submitAndAudit(5001L);
        // The "billstatus=audit" option audits the new release at once.
        assertTrue(run(E, "autorelease", 5001L, "billstatus=audit").isSuccess());
        DynamicObject rel = load(E, "rootid", "5001")[0];
        assertEquals("C", rel.getString("billstatus"));
        assertEquals("release", rel.getString("changetype"));
        // The release covers everything still held: 400 less 0 already released.
        amt("400", rel, "releaseamount");
        amt("400", get(5001), "amountreleased");
        limit("0", "0", "1000");
    }

    @Test
    void autoreleaseWithoutAStatusSavesTheReleaseOnTheMergeTarget() {
        // A lock already audited (C) on contract 1400 with 50 of business and 20 released.
        bill(5011, "'contractno':1400,'billstatus':'C','businessamount':50,'amountreleased':20");
        assertTrue(run(E, "autorelease", 5011L).isSuccess());
        DynamicObject rel = load(E, "rootid", "5011")[0];
        assertEquals("A", rel.getString("billstatus"));
        // The release is saved on the merge target 1500, as a draft because no status option was
        // passed, for 50 - 20 = 30.
        assertEquals(1500L, rel.getLong("contractno"));
        amt("30", rel, "releaseamount");
    }

    @Test
    void baseServiceFindsBillsByIdUniqueCodeAndGroup() {
        BaseUseCreditService service = new BaseUseCreditService();
        assertEquals("U5001", service.loadSingleUseCreditById(5001L).getString("billno"));
        assertEquals("U5001", service.loadUseCreditById(5001L).getString("billno"));
        assertEquals(5002L, service.loadSingleUseCreditByUniqueCode("Q5002").getPkValue());
        assertEquals(5002L, service.loadUseCreditByUniqueCode("Q5002").getLong("id"));
        // The fixture holds two bills in group G1.
        assertEquals(2, service.loadUseCreditsByGroupId("G1").length);
    }
}
