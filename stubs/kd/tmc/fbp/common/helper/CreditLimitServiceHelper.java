package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;

/** Stand-in for the treasury base library's CreditLimitServiceHelper: hands on to the module's CreditLimitService. */
public class CreditLimitServiceHelper {

    /** Deletes the bill's draft credit use records of entries other than the given ones. */
    public static void deleteCreditLimitUse(long billId, Set<Long> entryIds) {
        Map<Long, Object> map = new HashMap<>(1);
        map.put(billId, entryIds);
        new CreditLimitService().deleteCreditLimitUse(map);
    }
}
