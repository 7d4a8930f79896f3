package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for the treasury base library's MutexServiceHelper: in-memory locks keyed by entity, operation and id. */
public class MutexServiceHelper {

    private static final Set<String> LOCKS = new HashSet<>();

    private static String lockKey(String id, String entity, String opKey) {
        return entity + "#" + opKey + "#" + id;
    }

    /** False when someone else holds the lock. */
    public static synchronized boolean request(String id, String entity, String opKey) {
        return LOCKS.add(lockKey(id, entity, opKey));
    }

    public static synchronized void release(String id, String entity, String opKey) {
        LOCKS.remove(lockKey(id, entity, opKey));
    }

    /** id -> whether its lock was granted. */
    public static synchronized Map<String, Boolean> batchRequest(List<String> ids, String entity, String opKey) {
        Map<String, Boolean> result = new HashMap<>(ids.size());
        for (String id : ids) {
            result.put(id, LOCKS.add(lockKey(id, entity, opKey)));
        }
        return result;
    }

    public static synchronized void batchRelease(List<String> ids, String entity, String opKey) {
        for (String id : ids) {
            LOCKS.remove(lockKey(id, entity, opKey));
        }
    }
}
