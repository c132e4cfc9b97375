/*
 * Recomputes the used, pre-occupied and available amounts on a credit limit record, on its header
 * and on its org, credit type and combined org-type entries, from amounts passed in as maps keyed
 * by org id, type id or "orgId#typeId". Each deal method first writes the used and pre-occupied
 * pair into an entry, then derives the available amount with CreditLimitAmtHelper.getAvarAmt from
 * that entry's total or single amount. getReturnAmt converts repayment entries by a rate and sums
 * them. getOrgType lists the distinct org and credit type pairs of audited credit-use records for
 * one limit. The methods change the DynamicObject they are given; none of them saves it.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @描述: 信用额度-更新金额逻辑
 */
public class CreditLimitUpdateAmtHelper {

    /**
     * Converts each repayment entry from its business amount by rate, rounds HALF_UP to
     * amtPrecision and stores the result in e_amount, then returns the sum of the converted
     * amounts; for example, a business amount of 100 at rate 6.5 with precision 2 gives 650.00.
     */
    public static BigDecimal getReturnAmt(DynamicObject creditLimit, BigDecimal rate, int amtPrecision) {
        DynamicObjectCollection entrys = creditLimit.getDynamicObjectCollection("returnentry");
        if (EmptyUtil.isEmpty(entrys)) {
            return BigDecimal.ZERO;
        }
        for (DynamicObject entry : entrys) {
            BigDecimal bizAmt = entry.getBigDecimal("e_bizamount");
            BigDecimal amount = entry.getBigDecimal("e_amount");
            // A zero business amount falls back to the current e_amount and writes it back into
            // e_bizamount, so a later call converts from the same base instead of converting an
            // already converted amount again.
            if (bizAmt.compareTo(BigDecimal.ZERO) == 0) {
                bizAmt = amount;
                entry.set("e_bizamount", amount);
            }
            entry.set("e_amount", bizAmt.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP));
        }
        return entrys.stream().map(o -> o.getBigDecimal("e_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
    }


    /**
     * Selects audited cfm_credituse rows of the given limit and groups them by org and credittype,
     * so each org and type pair appears once in the returned list.
     */
    public static List<Pair<Long, Long>> getOrgType(Long creditLimitId) {
        List<Pair<Long, Long>> orgTypes = new ArrayList<>(16);
        DataSet creditUseDataSet = QueryServiceHelper.queryDataSet("creditUse", "cfm_credituse"
                , "id,org,amount,preamount,creditlimit,credittype"
                , new QFilter[]{new QFilter("creditlimit", "=", creditLimitId)
                        , new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())}, "credittype")
                .groupBy(new String[]{"org", "credittype"})
                .finish();
        while (creditUseDataSet.hasNext()) {
            Row creditUse = creditUseDataSet.next();
            orgTypes.add(Pair.of(creditUse.getLong("org"), creditUse.getLong("credittype")));
        }
        return orgTypes;
    }

    /**
     * orgMap maps an org id to its (used, pre-occupied) amounts. Down-share and non-group limits
     * roll usage up by org hierarchy. Group limits treat entries that have a pid as detail rows
     * under the parent entry whose id equals that pid.
     */
    public static void dealOrgEntryAmt(DynamicObject creditLimit,
                                       Map<Long, Pair<BigDecimal, BigDecimal>> orgMap) {
        String orgShareType = creditLimit.getString("orgsharetype");
        boolean isGroup = creditLimit.getBoolean("isgrouplimit");
        DynamicObjectCollection orgEntrys = creditLimit.getDynamicObjectCollection("entry_org");
        if (EmptyUtil.isEmpty(orgEntrys)) {
            return;
        }
        // 下级共享不需要处理，新的处理方式直接按照选择的组织处理
        if (OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType) || !isGroup) {
            // Each entry sums every orgMap org for which isParentOrg holds against it, and its
            // available amount is measured against o_totalamt; for example, orgs A (100, 20) and B
            // (50, 0) both under the entry give used 150 and pre-occupied 20.
            for (DynamicObject orgEntry : orgEntrys) {
                BigDecimal useAmt = BigDecimal.ZERO;
                BigDecimal preUseAmt = BigDecimal.ZERO;
                for (Map.Entry<Long, Pair<BigDecimal, BigDecimal>> entry : orgMap.entrySet()) {
                    Long orgMapKey = entry.getKey();
                    if (CreditLimitHelper.isParentOrg(orgEntry, orgMapKey)) {
                        useAmt = useAmt.add(entry.getValue().getLeft());
                        preUseAmt = preUseAmt.add(entry.getValue().getRight());
                    }
                }
                orgEntry.set("o_useamt", useAmt);
                orgEntry.set("o_preamt", preUseAmt);
                BigDecimal avarAmt = CreditLimitAmtHelper.getAvarAmt(orgEntry.getBigDecimal("o_totalamt")
                        , useAmt, preUseAmt);
                orgEntry.set("o_avaramt", avarAmt);
            }
        } else {
            // pidMap collects the summed amounts of the detail rows for each parent entry id; it
            // must be filled before the parent rows are processed below.
            Map<Long, Pair<BigDecimal, BigDecimal>> pidMap = new HashMap<>(orgEntrys.size());
            Set<DynamicObject> detailEntrys = orgEntrys.stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getLong("pid")))
                    .collect(Collectors.toSet());
            for (DynamicObject orgEntry : detailEntrys) {
                DynamicObject org = CreditLimitHelper.getDynFormMultiple(orgEntry,"o_org");
                Long pid = orgEntry.getLong("pid");
                BigDecimal useAmt = BigDecimal.ZERO;
                BigDecimal preUseAmt = BigDecimal.ZERO;
                // A detail row takes only its own org's amounts, with no roll-up, and measures the
                // available amount against o_singleamt; an org that is missing from orgMap gives
                // zero.
                if (org != null && orgMap.containsKey(org.getLong("id"))) {
                    useAmt = orgMap.get(org.getLong("id")).getLeft();
                    preUseAmt = orgMap.get(org.getLong("id")).getRight();
                }
                orgEntry.set("o_useamt", useAmt);
                orgEntry.set("o_preamt", preUseAmt);
                orgEntry.set("o_avaramt", CreditLimitAmtHelper.getAvarAmt(orgEntry.getBigDecimal("o_singleamt")
                        , useAmt, preUseAmt));
                // Adds the detail row's amounts to its parent's running total; for example, two
                // details under pid 9 with used 30 and 40 leave 70 for entry 9.
                Pair<BigDecimal, BigDecimal> amtPair = pidMap.getOrDefault(pid, Pair.of(BigDecimal.ZERO, BigDecimal.ZERO));
                pidMap.put(pid, Pair.of(amtPair.getLeft().add(useAmt), amtPair.getRight().add(preUseAmt)));
            }
            Set<DynamicObject> orgs = orgEntrys.stream()
                    .filter(o -> EmptyUtil.isEmpty(o.getLong("pid")))
                    .collect(Collectors.toSet());
            for (DynamicObject orgEntry : orgs) {
                long orgEntryId = orgEntry.getLong("id");
                Set<Object> orgColls = orgEntry.getDynamicObjectCollection("o_org").stream()
                        .map(o -> o.getDynamicObject("fbasedataid").getPkValue())
                        .collect(Collectors.toSet());
                // A parent row that has detail rows takes their sums, and its available amount is
                // measured against o_totalamt.
                if (EmptyUtil.isNoEmpty(orgEntryId) && pidMap.containsKey(orgEntryId)) {
                    orgEntry.set("o_useamt", pidMap.get(orgEntryId).getLeft());
                    orgEntry.set("o_preamt", pidMap.get(orgEntryId).getRight());
                    orgEntry.set("o_avaramt", CreditLimitAmtHelper.getAvarAmt(orgEntry.getBigDecimal("o_totalamt")
                            , orgEntry.getBigDecimal("o_useamt"), orgEntry.getBigDecimal("o_preamt")));
                } else if (orgColls.size() == 1 && !pidMap.containsKey(orgEntryId)){
                    Object orgId = orgColls.iterator().next();
                    orgEntry.set("o_useamt", orgMap.containsKey(orgId) ? orgMap.get(orgId).getLeft() : BigDecimal.ZERO);
                    orgEntry.set("o_preamt", orgMap.containsKey(orgId) ? orgMap.get(orgId).getRight() : BigDecimal.ZERO);
                    orgEntry.set("o_avaramt", CreditLimitAmtHelper.getAvarAmt(orgEntry.getBigDecimal("o_totalamt")
                            , orgEntry.getBigDecimal("o_useamt"), orgEntry.getBigDecimal("o_preamt")));
                }
            }
        }
    }

    /**
     * Same scheme as the org entries, keyed by credit type id. Under a non-comprehensive header
     * type, only the first type entry is updated.
     */
    public static void dealTypeEntryAmt(DynamicObject creditLimit,
                                        Map<Long, Pair<BigDecimal, BigDecimal>> typeMap) {
        DynamicObject creditType = creditLimit.getDynamicObject("credittype");
        DynamicObjectCollection entryTypes = creditLimit.getDynamicObjectCollection("entry_type");
        if (EmptyUtil.isEmpty(entryTypes)) {
            return;
        }
        if (!creditType.getBoolean("iscomprehensive") && entryTypes.size() > 0) {
            DynamicObject typeEntry = entryTypes.get(0);
            DynamicObject entryCreditType = CreditLimitHelper.getDynFormMultiple(typeEntry, "t_credittype");
            // An entry type that is missing from typeMap, or that cannot be resolved, resets the
            // used and pre-occupied amounts to zero before the available amount is computed.
            if (entryCreditType != null && typeMap.containsKey(entryCreditType.getLong("id"))) {
                typeEntry.set("t_useamt", typeMap.get(entryCreditType.getLong("id")).getLeft());
                typeEntry.set("t_preamt", typeMap.get(entryCreditType.getLong("id")).getRight());
            } else {
                typeEntry.set("t_useamt", BigDecimal.ZERO);
                typeEntry.set("t_preamt", BigDecimal.ZERO);
            }
            typeEntry.set("t_avaramt", CreditLimitAmtHelper.getAvarAmt(typeEntry.getBigDecimal("t_totalamt"),
                    typeEntry.getBigDecimal("t_useamt"), typeEntry.getBigDecimal("t_preamt")));
        } else {
            // For comprehensive types, rows that have a pid are detail rows measured against
            // t_singleamt, and their amounts are summed per parent id in pidMap.
            Map<Long, Pair<BigDecimal, BigDecimal>> pidMap = new HashMap<>(entryTypes.size());
            for (DynamicObject typeEntry : entryTypes) {
                if (EmptyUtil.isEmpty(typeEntry.getLong("pid"))) {
                    continue;
                }
                DynamicObject type = CreditLimitHelper.getDynFormMultiple(typeEntry,"t_credittype");
                Long pid = typeEntry.getLong("pid");
                BigDecimal uamt = BigDecimal.ZERO;
                BigDecimal pamt = BigDecimal.ZERO;
                if (type != null && typeMap.containsKey(type.getLong("id"))) {
                    uamt = typeMap.get(type.getLong("id")).getLeft();
                    pamt = typeMap.get(type.getLong("id")).getRight();
                }
                typeEntry.set("t_useamt", uamt);
                typeEntry.set("t_preamt", pamt);
                typeEntry.set("t_avaramt", CreditLimitAmtHelper.getAvarAmt(typeEntry.getBigDecimal("t_singleamt"),
                        uamt, pamt));
                Pair<BigDecimal, BigDecimal> amtPair = pidMap.getOrDefault(pid, Pair.of(BigDecimal.ZERO, BigDecimal.ZERO));
                pidMap.put(pid, Pair.of(amtPair.getLeft().add(uamt), amtPair.getRight().add(pamt)));
            }
            Set<DynamicObject> types = entryTypes.stream()
                    .filter(o -> EmptyUtil.isEmpty(o.getLong("pid")))
                    .collect(Collectors.toSet());
            for (DynamicObject typeEntry : types) {
                long typeEntryId = typeEntry.getLong("id");
                Set<Object> typeColls = typeEntry.getDynamicObjectCollection("t_credittype").stream()
                        .map(o -> o.getDynamicObject("fbasedataid").getPkValue())
                        .collect(Collectors.toSet());
                BigDecimal uamt = BigDecimal.ZERO;
                BigDecimal pamt = BigDecimal.ZERO;
                if (EmptyUtil.isNoEmpty(typeEntryId) && pidMap.containsKey(typeEntryId)) {
                    uamt = pidMap.get(typeEntryId).getLeft();
                    pamt = pidMap.get(typeEntryId).getRight();
                } else if (typeColls.size() == 1 && !pidMap.containsKey(typeEntryId)) {
                    Object typeId = typeColls.iterator().next();
                    uamt = typeMap.containsKey(typeId) ? typeMap.get(typeId).getLeft() : BigDecimal.ZERO;
                    pamt = typeMap.containsKey(typeId) ? typeMap.get(typeId).getRight() : BigDecimal.ZERO;
                }
                // Unlike the org branch, a top-level row with several types and no detail rows is
                // set to zero here, because uamt and pamt keep their zero defaults and are written
                // unconditionally.
                typeEntry.set("t_useamt", uamt);
                typeEntry.set("t_preamt", pamt);
                typeEntry.set("t_avaramt", CreditLimitAmtHelper.getAvarAmt(typeEntry.getBigDecimal("t_totalamt"),
                        uamt, pamt));
            }
        }
    }

    /**
     * orgTypeMap keys have the form "orgId#typeId". Each combined entry sums every pair whose type
     * is among its m_credittype ids and whose org passes isParentOrgColl against m_org under the
     * limit's share type.
     */
    public static void dealMultEntryAmt(DynamicObject creditLimit,
                                        Map<String, Pair<BigDecimal, BigDecimal>> orgTypeMap) {
        DynamicObjectCollection multEntrys = creditLimit.getDynamicObjectCollection("entry_mult");
        if (EmptyUtil.isEmpty(multEntrys)) {
            return;
        }
        for (DynamicObject multEntry : multEntrys) {
            DynamicObjectCollection types = multEntry.getDynamicObjectCollection("m_credittype");
            DynamicObjectCollection orgs = multEntry.getDynamicObjectCollection("m_org");
            Set<Long> typeCollIds = CreditLimitHelper.getCollIds(types);
            BigDecimal useAmt = BigDecimal.ZERO;
            BigDecimal preAmt = BigDecimal.ZERO;
            for (Map.Entry<String, Pair<BigDecimal, BigDecimal>> entry : orgTypeMap.entrySet()) {
                String orgTypes = entry.getKey();
                // Splits the key at the first '#'; for example, "101#7" gives org 101 and type 7.
                // A key without '#' makes substring throw, and a non-numeric part makes parseLong
                // throw.
                int idx = orgTypes.indexOf("#");
                String orgId = orgTypes.substring(0, idx);
                String typeId = orgTypes.substring(idx + 1);
                boolean isParentOrgColl = CreditLimitHelper.isParentOrgColl(orgs, Long.parseLong(orgId)
                        , creditLimit.getString("orgsharetype"));
                if (typeCollIds.contains(Long.parseLong(typeId)) && isParentOrgColl) {
                    useAmt = useAmt.add(entry.getValue().getLeft());
                    preAmt = preAmt.add(entry.getValue().getRight());
                }
            }
            multEntry.set("m_useamt", useAmt);
            multEntry.set("m_preamt", preAmt);
            multEntry.set("m_avaramt", CreditLimitAmtHelper.getAvarAmt(multEntry.getBigDecimal("m_totalamt"), multEntry.getBigDecimal("m_useamt"), multEntry.getBigDecimal("m_preamt")));
        }
    }

    /**
     * Writes the header totals and recomputes avaramt from totalamt, reading back the values that
     * were just set.
     */
    public static void dealHeadAmt(DynamicObject creditLimit, BigDecimal useAmt, BigDecimal preAmt) {
        creditLimit.set("useamt", useAmt);
        creditLimit.set("preuseamt", preAmt);
        BigDecimal avarAmt = CreditLimitAmtHelper.getAvarAmt(creditLimit.getBigDecimal("totalamt")
                , creditLimit.getBigDecimal("useamt"), creditLimit.getBigDecimal("preuseamt"));
        creditLimit.set("avaramt", avarAmt);
    }
}
