/*
 * Checks a credit limit or apply bill against a group credit framework and returns each broken
 * rule as a localized message, so the caller gets all problems in one list instead of an
 * exception.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 按集团授信框架校验额度单或授信申请单
 */
public class CreditmValidateFrameHelper {

    /**
     * 返回不满足框架的各项提示（无则为空列表）：期限超出框架期限；授信主体不在框架组织共享中；
     * 总授信额度大于框架对应组织行的未分配额度
     */
    public static List<String> checkLimitFrame(DynamicObject data, DynamicObject framework) {
        List<String> msgs = new ArrayList<>();
        String frameNo = framework.getString("number");
        Date startDate = data.getDate("startdate");
        Date endDate = data.getDate("enddate");
        Date frameStartDate = framework.getDate("startdate");
        Date frameEndDate = framework.getDate("enddate");
        // A date is compared only when both it and the framework's matching date are set; either
        // end falling outside adds one message, for example an end of 2027-06-30 against a
        // framework ending 2026-12-31.
        if ((startDate != null && frameStartDate != null && startDate.before(frameStartDate))
                || (endDate != null && frameEndDate != null && endDate.after(frameEndDate))) {
            msgs.add(String.format(ResManager.loadKDString("授信期限超出授信框架[%1$s]的期限[%2$s至%3$s]，请检查。",
                    "CreditmValidateFrameHelper_0", "tmc-creditm-common", new Object[0]), frameNo,
                    formatDate(frameStartDate), formatDate(frameEndDate)));
        }
        DynamicObject org = data.getDynamicObject("org");
        // The bill's org must be set, because its id is read directly to find the framework row.
        DynamicObject orgRow = CreditFrameworkHelper.getFrameOrgRow(framework, org.getLong("id"));
        if (orgRow == null) {
            msgs.add(String.format(ResManager.loadKDString("授信主体[%1$s]不在授信框架[%2$s]的组织共享中，请检查。",
                    "CreditmValidateFrameHelper_1", "tmc-creditm-common", new Object[0]), org.getString("name"), frameNo));
            // Without the org's framework row there is no unallocated amount to compare, so the
            // amount check is skipped.
            return msgs;
        }
        BigDecimal totalAmt = data.getBigDecimal("totalamt");
        BigDecimal notAllocationAmt = orgRow.getBigDecimal("o_notallocationamt");
        // Only a strictly larger total fails: 900 against an unallocated 800 adds a message, while
        // 800 passes.
        if (totalAmt.compareTo(notAllocationAmt) > 0) {
            msgs.add(String.format(ResManager.loadKDString("总授信额度[%1$s]超出授信框架[%2$s]的未分配额度[%3$s]，请检查。",
                    "CreditmValidateFrameHelper_2", "tmc-creditm-common", new Object[0]), totalAmt.toPlainString(),
                    frameNo, notAllocationAmt.toPlainString()));
        }
        return msgs;
    }

    private static String formatDate(Date date) {
        // A missing framework date appears as an empty string in the message.
        return date == null ? "" : DateUtils.formatString(date, "yyyy-MM-dd");
    }
}
