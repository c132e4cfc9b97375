/*
 * Covers merging limits, the occupancy bills (cfm_credituse) recorded against limits, and
 * guarantee-contract uses. Each test saves its own records, calls CreditLimitHelper, and reads the
 * stored result back through a reload or a QueryServiceHelper query, so the assertions check the
 * store rather than the objects in memory. Two calls are repeated on purpose, to show that a
 * second call neither adds copies nor duplicates uses.
 */
package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.Data.addRow;
import static kd.tmc.creditm.common.helper.Data.amount;
import static kd.tmc.creditm.common.helper.Data.assertAmount;
import static kd.tmc.creditm.common.helper.Data.billId;
import static kd.tmc.creditm.common.helper.Data.create;
import static kd.tmc.creditm.common.helper.Data.date;
import static kd.tmc.creditm.common.helper.Data.org;
import static kd.tmc.creditm.common.helper.Data.pick;
import static kd.tmc.creditm.common.helper.Data.save;
import static kd.tmc.creditm.common.helper.Data.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

/** J8 renewing limits by merging, J9 occupancy bills, J10 guarantee uses. */
class CreditLimitMergeAndUseTest {

    /**
     * Reloads by primary key and entity name to give the stored state. The tidy test relies on
     * this returning null once a record has been deleted.
     */
    private static DynamicObject reload(DynamicObject obj) {
        return TmcDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDynamicObjectType().getName());
    }

    @Test
    void mergingClosesTheSourcesCopiesTheirOccupancyBillsAndIsFollowed() {
        // closeuser is later expected to be this id, so the close takes the current user from the
        // request context.
        RequestContext.get().setCurrUserId(42L);
        DynamicObject source = saved("cfm_creditlimit", "number", "S1");
        DynamicObject otherSource = saved("cfm_creditlimit", "number", "S2");
        saved("cfm_credituse", "creditlimit", source, "billstatus", "C", "amount", amount(100));
        // The merged limit lists both sources in its multi-select sourcebillids field. Only S1
        // holds an occupancy bill, a status-C bill of 100.
        DynamicObject merged = save(pick(create("cfm_creditlimit", "number", "M1"), "sourcebillids", source, otherSource));

        CreditLimitHelper.mergedCreditSubmit(merged);
        // The second submit must change nothing: afterwards the merged limit still holds exactly
        // one copied occupancy bill.
        CreditLimitHelper.mergedCreditSubmit(merged);

        assertTrue(merged.getBoolean("ismergesrcclose"));
        DynamicObject closed = reload(source);
        assertTrue(closed.getBoolean("isclose") && closed.getBoolean("ismergesrc"));
        assertEquals(42L, closed.getLong("closeuser"));
        // The copy of S1's 100 occupancy now points at the merged limit.
        DynamicObjectCollection copies = QueryServiceHelper.query("cfm_credituse", "amount,iscopy",
                new QFilter[]{new QFilter("creditlimit", "=", merged.getPkValue())});
        assertEquals(1, copies.size());
        assertAmount(100, copies.get(0).get("amount"));
        // The source counts as used because of its own bill. The merged limit does not, even
        // though the copied bill points at it.
        assertTrue(CreditLimitHelper.isCreditUsed(source));
        assertFalse(CreditLimitHelper.isCreditUsed(merged));
        // S2 had no occupancy bill, yet after reloading it still leads to the merged limit.
        assertEquals(merged.getPkValue(), CreditLimitHelper.getRealCreditLimit(reload(otherSource)).getPkValue());
        // The two sources are compared as a set, so the order returned by getMergeSrcCredit is not
        // fixed.
        assertEquals(Set.of(source.getPkValue(), otherSource.getPkValue()),
                Set.of(CreditLimitHelper.getMergeSrcCredit(merged)[0].getPkValue(), CreditLimitHelper.getMergeSrcCredit(merged)[1].getPkValue()));
    }

    @Test
    void mergeLookupsNameTheLimitTheyCannotFollow() {
        // The orphan is flagged as a merge source but no limit names it as a source. Following it
        // downstream therefore fails, and the message gives its number L1.
        DynamicObject orphan = saved("cfm_creditlimit", "number", "L1", "ismergesrc", "1");
        // The source named by the unsaved M2 has id 1L and was never stored. Submitting the merge
        // therefore fails, and the message names M2.
        DynamicObject unsourced = pick(create("cfm_creditlimit", "number", "M2"), "sourcebillids", create("cfm_creditlimit", "id", 1L));

        assertEquals("授信额度L1单无法找到下游单据",
                assertThrows(KDBizException.class, () -> CreditLimitHelper.getRealCreditLimit(orphan)).getMessage());
        assertEquals("授信额度M2单无法找到源单",
                assertThrows(KDBizException.class, () -> CreditLimitHelper.mergedCreditSubmit(unsourced)).getMessage());
    }

    @Test
    void looksUpTheOccupancyBillsOfABusinessBill() {
        Long billId = billId();
        DynamicObject open = saved("cfm_creditlimit");
        DynamicObject closed = saved("cfm_creditlimit", "isclose", "1");
        // There are three occupancy bills for the same business bill and entry. Two point at the
        // open limit, dated January and February 2026. The third points at the closed limit and is
        // dated 2025.
        saved("cfm_credituse", "sourcebillid", billId, "sourcebillentryid", billId, "sourcetype", "cfm_loanbill",
                "creditlimit", open, "createtime", date(2026, 1, 1));
        DynamicObject newer = saved("cfm_credituse", "sourcebillid", billId, "sourcebillentryid", billId, "sourcetype", "cfm_loanbill",
                "creditlimit", open, "createtime", date(2026, 2, 1));
        saved("cfm_credituse", "sourcebillid", billId, "sourcebillentryid", billId, "sourcetype", "cfm_loanbill",
                "creditlimit", closed, "createtime", date(2025, 1, 1));

        // Both lookups return the February bill, so the newer bill comes first.
        assertEquals(newer.getPkValue(), CreditLimitHelper.getPrevCreditUseRec("cfm_loanbill", billId, open.getPkValue()).get(0).getPkValue());
        assertEquals(newer.getPkValue(), CreditLimitHelper.getCreditUseBill(billId, "cfm_loanbill", null).getPkValue());
        // The bill on the closed limit is left out of this query. getFilter matches on the bill
        // alone, so its query finds all three.
        assertEquals(2, CreditLimitHelper.queryCreditUses(billId, "cfm_loanbill", billId, null).size());
        assertEquals(3, QueryServiceHelper.query("cfm_credituse", "id",
                new QFilter[]{CreditLimitHelper.getFilter("cfm_loanbill", billId)}).size());
    }

    @Test
    void tidiesOccupancyBillsAndDetectsReturns() {
        Long billId = billId();
        // Entry 5 has two occupancy bills, one with status C and one with status A. Entry 6 has
        // only the status-C bill alone.
        DynamicObject old = saved("cfm_credituse", "sourcebillid", billId, "sourcebillentryid", 5L, "billstatus", "C");
        saved("cfm_credituse", "sourcebillid", billId, "sourcebillentryid", 5L, "billstatus", "A");
        DynamicObject alone = saved("cfm_credituse", "sourcebillid", billId, "sourcebillentryid", 6L, "billstatus", "C");
        // old is deleted because another bill exists for the same entry. alone has no such sibling
        // and stays stored.
        CreditLimitHelper.delOldCreditUse(List.of(old, alone));
        assertNull(reload(old));
        assertEquals(alone.getPkValue(), reload(alone).getPkValue());

        DynamicObject limit = saved("cfm_creditlimit");
        DynamicObject returned = create("cfm_credituse", "creditlimit", limit);
        // The two return rows carry different business bills: 7001 belongs to billId, 7002 to a
        // new id.
        addRow(returned, "returnentry", "e_returnid", 7001L, "e_bizbillid", billId);
        addRow(returned, "returnentry", "e_returnid", 7002L, "e_bizbillid", billId());
        save(returned);
        ReturnCreditLimitInfo info = new ReturnCreditLimitInfo();
        info.setBizBillId(billId);
        info.setReturnBillId(7001L);
        // When the return bill and the business bill match one return row, the business bill id is
        // returned. With 7002 the return row's business bill differs, so 0 is returned.
        assertEquals(billId, CreditLimitHelper.checkBillHasReturn(Map.of(1L, info), (Long) limit.getPkValue(), Set.of(returned.getPkValue())));
        info.setReturnBillId(7002L);
        assertEquals(0L, CreditLimitHelper.checkBillHasReturn(Map.of(1L, info), (Long) limit.getPkValue(), Set.of(returned.getPkValue())));

        DynamicObject older = create("cfm_credituse", "creditlimit", limit, "sourcebillentryid", 1L, "modifytime", date(2026, 1, 1));
        DynamicObject latest = create("cfm_credituse", "creditlimit", limit, "sourcebillentryid", 1L, "modifytime", date(2026, 3, 1));
        DynamicObject otherEntry = create("cfm_credituse", "creditlimit", limit, "sourcebillentryid", 2L, "modifytime", date(2026, 1, 1));
        // Entry 1 has two bills, and only the one with the later modifytime (March) is kept. Entry
        // 2's single bill is kept too, and the input order is preserved.
        List<Pair<DynamicObject, List<DynamicObject>>> kept = CreditLimitHelper.checkRepeatCreditUses(
                List.of(Pair.of(limit, List.of(older, latest, otherEntry))));
        assertEquals(1, kept.size());
        assertEquals(limit.getPkValue(), kept.get(0).getLeft().getPkValue());
        assertEquals(List.of(latest, otherEntry), kept.get(0).getRight());
    }

    @Test
    void recordsTheGuaranteeContractsBackingALimit() {
        DynamicObject contract = saved("gm_contract");
        DynamicObject limit = create("cfm_creditlimit", "number", "CL-G", "org", org(null), "totalamt", amount(1000));
        addRow(limit, "entry_gcontract", "gcontract", contract, "gamount", amount(500), "gratio", amount(50));
        save(limit);
        QFilter[] ofLimit = {new QFilter("srcbillid", "=", limit.getPkValue())};

        CreditLimitHelper.saveGuaranteeUse(new DynamicObject[]{limit});
        // The second save replaces rather than adds, leaving one use per contract row. The use
        // records the contract id and the limit's number.
        CreditLimitHelper.saveGuaranteeUse(new DynamicObject[]{limit});
        DynamicObjectCollection uses = QueryServiceHelper.query("fbp_guaranteeuse", "gcontractid,gamount,srcbillno", ofLimit);
        assertEquals(1, uses.size());
        assertEquals(contract.getPkValue(), uses.get(0).get("gcontractid"));
        assertEquals("CL-G", uses.get(0).get("srcbillno"));

        // With no contract rows left, saving removes the limit's existing uses.
        limit.getDynamicObjectCollection("entry_gcontract").clear();
        CreditLimitHelper.saveGuaranteeUse(new DynamicObject[]{limit});
        assertEquals(0, QueryServiceHelper.query("fbp_guaranteeuse", "id", ofLimit).size());
    }

    @Test
    void checksGuaranteeWays() {
        // The single-string form reads a comma-separated list and is true here because one of the
        // listed ways is the pledge value. A text of only credit, or an empty text, gives false.
        assertTrue(CreditLimitHelper.checkGuaType("credit," + GuaranteeWayEnum.PLEDGE.getValue()));
        assertFalse(CreditLimitHelper.checkGuaType("credit"));
        assertFalse(CreditLimitHelper.checkGuaType(""));
        // The list form is true when the two lists share a value, here b. A list with no shared
        // value, or an empty list, gives false.
        assertTrue(CreditLimitHelper.checkGuaType(List.of("", "b"), List.of("b")));
        assertFalse(CreditLimitHelper.checkGuaType(List.of("a"), List.of("b")));
        assertFalse(CreditLimitHelper.checkGuaType(List.of(), List.of("b")));
    }
}
