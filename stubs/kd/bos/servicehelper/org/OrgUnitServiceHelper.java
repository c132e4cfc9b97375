// Stand-in for the platform (kd.bos), not the real one: the org tree is the stored bos_org objects
// and their "parent" references; the view is ignored.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;

public class OrgUnitServiceHelper {

    /** Whether parentId is a strict ancestor of orgId. */
    public static boolean isParentOrg(String viewNumber, long parentId, long orgId) {
        DynamicObject org = MemoryStore.get("bos_org", orgId);
        while (org != null && (org = org.getDynamicObject("parent")) != null) {
            if (org.getLong("id") == parentId) {
                return true;
            }
        }
        return false;
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        List<Long> subOrgIds = new ArrayList<>();
        for (DynamicObject org : MemoryStore.stored("bos_org")) {
            long id = org.getLong("id");
            if (includeSelf && orgIds.contains(id) || orgIds.stream().anyMatch(p -> isParentOrg(viewNumber, p, id))) {
                subOrgIds.add(id);
            }
        }
        return subOrgIds;
    }

    /** The org with no parent. */
    public static long getRootOrgId() {
        return MemoryStore.stored("bos_org").stream().filter(o -> o.getDynamicObject("parent") == null)
                .mapToLong(o -> o.getLong("id")).findFirst().orElse(0L);
    }
}
