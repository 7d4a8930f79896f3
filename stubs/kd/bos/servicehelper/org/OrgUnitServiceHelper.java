package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Stand-in for the host platform's org service: the tree of the stored bos_org records by their parent (one view). */
public class OrgUnitServiceHelper {

    /** Whether parentId is above orgId in the tree. */
    public static boolean isParentOrg(String view, Long parentId, Long orgId) {
        DynamicObject org = DataStore.find(orgId);
        while (org != null && org.getLong("parent") != 0) {
            if (org.getLong("parent") == parentId) {
                return true;
            }
            org = DataStore.find(org.getLong("parent"));
        }
        return false;
    }

    public static List<Long> getAllSubordinateOrgs(String view, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject org : DataStore.records("bos_org", null)) {
            Long id = (Long) org.getPkValue();
            boolean self = orgIds.contains(id);
            if (self ? includeSelf : orgIds.stream().anyMatch(parent -> isParentOrg(view, parent, id))) {
                result.add(id);
            }
        }
        return result;
    }
}
