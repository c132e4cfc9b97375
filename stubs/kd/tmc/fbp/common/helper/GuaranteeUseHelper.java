// Stand-in for the treasury layer (kd.tmc.fbp), not the real one: guarantee uses are stored
// fbp_guaranteeuse rows holding the bean's fields (names in lower case).
package kd.tmc.fbp.common.helper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;

public class GuaranteeUseHelper {

    private static final String ENTITY = "fbp_guaranteeuse";

    /** Replaces the rows of the same source bills. */
    public static void saveGuaranteeUse(List<GuaranteeUseBean> uses) {
        deleteGuaranteeUse(uses.stream().map(GuaranteeUseBean::getSrcBillId).distinct().collect(Collectors.toList()));
        for (GuaranteeUseBean use : uses) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
            for (Field field : GuaranteeUseBean.class.getDeclaredFields()) {
                field.setAccessible(true);
                try {
                    row.set(field.getName().toLowerCase(), field.get(use));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            MemoryStore.save(row);
        }
    }

    public static void deleteGuaranteeUse(List<Long> srcBillIds) {
        MemoryStore.delete(ENTITY, new QFilter[]{new QFilter("srcbillid", "in", srcBillIds)});
    }
}
