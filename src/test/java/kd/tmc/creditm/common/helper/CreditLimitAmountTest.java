/*
 * Tests how occupancy amounts reach a credit limit: incremental posting by CreditLimitHelper and
 * CreditLimitAmtHelper onto the head, org, type and mixed grids; full recomputation by
 * CreditLimitUpdateAmtHelper from saved occupancy bills; refreshing of available amounts by
 * CreditLimitBusinessHelper.updateAmount; and batchUpdateHeadAmt, which writes only while the
 * stored values still equal the expected ones. In every grid, available is total minus used minus
 * pre-occupied, clamped into range, and the assertions trace that arithmetic.
 */
package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.Data.addRow;
import static kd.tmc.creditm.common.helper.Data.amount;
import static kd.tmc.creditm.common.helper.Data.assertAmount;
import static kd.tmc.creditm.common.helper.Data.create;
import static kd.tmc.creditm.common.helper.Data.limit;
import static kd.tmc.creditm.common.helper.Data.org;
import static kd.tmc.creditm.common.helper.Data.pick;
import static kd.tmc.creditm.common.helper.Data.save;
import static kd.tmc.creditm.common.helper.Data.saved;
import static kd.tmc.creditm.common.helper.Data.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/** J1 posting onto a limit, J2 recomputing it, J3 refreshing it, J4 compare-then-set writes. */
class CreditLimitAmountTest {

    @Test
    void postsUsedPreOccupiedAndReleasedAmountsOntoEveryGrid() {
        DynamicObject parent = org(null);
        DynamicObject child = org(parent);
        DynamicObject type = type("loan");
        DynamicObject limit = limit(parent, type, 1000);
        DynamicObject mult = pick(pick(addRow(limit, "entry_mult", "m_totalamt", amount(600)), "m_org", parent), "m_credittype", type);
        DynamicObject use = create("cfm_credituse", "org", child, "credittype", type);

        // Posting runs 300 used, then 100 pre-occupied (true), then -50 used as a release. The
        // head ends at used 250, pre 100 and available 1000 - 350 = 650. The mixed row lists the
        // parent yet takes the child's bill: 600 - 350 = 250.
        CreditLimitHelper.handleCreditLimtByType(limit, use, amount(300), false);
        CreditLimitHelper.handleCreditLimtByType(limit, use, amount(100), true);
        CreditLimitHelper.handleCreditLimtByType(limit, use, amount(-50), false);

        DynamicObject orgRow = limit.getDynamicObjectCollection("entry_org").get(0);
        DynamicObject typeRow = limit.getDynamicObjectCollection("entry_type").get(0);
        assertAmount(250, limit.get("useamt"));
        assertAmount(100, limit.get("preuseamt"));
        assertAmount(650, limit.get("avaramt"));
        assertAmount(250, orgRow.get("o_useamt"));
        assertAmount(650, orgRow.get("o_avaramt"));
        assertAmount(100, typeRow.get("t_preamt"));
        assertAmount(650, typeRow.get("t_avaramt"));
        assertAmount(250, mult.get("m_avaramt"));
    }

    @Test
    void groupAndComprehensiveLimitsPostToTopAndDetailRowsWithinTotalAndZero() {
        DynamicObject orgA = org(null);
        DynamicObject orgB = org(null);
        DynamicObject typeA = type("bill");
        DynamicObject typeB = type("guarantee");
        DynamicObject limit = create("cfm_creditlimit", "isgrouplimit", true, "totalamt", amount(100),
                "orgsharetype", OrgShareTypeEnum.APPOINTSHARE.getValue(),
                "credittype", saved("cfm_credittype", "iscomprehensive", true));
        DynamicObject topOrg = pick(addRow(limit, "entry_org", "id", 1L, "o_totalamt", amount(100)), "o_org", orgA, orgB);
        DynamicObject detailA = pick(addRow(limit, "entry_org", "pid", 1L, "o_singleamt", amount(40)), "o_org", orgA);
        DynamicObject detailB = pick(addRow(limit, "entry_org", "pid", 1L, "o_singleamt", amount(30)), "o_org", orgB);
        DynamicObject topType = pick(addRow(limit, "entry_type", "id", 2L, "t_totalamt", amount(100)), "t_credittype", typeA, typeB);
        DynamicObject detailType = pick(addRow(limit, "entry_type", "pid", 2L, "t_singleamt", amount(50)), "t_credittype", typeA);

        // Using 30 for orgA lowers the top row to 100 - 30 = 70 and detailA to 40 - 30 = 10;
        // detailB, for another org, is untouched.
        CreditLimitAmtHelper.dealOrgEntryAmt(limit, (Long) orgA.getPkValue(), false, amount(30));
        assertAmount(70, topOrg.get("o_avaramt"));
        assertAmount(10, detailA.get("o_avaramt"));
        assertAmount(0, detailB.getBigDecimal("o_useamt"));

        // Pre-occupying 60 leaves the top row at 40, while the detail row's 50 - 60 is held at 0,
        // not -10.
        CreditLimitAmtHelper.dealTypeEntryAmt(limit, (Long) typeA.getPkValue(), true, amount(60));
        assertAmount(40, topType.get("t_avaramt"));
        assertAmount(0, detailType.get("t_avaramt"));
        // Releasing 100 against 60 pre-occupied stops at 0 instead of going negative, so available
        // returns to the full 100.
        CreditLimitAmtHelper.dealTypeEntryAmt(limit, (Long) typeA.getPkValue(), true, amount(-100));
        assertAmount(0, topType.get("t_preamt"));
        assertAmount(100, topType.get("t_avaramt"));

        // A 150 pre-occupation on a 100 total is capped at 100, leaving 0 available.
        CreditLimitAmtHelper.dealHeadAmt(limit, true, amount(150));
        assertAmount(100, limit.get("preuseamt"));
        assertAmount(0, limit.get("avaramt"));
        CreditLimitAmtHelper.dealHeadAmt(limit, true, amount(-40));
        // Pre drops to 60 after the -40; the -20 release is held at 0 used, so available is 100 -
        // 60 = 40.
        CreditLimitAmtHelper.dealHeadAmt(limit, false, amount(-20));
        assertAmount(0, limit.get("useamt"));
        assertAmount(40, limit.get("avaramt"));
    }

    @Test
    void recomputesALimitFromItsAuditedOccupancyBills() {
        DynamicObject parent = org(null);
        DynamicObject child = org(parent);
        DynamicObject type = type("loan");
        DynamicObject limit = limit(parent, type, 1000);
        DynamicObject mult = pick(pick(addRow(limit, "entry_mult", "m_totalamt", amount(600)), "m_org", parent), "m_credittype", type);
        save(limit);
        Long limitId = (Long) limit.getPkValue();
        // Status "C" bills count and the status "A" bill of 500 does not: used is 300 - 100
        // returned = 200 and pre is 200, so available is 1000 - 400 = 600 and the mixed row is 600
        // - 400 = 200.
        saved("cfm_credituse", "creditlimit", limit, "org", child, "credittype", type, "billstatus", "C",
                "amount", amount(300), "returnamt", amount(100), "realamt", amount(300));
        saved("cfm_credituse", "creditlimit", limit, "org", child, "credittype", type, "billstatus", "C",
                "preamount", amount(200), "realamt", amount(200));
        saved("cfm_credituse", "creditlimit", limit, "org", child, "credittype", type, "billstatus", "A",
                "amount", amount(500), "realamt", amount(500));

        // All three bills share one org and type pair, and getOrgType returns it once.
        List<Pair<Long, Long>> orgTypes = CreditLimitUpdateAmtHelper.getOrgType(limitId);
        assertEquals(List.of(Pair.of(child.getPkValue(), type.getPkValue())), orgTypes);
        Set<Long> orgIds = Set.of(orgTypes.get(0).getLeft());
        Set<Long> typeIds = Set.of(orgTypes.get(0).getRight());
        // Each map value is a pair of (used, pre-occupied), keyed by org or type id.
        Map<Long, Pair<BigDecimal, BigDecimal>> orgMap = CreditLimitHelper.getEntryShareAmt(Set.of(limitId), orgIds, "org");
        Map<Long, Pair<BigDecimal, BigDecimal>> typeMap = CreditLimitHelper.getCreditTypeAmt(limitId, typeIds, "credittype");
        Pair<BigDecimal, BigDecimal> multAmt = CreditLimitHelper.getMultAmt(limitId, orgIds, typeIds);
        CreditLimitUpdateAmtHelper.dealOrgEntryAmt(limit, orgMap);
        CreditLimitUpdateAmtHelper.dealTypeEntryAmt(limit, typeMap);
        // Mixed amounts are keyed "orgId#typeId".
        CreditLimitUpdateAmtHelper.dealMultEntryAmt(limit, Map.of(child.getPkValue() + "#" + type.getPkValue(), multAmt));
        // Head totals are the sum of the org map over the org ids.
        Pair<BigDecimal, BigDecimal> sum = CreditLimitHelper.getSumAmt(orgMap, orgIds);
        CreditLimitUpdateAmtHelper.dealHeadAmt(limit, sum.getLeft(), sum.getRight());

        assertAmount(200, limit.get("useamt"));
        assertAmount(200, limit.get("preuseamt"));
        assertAmount(600, limit.get("avaramt"));
        assertAmount(600, limit.getDynamicObjectCollection("entry_org").get(0).get("o_avaramt"));
        assertAmount(200, limit.getDynamicObjectCollection("entry_type").get(0).get("t_useamt"));
        assertAmount(200, mult.get("m_avaramt"));

        DynamicObject idleRow = limit.getDynamicObjectCollection("entry_type").get(0);
        // A row whose base id is absent from the map is reset rather than kept: used becomes 0 and
        // available the full 1000.
        CreditLimitUpdateAmtHelper.dealTypeEntryAmt(limit, Map.of());
        assertAmount(0, idleRow.get("t_useamt"));
        assertAmount(1000, idleRow.get("t_avaramt"));
    }

    @Test
    void recomputesGroupDetailRowsIntoTheirTopRowsAndConvertsReturns() {
        DynamicObject orgA = org(null);
        DynamicObject orgB = org(null);
        DynamicObject orgC = org(null);
        DynamicObject typeA = type("bill");
        DynamicObject limit = create("cfm_creditlimit", "isgrouplimit", true,
                "orgsharetype", OrgShareTypeEnum.APPOINTSHARE.getValue(),
                "credittype", saved("cfm_credittype", "iscomprehensive", true));
        DynamicObject top = pick(addRow(limit, "entry_org", "id", 1L, "o_totalamt", amount(1000)), "o_org", orgA, orgB);
        DynamicObject detailA = pick(addRow(limit, "entry_org", "pid", 1L, "o_singleamt", amount(400)), "o_org", orgA);
        pick(addRow(limit, "entry_org", "pid", 1L, "o_singleamt", amount(300)), "o_org", orgB);
        DynamicObject single = pick(addRow(limit, "entry_org", "id", 2L, "o_totalamt", amount(200)), "o_org", orgC);
        DynamicObject topType = pick(addRow(limit, "entry_type", "id", 3L, "t_totalamt", amount(500)), "t_credittype", typeA);
        DynamicObject detailType = pick(addRow(limit, "entry_type", "pid", 3L, "t_singleamt", amount(100)), "t_credittype", typeA);

        // Pairs are (used, pre-occupied). detailA: 400 - 100 - 50 = 250. The top row lists A and
        // B: used 100 + 30 = 130, available 1000 - 130 - 50 = 820. The single row for C: 200 - 20
        // = 180.
        CreditLimitUpdateAmtHelper.dealOrgEntryAmt(limit, Map.of((Long) orgA.getPkValue(), Pair.of(amount(100), amount(50)),
                (Long) orgB.getPkValue(), Pair.of(amount(30), BigDecimal.ZERO),
                (Long) orgC.getPkValue(), Pair.of(amount(20), BigDecimal.ZERO)));
        // Type detail: 100 - 40 - 10 = 50; the top type row: 500 - 50 = 450.
        CreditLimitUpdateAmtHelper.dealTypeEntryAmt(limit, Map.of((Long) typeA.getPkValue(), Pair.of(amount(40), amount(10))));

        assertAmount(250, detailA.get("o_avaramt"));
        assertAmount(130, top.get("o_useamt"));
        assertAmount(820, top.get("o_avaramt"));
        assertAmount(180, single.get("o_avaramt"));
        assertAmount(50, detailType.get("t_avaramt"));
        assertAmount(450, topType.get("t_avaramt"));

        DynamicObject returned = create("cfm_credituse");
        DynamicObject noBizAmount = addRow(returned, "returnentry", "e_amount", new BigDecimal("50"));
        addRow(returned, "returnentry", "e_bizamount", amount(10), "e_amount", amount(999));
        // The first row has no e_bizamount, so its e_amount of 50 is copied in. The second row's
        // e_amount of 999 is ignored in favour of its e_bizamount of 10, giving (50 + 10) × 2 =
        // 120.
        assertAmount(120, CreditLimitUpdateAmtHelper.getReturnAmt(returned, amount(2), 2));
        assertAmount(50, noBizAmount.get("e_bizamount"));
    }

    @Test
    void refreshesAvailableAmountsOfADocument() {
        DynamicObject limit = create("cfm_creditlimit", "totalamt", amount(1000), "useamt", amount(300), "preuseamt", amount(800));
        DynamicObject orgRow = addRow(limit, "entry_org", "o_totalamt", amount(500), "o_useamt", amount(100));
        DynamicObject typeRow = addRow(limit, "entry_type", "t_singleamt", amount(200), "t_preamt", amount(50));
        DynamicObject multRow = addRow(limit, "entry_mult", "m_totalamt", amount(100), "m_useamt", amount(30));
        DynamicObject framework = create("cfm_creditlimit", "isframework", true, "totalamt", amount(1000));

        // Head: 1000 - 300 - 800 goes below zero and is held at 0. Org row 500 - 100 = 400. The
        // type row has only a single amount: 200 - 50 = 150. Mixed row 100 - 30 = 70.
        CreditLimitBusinessHelper.updateAmount(limit);
        CreditLimitBusinessHelper.updateAmount(framework);

        assertAmount(0, limit.get("avaramt"));
        assertAmount(400, orgRow.get("o_avaramt"));
        assertAmount(150, typeRow.get("t_avaramt"));
        assertAmount(70, multRow.get("m_avaramt"));
        // A document flagged isframework is skipped, so its avaramt stays null.
        assertEquals(null, framework.get("avaramt"));
    }

    @Test
    void writesNewAmountsWhileTheStoredOnesAreUnchanged() {
        DynamicObject limit = saved("cfm_creditlimit", "avaramt", amount(1000));
        DynamicObject use = saved("cfm_credituse", "realamt", amount(300), "returnamt", BigDecimal.ZERO);

        // Head tuples are {new avaramt, pk, expected stored avaramt}. Use tuples are {new
        // returnamt, pk, expected stored returnamt, realamt}; here both expectations match, so
        // both writes land.
        CreditLimitAmtHelper.batchUpdateHeadAmt(Collections.singletonList(new Object[]{amount(700), limit.getPkValue(), amount(1000)}),
                Collections.singletonList(new Object[]{amount(50), use.getPkValue(), BigDecimal.ZERO, amount(300)}));

        assertAmount(700, TmcDataServiceHelper.loadSingle(limit.getPkValue(), "cfm_creditlimit").get("avaramt"));
        assertAmount(50, TmcDataServiceHelper.loadSingle(use.getPkValue(), "cfm_credituse").get("returnamt"));
    }

    @Test
    void failsWhenAStoredAmountChangedMeanwhile() {
        DynamicObject limit = saved("cfm_creditlimit", "avaramt", amount(700));
        DynamicObject use = saved("cfm_credituse", "realamt", amount(300), "returnamt", amount(50));

        // The stored 700 differs from the expected 1000, so the head write is refused and the
        // stored value stays 700.
        KDBizException headChanged = assertThrows(KDBizException.class, () -> CreditLimitAmtHelper.batchUpdateHeadAmt(
                Collections.singletonList(new Object[]{amount(600), limit.getPkValue(), amount(1000)}), null));
        assertEquals("关联的授信额度单可用额度已修改，请稍后重试。", headChanged.getMessage());
        assertAmount(700, TmcDataServiceHelper.loadSingle(limit.getPkValue(), "cfm_creditlimit").get("avaramt"));

        // This head expectation of 700 matches, but the use bill's stored returnamt of 50 differs
        // from the expected 0, so the call fails with the use message.
        KDBizException useChanged = assertThrows(KDBizException.class, () -> CreditLimitAmtHelper.batchUpdateHeadAmt(
                Collections.singletonList(new Object[]{amount(650), limit.getPkValue(), amount(700)}),
                Collections.singletonList(new Object[]{amount(80), use.getPkValue(), BigDecimal.ZERO, amount(300)})));
        assertEquals("关联的授信额度单占用单正在更新中，请稍后重试。", useChanged.getMessage());
    }
}
