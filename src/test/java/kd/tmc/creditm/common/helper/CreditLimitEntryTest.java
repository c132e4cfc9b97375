/*
 * Tests CreditLimitHelper's grid and form utilities. These cover building parent and child links
 * in an entry grid from which rows carry totals, and reading ids, names and amounts from
 * multi-select base-data fields. They also cover walking the org hierarchy for share checks, small
 * lookups of type, precision and texts, and summing child type rows into their parents on a
 * PlainDataModel. Each assertion fixes one case.
 */
package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.Data.addRow;
import static kd.tmc.creditm.common.helper.Data.amount;
import static kd.tmc.creditm.common.helper.Data.assertAmount;
import static kd.tmc.creditm.common.helper.Data.create;
import static kd.tmc.creditm.common.helper.Data.org;
import static kd.tmc.creditm.common.helper.Data.pick;
import static kd.tmc.creditm.common.helper.Data.saved;
import static kd.tmc.creditm.common.helper.Data.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;

/** J11 entry-grid helpers, J12 form-model helpers. */
class CreditLimitEntryTest {

    @Test
    void buildsEntryTreesFromTotals() {
        DynamicObject limit = create("cfm_creditlimit");
        DynamicObject top = addRow(limit, "entry_type", "t_totalamt", amount(500));
        DynamicObject child = addRow(limit, "entry_type");
        DynamicObject nextTop = addRow(limit, "entry_type", "t_totalamt", amount(300));
        DynamicObject nextChild = addRow(limit, "entry_type");

        // A row with t_totalamt starts a tree; each following row without one becomes its child
        // through pid, until the next row with a total.
        CreditLimitHelper.createTreePid(limit, "entry_type", "t_totalamt", "t_cfm_creditlimit_type");

        assertEquals(top.getLong("id"), child.getLong("pid"));
        assertEquals(nextTop.getLong("id"), nextChild.getLong("pid"));
        Map<Long, BigDecimal> parentAmounts = CreditLimitHelper.getParentAmtMap(limit.getDynamicObjectCollection("entry_type"), "t_totalamt");
        assertEquals(Set.of(top.getLong("id"), nextTop.getLong("id")), parentAmounts.keySet());
        // Only rows with a total appear in the parent map, keyed by row id; nextTop maps to its
        // 300.
        assertAmount(300, parentAmounts.get(nextTop.getLong("id")));

        DynamicObject empty = create("cfm_creditlimit");
        addRow(empty, "entry_type");
        CreditLimitHelper.createTreePid(empty, "entry_type", "t_totalamt", "t_cfm_creditlimit_type");
        // A grid with no row carrying a total is emptied, because its rows have no parent to
        // attach to.
        assertTrue(empty.getDynamicObjectCollection("entry_type").isEmpty());
    }

    @Test
    void readsMultiSelectValues() {
        DynamicObject first = saved("bos_org", "name", "First");
        DynamicObject second = saved("bos_org", "name", "Second");
        DynamicObject limit = create("cfm_creditlimit");
        DynamicObjectCollection orgs = CreditLimitHelper.generateMultiPropValue(limit, "o_org", first, second);
        Set<Long> ids = Set.of((Long) first.getPkValue(), (Long) second.getPkValue());

        assertEquals(ids, CreditLimitHelper.getCollIds(orgs));
        assertEquals(Map.of(first.getPkValue(), "First", second.getPkValue(), "Second"), CreditLimitHelper.getMultFromDyn(orgs));
        // The names are comma-joined in an order the test does not rely on, so they are compared
        // as a set.
        assertEquals(Set.of("First", "Second"), Set.of(CreditLimitHelper.getMultCollectName(orgs).split(",")));
        // With ids, the first entry's id is returned as a String; otherwise its name. An empty
        // collection gives null.
        assertEquals(String.valueOf(first.getPkValue()), CreditLimitHelper.getMultCollectIdOrName(orgs, true));
        assertEquals("First", CreditLimitHelper.getMultCollectIdOrName(orgs, false));
        assertNull(CreditLimitHelper.getMultCollectIdOrName(new DynamicObjectCollection(null, null), true));

        DynamicObject row = addRow(limit, "entry_org", "o_avaramt", amount(300));
        row.getDynamicObjectCollection("o_org").addAll(orgs);
        pick(addRow(limit, "entry_org", "o_avaramt", amount(200)), "o_org", second);
        DynamicObjectCollection rows = limit.getDynamicObjectCollection("entry_org");
        assertEquals(first.getPkValue(), CreditLimitHelper.getDynFormMultiple(row, "o_org").getPkValue());
        assertEquals(ids, CreditLimitHelper.getMultiPorpIds(rows, "o_org"));
        // The second org is listed in both rows and maps to 200, not 300 + 200, so a repeated id
        // is not summed.
        assertEquals(Map.of(String.valueOf(first.getPkValue()), amount(300), String.valueOf(second.getPkValue()), amount(200)),
                CreditLimitHelper.getEntryAvaAmtMap(rows, "o_avaramt", "o_org"));
        // The id from the second set that is missing from the first is returned; "1" matches 1L,
        // so ids compare by string form. When none is missing, the result is null.
        assertEquals(3L, CreditLimitHelper.checkExist(Set.of("1", 2L), Set.of(1L, 3L)));
        assertNull(CreditLimitHelper.checkExist(Set.of("1", 2L), Set.of(1L, 2L)));
    }

    @Test
    void followsTheOrgHierarchy() {
        DynamicObject parent = org(null);
        DynamicObject child = org(parent);
        DynamicObject grandChild = org(child);
        long parentId = (Long) parent.getPkValue();
        long grandChildId = (Long) grandChild.getPkValue();
        DynamicObject row = pick(create("cfm_creditlimit_org"), "o_org", parent);
        DynamicObjectCollection orgs = row.getDynamicObjectCollection("o_org");

        // The row lists the parent, so a grandchild two levels down still counts as covered; an
        // unrelated org does not.
        assertTrue(CreditLimitHelper.isParentOrg(row, grandChildId));
        assertFalse(CreditLimitHelper.isParentOrg(row, (Long) org(null).getPkValue()));
        assertTrue(CreditLimitHelper.isCheckParentOrg(parentId, parentId));
        // Argument order matters: equal ids give true, but the grandchild followed by its ancestor
        // gives false.
        assertFalse(CreditLimitHelper.isCheckParentOrg(grandChildId, parentId));
        // Whether descendants count depends on the share type: under DOWNSHARE they do, under
        // APPOINTSHARE only the listed orgs do.
        assertTrue(CreditLimitHelper.isParentOrgColl(orgs, grandChildId, OrgShareTypeEnum.DOWNSHARE.getValue()));
        assertFalse(CreditLimitHelper.isParentOrgColl(orgs, grandChildId, OrgShareTypeEnum.APPOINTSHARE.getValue()));
        // With true, the listed org is expanded to all its descendants; with false, only the
        // listed ids are returned.
        assertEquals(Set.of(parentId, child.getPkValue(), grandChildId), CreditLimitHelper.getAllOrgIds(orgs, true));
        assertEquals(Set.of(parentId), CreditLimitHelper.getAllOrgIds(orgs, false));
    }

    @Test
    void looksUpTypesPrecisionAndTexts() {
        DynamicObject type = type("loan");

        assertEquals("loan", CreditLimitHelper.getCreditTypeById((Long) type.getPkValue()).getString("name"));
        assertEquals(2, CreditLimitHelper.getAmtPrecision(saved("bd_currency", "amtprecision", 2)));
        // A null currency gives precision 0 rather than failing.
        assertEquals(0, CreditLimitHelper.getAmtPrecision(null));
        assertEquals("预占", CreditLimitHelper.getMsg(true));
        // A null flag gets the same text as false.
        assertEquals("占用", CreditLimitHelper.getMsg(null));
        // The select list holds dotted entry paths, so entry fields can be queried together with
        // head fields.
        assertTrue(CreditLimitHelper.getSelectProps().containsAll(Arrays.asList("avaramt", "entry_org.o_org", "entry_mult.m_org")));
    }

    @Test
    void sumsChildTypeRowsIntoTheirParentsOnTheForm() {
        DynamicObject limit = create("cfm_creditlimit");
        DynamicObject typeA = type("bill");
        DynamicObject typeB = type("bond");
        DynamicObject parent = pick(addRow(limit, "entry_type", "id", 10L, "t_totalamt", amount(1000)), "t_credittype", typeA);
        addRow(limit, "entry_type", "pid", 10L, "t_useamt", amount(100), "t_preamt", amount(50));
        addRow(limit, "entry_type", "pid", 10L, "t_useamt", amount(200), "t_preamt", BigDecimal.ZERO);
        DynamicObject untouched = addRow(limit, "entry_type", "id", 30L, "t_totalamt", amount(400), "t_useamt", BigDecimal.ZERO);
        addRow(limit, "entry_type", "pid", 30L, "t_useamt", amount(70), "t_preamt", BigDecimal.ZERO);
        DynamicObject last = pick(addRow(limit, "entry_type", "id", 20L, "t_totalamt", amount(500)), "t_credittype", typeB);
        addRow(limit, "entry_type", "pid", 20L, "t_useamt", amount(30), "t_preamt", BigDecimal.ZERO);
        PlainDataModel model = new PlainDataModel(limit, "entry_type");

        assertEquals(Set.of(typeA.getPkValue(), typeB.getPkValue()), CreditLimitHelper.getBaseIds(model, "entry_type", "t_credittype"));
        // Only the parents in the given set are summed. Row 10 gets used 100 + 200 = 300, pre 50
        // and available 1000 - 350 = 650. Row 20 gets 500 - 30 = 470. Row 30 keeps used 0 despite
        // its child's 70.
        CreditLimitHelper.setCreditTypeParentAmt(model, (key, row) -> { }, Set.of(10L, 20L));

        assertAmount(300, parent.get("t_useamt"));
        assertAmount(50, parent.get("t_preamt"));
        assertAmount(650, parent.get("t_avaramt"));
        assertAmount(0, untouched.get("t_useamt"));
        assertAmount(470, last.get("t_avaramt"));
    }
}
