/*
 * Covers how CreditLimitHelper chooses the limits a business bill may occupy, how much a limit
 * really has available for one request, and the checks made on a limit and a request before
 * occupying. The queries go through filters the helper builds, and limitIds turns each filter into
 * the set of matching limit ids. Limits come from Data.limit, which creates a down-shared limit
 * with one org row and one type row. Earlier occupancy bills of the same bill are saved to show
 * that the bill's own occupancy counts toward what it may use.
 */
package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.Data.addRow;
import static kd.tmc.creditm.common.helper.Data.amount;
import static kd.tmc.creditm.common.helper.Data.assertAmount;
import static kd.tmc.creditm.common.helper.Data.billId;
import static kd.tmc.creditm.common.helper.Data.create;
import static kd.tmc.creditm.common.helper.Data.limit;
import static kd.tmc.creditm.common.helper.Data.org;
import static kd.tmc.creditm.common.helper.Data.pick;
import static kd.tmc.creditm.common.helper.Data.save;
import static kd.tmc.creditm.common.helper.Data.saved;
import static kd.tmc.creditm.common.helper.Data.set;
import static kd.tmc.creditm.common.helper.Data.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.CreditShareTypeEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/** J5 finding limits, J6 what a limit really has available, J7 checks before occupying. */
class CreditLimitOccupancyTest {

    /**
     * The ids are collected as a set, so the assertions do not depend on query order.
     */
    private static Set<Object> limitIds(QFilter filter) {
        return QueryServiceHelper.query("cfm_creditlimit", "id", new QFilter[]{filter}).stream()
                .map(o -> o.get("id")).collect(Collectors.toSet());
    }

    /**
     * Saves a financial institution whose institution type has the given type code and whose bank
     * category is the one passed in.
     */
    private static DynamicObject bank(DynamicObject category, String finOrgType) {
        return saved("bd_finorginfo", "finorgtype", saved("bd_finorgtype", "type", finOrgType), "bank_cate", category);
    }

    @Test
    void findsTheLimitsABusinessBillMayOccupy() {
        DynamicObject category = saved("bd_bankcgsetting");
        DynamicObject bank = bank(category, "0");
        DynamicObject branch = bank(category, "0");
        // The child org sits under the parent, so limits of the parent that share downward can
        // serve the child.
        DynamicObject parent = org(null);
        DynamicObject child = org(parent);
        DynamicObject type = type("loan");
        // This limit is held by the branch, which is in the same category as the requesting bank.
        // It is found for the child through downward sharing.
        DynamicObject shared = save(set(limit(parent, type, 1000), "bank", branch));
        // The next three are left out for different reasons: one is closed, one is of another
        // credit type, and one belongs to an unrelated org.
        save(set(limit(parent, type, 1000), "bank", branch, "isclose", "1"));
        save(set(limit(parent, type("bond"), 1000), "bank", branch));
        save(set(limit(org(null), type, 1000), "bank", branch));
        // This limit is held by the child itself and uses APPOINTSHARE sharing. It is also found.
        DynamicObject appointed = save(set(limit(child, type, 1000), "bank", bank,
                "orgsharetype", OrgShareTypeEnum.APPOINTSHARE.getValue()));
        // Holds nothing available, so at first it is not offered.
        DynamicObject exhausted = save(set(limit(parent, type, 1000), "bank", bank, "avaramt", BigDecimal.ZERO));
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setOrgId((Long) child.getPkValue());
        useBean.setFinOrgId((Long) bank.getPkValue());
        useBean.setCreditTypeId((Long) type.getPkValue());
        useBean.setPkId(billId());
        useBean.setEntityName("cfm_loanbill");

        assertEquals(Set.of(shared.getPkValue(), appointed.getPkValue()), limitIds(CreditLimitHelper.getCreditLimitFilter(useBean)));

        // Once this same bill holds a status-C occupancy on the exhausted limit, the limit is
        // offered again. A bill can therefore still see a limit it already uses.
        saved("cfm_credituse", "sourcebillid", useBean.getPkId(), "sourcetype", "cfm_loanbill", "billstatus", "C",
                "realamt", amount(10), "creditlimit", exhausted);
        assertEquals(Set.of(shared.getPkValue(), appointed.getPkValue(), exhausted.getPkValue()),
                limitIds(CreditLimitHelper.getCreditLimitFilter(useBean)));
    }

    @Test
    void filtersByBankCategoryOnlyForBanks() {
        DynamicObject category = saved("bd_bankcgsetting");
        // The bank and the branch both have type code 0. trust has code 1, and all three share one
        // category. other has neither a type nor a category.
        DynamicObject bank = bank(category, "0");
        DynamicObject branch = bank(category, "0");
        DynamicObject trust = bank(category, "1");
        DynamicObject other = saved("bd_finorginfo");
        DynamicObject branchLimit = saved("cfm_creditlimit", "bank", branch, "banktype", CreditFinTypeEnum.FINORG.getValue());
        DynamicObject trustLimit = saved("cfm_creditlimit", "bank", trust, "banktype", CreditFinTypeEnum.FINORG.getValue());
        DynamicObject otherLimit = saved("cfm_creditlimit", "bank", other, "banktype", "company");

        // Asking for the bank, which itself holds no limit, finds the limits of every institution
        // in its category, including trust with code 1. Asking for trust matches only trust's own
        // limit.
        assertEquals(Set.of(branchLimit.getPkValue(), trustLimit.getPkValue()),
                limitIds(CreditLimitHelper.getBankFilter(bank, CreditFinTypeEnum.FINORG.getValue())));
        assertEquals(Set.of(trustLimit.getPkValue()), limitIds(CreditLimitHelper.getBankFilter(trust, CreditFinTypeEnum.FINORG.getValue())));
        // The company grantor type and the never-saved institution are both matched on the exact
        // id.
        assertEquals(Set.of(otherLimit.getPkValue()), limitIds(CreditLimitHelper.getBankFilter(other, "company")));
        DynamicObject unstored = create("bd_finorginfo", "id", billId());
        DynamicObject unstoredLimit = saved("cfm_creditlimit", "bank", unstored, "banktype", CreditFinTypeEnum.FINORG.getValue());
        assertEquals(Set.of(unstoredLimit.getPkValue()), limitIds(CreditLimitHelper.getBankFilter(unstored, CreditFinTypeEnum.FINORG.getValue())));
    }

    @Test
    void computesWhatALimitReallyHasAvailableAndFillsTheOccupancyRow() {
        DynamicObject parent = org(null);
        DynamicObject child = org(parent);
        DynamicObject type = type("loan");
        DynamicObject limit = limit(parent, type, 1000);
        // The currency's precision of 2 governs how amounts are scaled further on.
        limit.set("currency", saved("bd_currency", "amtprecision", 2));
        limit.getDynamicObjectCollection("entry_org").get(0).set("o_avaramt", amount(800));
        // Available amounts differ per row: org row 800, type row 900, multi row 700. The multi
        // row covers the parent and the type together.
        limit.getDynamicObjectCollection("entry_type").get(0).set("t_avaramt", amount(900));
        pick(pick(addRow(limit, "entry_mult", "m_avaramt", amount(700)), "m_org", parent), "m_credittype", type);
        save(limit);
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setOrgId((Long) child.getPkValue());
        useBean.setCreditTypeId((Long) type.getPkValue());
        useBean.setPkId(billId());
        useBean.setEntityName("cfm_loanbill");
        useBean.setBizAmt(amount(500));
        // This bill already holds 100 on the limit for the child and the type. That amount is
        // added back to what the limit offers the same bill.
        saved("cfm_credituse", "sourcebillid", useBean.getPkId(), "sourcetype", "cfm_loanbill", "billstatus", "C",
                "org", child, "creditlimit", limit, "credittype", type, "realamt", amount(100));

        Map<String, BigDecimal> preAmounts = CreditLimitHelper.getPreAmountByCreditType(useBean);
        // The map key is the org id, limit id and credit type id joined as text, with no
        // separator.
        assertAmount(100, preAmounts.get("" + child.getPkValue() + limit.getPkValue() + type.getPkValue()));
        List<DynamicObject> choices = new ArrayList<>(List.of(create("cfm_creditlimit", "id", limit.getPkValue())));
        // The choice holds only the limit id, and its curravaamt comes back as 800.
        CreditLimitHelper.fillCanUseCreditLimitAmt(useBean, choices);
        assertAmount(800, choices.get(0).get("curravaamt"));

        // The row is controlled by the multi row: its 700 plus the 100 this bill holds gives 800.
        // The amount taken is the business amount, 500.
        Map<String, Object> row = CreditLimitHelper.autoFillCreditLimitType(limit, useBean, BigDecimal.ONE, new BigDecimal("123.456")).get(0);
        assertEquals(CreditShareTypeEnum.MULT.getName(), row.get("et_ctrltype"));
        assertAmount(800, row.get("et_avaamt"));
        assertAmount(500, row.get("amount"));
        // 123.456 at precision 2 becomes 123.45, so the third decimal is dropped rather than
        // rounded up.
        assertEquals(new BigDecimal("123.45"), row.get("et_useamt"));

        CreditLimitHelper.creditPartUse(useBean, amount(200), BigDecimal.ONE, limit.getDynamicObject("currency"));
        // The ratio is derived from the part and the business amount: 200 of 500 gives 40.
        assertAmount(40, useBean.getCreditRatio());

        DynamicObject untyped = limit(parent, type, 500);
        untyped.getDynamicObjectCollection("entry_type").clear();
        untyped.getDynamicObjectCollection("entry_org").get(0).set("o_avaramt", amount(400));
        save(untyped);
        // There are no type rows and no type on the request, so the org row decides. 400 available
        // plus this bill's earlier 30 on that limit gives 430.
        useBean.setCreditTypeId(null);
        saved("cfm_credituse", "sourcebillid", useBean.getPkId(), "sourcetype", "cfm_loanbill", "billstatus", "C",
                "org", child, "creditlimit", untyped, "realamt", amount(30));
        assertAmount(430, CreditLimitHelper.autoFillCreditLimitType(untyped, useBean, BigDecimal.ONE, amount(1)).get(0).get("et_avaamt"));
    }

    @Test
    void givesNothingAvailableWhereTheRowsDoNotCoverTheRequest() {
        DynamicObject parent = org(null);
        DynamicObject type = type("loan");
        DynamicObject limit = limit(parent, type, 1000);
        Long typeId = (Long) type.getPkValue();

        // No row covers an org that is not on the limit, or a type that is not on the limit, so
        // each gives 0.
        assertAmount(0, CreditLimitHelper.getCreditLimitAvarAmt(limit, typeId, (Long) org(null).getPkValue(), null));
        assertAmount(0, CreditLimitHelper.getCreditLimitAvarAmt(limit, (Long) type("bond").getPkValue(), (Long) parent.getPkValue(), null));
        limit.set("ismultcontrol", true);
        // With ismultcontrol set but no multi rows, nothing is available.
        assertAmount(0, CreditLimitHelper.getCreditLimitAvarAmt(limit, typeId, (Long) parent.getPkValue(), null));
        limit.set("ismultcontrol", false);
        addRow(limit, "entry_org", "o_avaramt", amount(300));
        pick(limit.getDynamicObjectCollection("entry_org").get(1), "o_org", parent);
        // With a second org row for the parent holding 300, the result is 300, not the first row's
        // 1000.
        assertAmount(300, CreditLimitHelper.getCreditLimitAvarAmt(limit, typeId, (Long) parent.getPkValue(), null));
    }

    @Test
    void checksALimitAndARequestBeforeOccupying() {
        DynamicObject category = saved("bd_bankcgsetting");
        DynamicObject bank = bank(category, "0");
        // The amounts balance: 1000 total minus 200 used minus 100 pre-occupied leaves 700.
        DynamicObject limit = saved("cfm_creditlimit", "number", "CL-7", "status", "C", "bank", bank(category, "0"),
                "totalamt", amount(1000), "useamt", amount(200), "preuseamt", amount(100), "avaramt", amount(700),
                "currency", saved("bd_currency", "amtprecision", 2));
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        // An empty bean gets back the names of its missing fields, comma-joined.
        assertEquals("org,currency,bizamt", CreditLimitHelper.checkBean(useBean));
        useBean.setFinOrgId((Long) bank.getPkValue());
        useBean.setCreditFinType(CreditFinTypeEnum.FINORG.getValue());

        // Neither check throws. The bank and the limit's institution differ but share a category,
        // and the limit has status C and is open.
        CreditLimitHelper.checkCreditLimitLegal(useBean, limit);
        CreditLimitHelper.checkCreditLimitStatus("CL-7", limit, false);
        assertEquals("", CreditLimitHelper.checkCreditLimitAmt(limit));
        // The bills net to 250 occupied minus 50 returned, which is 200, plus 100 pre-occupied.
        // This matches the limit, so the check gives an empty text.
        saved("cfm_credituse", "creditlimit", limit, "billstatus", "C", "amount", amount(250), "returnamt", amount(50));
        saved("cfm_credituse", "creditlimit", limit, "billstatus", "C", "preamount", amount(100));
        assertEquals("", CreditLimitHelper.checkCreditUseTotal(List.of((Long) limit.getPkValue())));

        saved("cfm_credituse", "creditlimit", limit, "billstatus", "C", "amount", amount(5));
        // One more bill of 5 makes the occupied total 205, which no longer matches the limit's
        // 200.
        assertEquals("授信额度占用单CL-7的占用明细汇总占用额度为205，预占额度100，和授信额度单不一致，请检查",
                CreditLimitHelper.checkCreditUseTotal(List.of((Long) limit.getPkValue())));
        limit.set("avaramt", new BigDecimal("1000.5"));
        // An available amount of 1000.5 breaks the balance. The message prints each amount at the
        // currency's two decimals.
        assertEquals("授信额度单CL-7处理结果异常：总授信额度1000.00，已用额度200.00，预占额度100.00，可用额度1000.50，请检查数据。",
                CreditLimitHelper.checkCreditLimitAmt(limit));
    }

    @Test
    void refusesLimitsThatAreNotAuditedOpenOrOfTheRequestedGrantor() {
        DynamicObject category = saved("bd_bankcgsetting");
        DynamicObject bank = bank(category, "0");
        DynamicObject trust = bank(category, "1");
        // The limit fails every check at once: it has status A, is closed, and its bank is in a
        // category of its own.
        DynamicObject limit = create("cfm_creditlimit", "number", "CL-8", "status", "A", "isclose", "1", "bank", bank(saved("bd_bankcgsetting"), "0"));
        CreditLimitUseBean useBean = new CreditLimitUseBean();
        useBean.setFinOrgId((Long) bank.getPkValue());
        useBean.setCreditFinType(CreditFinTypeEnum.FINORG.getValue());

        // Returns the status wording that the failed check uses.
        assertEquals("已审核、未关闭", CreditLimitHelper.checkStatus(limit));
        assertEquals("授信额度占用失败，只能占用已审核、未关闭的授信额度。",
                assertThrows(KDBizException.class, () -> CreditLimitHelper.checkCreditLimitLegal(useBean, limit)).getMessage());
        // With the third argument true, the number passed in is named as the renewed limit and the
        // limit's own number as the new one.
        assertEquals("授信额度单[CL-1]已进行续授信，新授信额度单[CL-8]非已审核状态。",
                assertThrows(KDBizException.class, () -> CreditLimitHelper.checkCreditLimitStatus("CL-1", limit, true)).getMessage());
        limit.set("status", "C");
        assertEquals("授信额度单[CL-8]已关闭。",
                assertThrows(KDBizException.class, () -> CreditLimitHelper.checkCreditLimitStatus("CL-8", limit, false)).getMessage());
        limit.set("isclose", "0");
        // Once the status and the close flag pass, a bank from another category fails the category
        // check.
        assertEquals("授信额度占用失败，授信机构对应的银行类别不匹配，请检查",
                assertThrows(KDBizException.class, () -> CreditLimitHelper.checkCreditLimitLegal(useBean, limit)).getMessage());
        useBean.setFinOrgId((Long) trust.getPkValue());
        // trust has type code 1, so it fails the plain institution match instead.
        assertEquals("授信额度占用失败，授信机构不匹配，请检查",
                assertThrows(KDBizException.class, () -> CreditLimitHelper.checkCreditLimitLegal(useBean, limit)).getMessage());
    }
}
