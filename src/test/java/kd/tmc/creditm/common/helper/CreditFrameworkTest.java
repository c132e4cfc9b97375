package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.Data.addRow;
import static kd.tmc.creditm.common.helper.Data.amount;
import static kd.tmc.creditm.common.helper.Data.assertAmount;
import static kd.tmc.creditm.common.helper.Data.create;
import static kd.tmc.creditm.common.helper.Data.date;
import static kd.tmc.creditm.common.helper.Data.org;
import static kd.tmc.creditm.common.helper.Data.pick;
import static kd.tmc.creditm.common.helper.Data.save;
import static kd.tmc.creditm.common.helper.Data.saved;
import static kd.tmc.creditm.common.helper.Data.set;
import static kd.tmc.creditm.common.helper.Data.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.creditm.common.enums.CreditPropEnum;

/** J13 recomputing a framework's unallocated amounts, J14 checking a limit against its framework. */
class CreditFrameworkTest {

    private static final String FRAMEWORK = "creditm_limit_framework";

    private static DynamicObject user(DynamicObject framework, DynamicObject org, DynamicObject type, long total) {
        return create(FRAMEWORK, "framework", framework, "status", "C", "org", org, "credittype", type, "totalamt", amount(total));
    }

    @Test
    void recomputesAFrameworksUnallocatedAmounts() {
        DynamicObject orgA = org(null);
        DynamicObject orgB = org(null);
        DynamicObject typeA = type("loan");
        DynamicObject framework = create(FRAMEWORK, "totalamt", amount(1000));
        DynamicObject orgRow = pick(addRow(framework, "entry_org", "o_totalamt", amount(600)), "o_org", orgA, orgB);
        DynamicObject singleRow = pick(addRow(framework, "entry_org", "o_singleamt", amount(200)), "o_org", orgB);
        DynamicObject typeRow = pick(addRow(framework, "entry_type", "t_totalamt", amount(500)), "t_credittype", typeA);
        DynamicObject multRow = pick(pick(addRow(framework, "entry_mult", "m_totalamt", amount(300)), "m_org", orgA), "m_credittype", typeA);
        save(framework);
        save(user(framework, orgA, typeA, 250));
        save(user(framework, orgB, typeA, 100));
        save(set(user(framework, orgA, typeA, 999), "status", "A"));

        assertEquals("", CreditFrameworkRerunHelper.rerunNotallocationAmount(framework));
        assertAmount(650, framework.get("notallocationamt"));
        assertAmount(250, orgRow.get("o_notallocationamt"));
        assertAmount(100, singleRow.get("o_notallocationamt"));
        assertAmount(150, typeRow.get("t_notallocationamt"));
        assertAmount(50, multRow.get("m_notallocationamt"));
    }

    @Test
    void countsMergeHistoriesOnceAndStopsAtTheFirstOverrun() {
        DynamicObject orgA = org(null);
        DynamicObject typeA = type("loan");
        DynamicObject oldest = saved(FRAMEWORK);
        DynamicObject old = save(pick(create(FRAMEWORK, "ismergenew", true), "sourcebillids", oldest));
        DynamicObject framework = pick(create(FRAMEWORK, "totalamt", amount(1000), "ismergenew", true), "sourcebillids", old);
        pick(addRow(framework, "entry_org", "o_totalamt", amount(300)), "o_org", orgA);
        DynamicObject typeRow = pick(addRow(framework, "entry_type", "t_totalamt", amount(1000), "t_notallocationamt", amount(777)), "t_credittype", typeA);
        save(framework);
        save(user(oldest, orgA, typeA, 200));
        DynamicObject mergedFrom = save(user(framework, orgA, typeA, 100));
        DynamicObject alsoMergedFrom = save(user(framework, orgA, typeA, 80));
        save(set(pick(user(framework, orgA, typeA, 150), "sourcebillids", mergedFrom, alsoMergedFrom), "ismergenew", true));

        assertEquals(Set.of(framework.getPkValue(), old.getPkValue(), oldest.getPkValue()),
                CreditFrameworkRerunHelper.getMergeSrcbillIds(new HashSet<>(Set.of((Long) framework.getPkValue())), Set.of((Long) old.getPkValue())));
        assertEquals("组织共享中的第1行，分配额度或限定额度不能小于已分配额度[350]，请检查。",
                CreditFrameworkRerunHelper.rerunNotallocationAmount(framework));
        assertAmount(650, framework.get("notallocationamt"));
        assertAmount(777, typeRow.get("t_notallocationamt"));
    }
}
