/*
 * Tests CreditFrameworkRerunHelper, which recomputes a framework's unallocated amounts from the
 * saved frameworks that draw on it, including merge chains, and
 * CreditmValidateFrameHelper.checkLimitFrame, which lists every rule a credit limit breaks against
 * its framework. Data is built with the Data helpers and saved so that the helpers can query it.
 * Each assertion pins exact amounts or exact message text and order, so changing either helper's
 * arithmetic or message order shows up here.
 */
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

    /**
     * Frameworks that draw on a framework are of the same entity and point at it through their
     * framework field.
     */
    private static final String FRAMEWORK = "creditm_limit_framework";

    /**
     * Creates a lower framework that draws total from framework, with status "C"; the tests vary
     * the status and merge fields afterwards.
     */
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
        // This 999 user has status "A", and the expected sums leave it out: only the 250 and 100
        // users count.
        save(set(user(framework, orgA, typeA, 999), "status", "A"));

        // An empty message means no row overran. Traced: head 1000 - 350 = 650, org row {A,B} 600
        // - 350 = 250, single row for B 200 - 100 = 100, type row 500 - 350 = 150, mixed row for A
        // and loan 300 - 250 = 50.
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

        // Starting from framework and the merge source old, the walk follows sourcebillids back to
        // oldest and returns all three ids.
        assertEquals(Set.of(framework.getPkValue(), old.getPkValue(), oldest.getPkValue()),
                CreditFrameworkRerunHelper.getMergeSrcbillIds(new HashSet<>(Set.of((Long) framework.getPkValue())), Set.of((Long) old.getPkValue())));
        // Allocated 200 + 150 = 350 exceeds the org row's 300, so the first org row is reported;
        // the merged 100 and 80 users are not added on top.
        assertEquals("组织共享中的第1行，分配额度或限定额度不能小于已分配额度[350]，请检查。",
                CreditFrameworkRerunHelper.rerunNotallocationAmount(framework));
        // The head is still recomputed (1000 - 350 = 650), but the type row keeps its preset 777,
        // so recomputation stops at the first overrun, before the type rows.
        assertAmount(650, framework.get("notallocationamt"));
        assertAmount(777, typeRow.get("t_notallocationamt"));
    }

    /**
     * Unsaved framework for checkLimitFrame; for this org and type, getOrgTypeAmount yields
     * min(500, 400, 450, 300) = 300.
     */
    private static DynamicObject framework(DynamicObject org, DynamicObject type, DynamicObject currency) {
        DynamicObject framework = create(FRAMEWORK, "number", "F1", "startdate", date(2026, 1, 1), "enddate", date(2027, 1, 1), "currency", currency,
                "credittype", type, "creditprop", CreditPropEnum.FIX.getValue(), "notallocationamt", amount(500));
        pick(addRow(framework, "entry_org", "o_notallocationamt", amount(400)), "o_org", org);
        pick(addRow(framework, "entry_type", "t_notallocationamt", amount(450)), "t_credittype", type);
        pick(pick(addRow(framework, "entry_mult", "m_notallocationamt", amount(300)), "m_org", org), "m_credittype", type);
        return framework;
    }

    /**
     * Dates fall inside the framework's window, creditprop matches, and the single org row lists
     * the limit's own org, so this limit meets every rule unless a test alters it.
     */
    private static DynamicObject limit(DynamicObject org, DynamicObject type, DynamicObject currency, long total) {
        DynamicObject limit = create("cfm_creditlimit", "org", org, "credittype", type, "currency", currency,
                "creditprop", CreditPropEnum.FIX.getValue(), "startdate", date(2026, 2, 1), "enddate", date(2026, 12, 31),
                "totalamt", amount(total));
        pick(addRow(limit, "entry_org"), "o_org", org);
        return limit;
    }

    @Test
    void acceptsACreditLimitThatFitsTheNewestFramework() {
        DynamicObject org = org(null);
        DynamicObject type = type("loan");
        DynamicObject currency = saved("bd_currency", "amtprecision", 2);
        DynamicObject replaced = saved(FRAMEWORK, "number", "F0", "ismergesrc", true);
        save(pick(framework(org, type, currency), "sourcebillids", replaced));

        // The limit points at F0, a merge source that the saved framework lists, so checking
        // resolves to that framework; a total of 300 is within the 300 left, and the list is
        // empty.
        assertEquals(List.of(), CreditmValidateFrameHelper.checkLimitFrame(limit(org, type, currency, 300), replaced));
    }

    @Test
    void reportsWhereALimitDoesNotFitItsFramework() {
        DynamicObject org = org(null);
        DynamicObject type = type("loan");
        DynamicObject currency = saved("bd_currency", "amtprecision", 2);
        DynamicObject framework = save(framework(org, type, currency));
        DynamicObject otherOrg = org(null);
        // Each change breaks one rule: a start one day before 2026-01-01, no creditprop against
        // FIX, a second currency, type bond not in the type rows, and otherOrg not in the org
        // rows.
        DynamicObject misfit = limit(otherOrg, type("bond"), saved("bd_currency", "amtprecision", 2), 100);
        set(misfit, "startdate", date(2025, 12, 31), "creditprop", null);
        // This second org row lists org, which is neither otherOrg nor its subordinate, giving the
        // sixth message; the remaining amount is 0.00 because otherOrg is missing from the
        // framework's org rows. The list is compared in order.
        pick(addRow(misfit, "entry_org"), "o_org", org);

        assertEquals(List.of("生效日期要大于等于所选框架的生效日期[2026-01-01]。", "所选授信框架是非循环的，当前授信必须是非循环。",
                "币种需要和上级框架中的币种一致。", "上级框架类别共享中未分配给授信类别[bond]。", "上级框架组织共享中未分配给授信主体[org]。",
                "已选择上级框架，组织共享中的组织必须是授信主体或其下级组织，请检查。", "上级框架分配的org、bond类别的剩余金额是0.00，当前单据不满足要求。"),
                CreditmValidateFrameHelper.checkLimitFrame(misfit, framework));

        // The limit is stored with 200 and raised to 550 in memory; the reported 500.00 equals the
        // 300 left on the framework plus the 200 already stored, and 550 exceeds it.
        DynamicObject edited = save(limit(org, type, currency, 200));
        edited.set("totalamt", amount(550));
        assertEquals(List.of("上级框架分配的org、loan类别的剩余金额是500.00，当前单据不满足要求。"),
                CreditmValidateFrameHelper.checkLimitFrame(edited, framework));

        // A merge source with no successor fails the whole check with an exception rather than a
        // message in the list.
        DynamicObject orphan = saved(FRAMEWORK, "number", "F9", "ismergesrc", true);
        assertEquals("集团授信框架[F9]单无法找到下游续授信单据。",
                assertThrows(KDBizException.class, () -> CreditmValidateFrameHelper.checkLimitFrame(edited, orphan)).getMessage());
    }
}
