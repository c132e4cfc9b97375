/*
 * Posts pre-occupied ("pre") and actually used ("use") amounts onto a credit limit document and
 * keeps its available amounts consistent. The head and the org, type and mixed entry grids each
 * have their own method. Every entry method adds the signed amount to the pre or use field of the
 * matching rows, floors that field at zero with getAmountLessZero, and recomputes the row's
 * available amount with getAvarAmt. batchUpdateHeadAmt writes new values to the database only
 * while the old values are still stored, and throws otherwise. getCreditUseDs queries the audited
 * occupancy bills for a set of limits.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度金额 数据处理 工具类
 */
public class CreditLimitAmtHelper {

    /**
     * 组织分录 处理各组织金额
     * @param creditLimit 授信单据,
     * @param orgId 组织id
     * @param isPre 预占/实占
     * @param amt 本币金额
     */
    public static void dealOrgEntryAmt(DynamicObject creditLimit, Long orgId, boolean isPre, BigDecimal amt) {
        // Amounts that EmptyUtil treats as empty change nothing.
        if (EmptyUtil.isEmpty(amt)) {
            return;
        }
        String orgShareType = creditLimit.getString("orgsharetype");
        boolean isGroup = creditLimit.getBoolean("isgrouplimit");
        DynamicObjectCollection orgEntrys = creditLimit.getDynamicObjectCollection("entry_org");
        if (EmptyUtil.isEmpty(orgId) || orgEntrys == null || orgEntrys.size() == 0 || EmptyUtil.isEmpty(amt)) {
            return;
        }
        // Group limits that are not down-shared post to one top-level row and one detail row.
        // Every other limit posts to all rows that isParentOrg accepts.
        if (!OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType) && isGroup) {
            String prop = isPre ? "o_preamt" : "o_useamt";
            // 集团授信单据处理
            // 取出总部单据
            Set<DynamicObject> orgs = orgEntrys.stream().filter(o -> EmptyUtil.isEmpty(o.getLong("pid"))).collect(Collectors.toSet());
            for (DynamicObject orgEntry : orgs) {
                Set<Long> collIds = CreditLimitHelper.getCollIds(orgEntry.getDynamicObjectCollection("o_org"));
                if (collIds.contains(orgId)) {
                    // 本币的金额应计入此组织
                    orgEntry.set(prop, getAmountLessZero(orgEntry.getBigDecimal(prop).add(amt)));
                    // 计算可用额度
                    orgEntry.set("o_avaramt", getAvarAmt(orgEntry.getBigDecimal("o_totalamt"), orgEntry.getBigDecimal("o_useamt"), orgEntry.getBigDecimal("o_preamt")));
                    break;
                }
            }
            // 取出下级单据
            Set<DynamicObject> detailEntrys = orgEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getLong("pid"))).collect(Collectors.toSet());
            for (DynamicObject orgEntry : detailEntrys) {
                DynamicObject org = CreditLimitHelper.getDynFormMultiple(orgEntry, "o_org");
                // A detail row carries one org and must equal orgId exactly. Its available amount
                // is measured against o_singleamt instead of o_totalamt.
                if (org == null || org.getLong("id") != orgId) {
                    continue;
                }
                // 本币的金额应计入此组织
                orgEntry.set(prop, getAmountLessZero(orgEntry.getBigDecimal(prop).add(amt)));
                // 计算可用额度
                orgEntry.set("o_avaramt", getAvarAmt(orgEntry.getBigDecimal("o_singleamt"), orgEntry.getBigDecimal("o_useamt"), orgEntry.getBigDecimal("o_preamt")));
                break;
            }
        } else {
            // 统一授信单据处理
            for (DynamicObject orgEntry : orgEntrys) {
                // There is no break here, so every accepted row receives the amount.
                if (CreditLimitHelper.isParentOrg(orgEntry, orgId)) {
                    String prop = isPre ? "o_preamt" : "o_useamt";
                    // 金额计入所有匹配的组织
                    orgEntry.set(prop, getAmountLessZero(orgEntry.getBigDecimal(prop).add(amt)));
                    // 计算可用额度
                    orgEntry.set("o_avaramt", getAvarAmt(orgEntry.getBigDecimal("o_totalamt"), orgEntry.getBigDecimal("o_useamt"), orgEntry.getBigDecimal("o_preamt")));
                }
            }
        }
    }

    /**
     * 授信业务类型分录 处理各授信业务类型金额
     *
     * @param creditLimit 授信单据
     */
    public static void dealTypeEntryAmt(DynamicObject creditLimit, Long typeId, boolean isPre, BigDecimal amt) {
        // 应用金额为0则不处理
        if (EmptyUtil.isEmpty(amt)) {
            return;
        }
        DynamicObject creditType = creditLimit.getDynamicObject("credittype");
        DynamicObjectCollection entryTypes = creditLimit.getDynamicObjectCollection("entry_type");
        if (EmptyUtil.isEmpty(typeId) || EmptyUtil.isEmpty(entryTypes) || EmptyUtil.isEmpty(amt)) {
            return;
        }
        // A non-comprehensive credit type uses only the first type row, and only when that row's
        // type equals typeId. Otherwise nothing changes.
        if (!creditType.getBoolean("iscomprehensive") && entryTypes.size() > 0) {
            // 非综合授信，只处理第一行分录
            DynamicObject typeEntry = entryTypes.get(0);
            DynamicObject entryCreditType = CreditLimitHelper.getDynFormMultiple(typeEntry, "t_credittype");
            if (entryCreditType == null || entryCreditType.getLong("id") != typeId) {
                return;
            }
            String prop = isPre ? "t_preamt" : "t_useamt";
            // 直接将金额汇总到该授信业务类型上
            typeEntry.set(prop, getAmountLessZero(typeEntry.getBigDecimal(prop).add(amt)));
            // 计算可用额度
            typeEntry.set("t_avaramt", getAvarAmt(typeEntry.getBigDecimal("t_totalamt"), typeEntry.getBigDecimal("t_useamt"), typeEntry.getBigDecimal("t_preamt")));
        } else {
            String prop = isPre ? "t_preamt" : "t_useamt";
            // 综合授信，追溯其是属于哪个综合下的
            // 取出顶级
            Set<DynamicObject> types = entryTypes.stream().filter(o -> EmptyUtil.isEmpty(o.getLong("pid"))).collect(Collectors.toSet());
            for (DynamicObject typeEntry : types) {
                Set<Long> collIds = CreditLimitHelper.getCollIds(typeEntry.getDynamicObjectCollection("t_credittype"));
                if (collIds.contains(typeId)) {
                    // 本币的金额应计入此授信业务类型
                    // 找到要处理的第一个业务类型
                    typeEntry.set(prop, getAmountLessZero(typeEntry.getBigDecimal(prop).add(amt)));
                    // 计算可用额度
                    typeEntry.set("t_avaramt", getAvarAmt(typeEntry.getBigDecimal("t_totalamt"), typeEntry.getBigDecimal("t_useamt"), typeEntry.getBigDecimal("t_preamt")));
                    break;
                }
            }
            // 下级
            Set<DynamicObject> detailTypes = entryTypes.stream().filter(o -> EmptyUtil.isNoEmpty(o.getLong("pid"))).collect(Collectors.toSet());
            for (DynamicObject typeEntry : detailTypes) {
                DynamicObject type = CreditLimitHelper.getDynFormMultiple(typeEntry, "t_credittype");
                if (type == null || type.getLong("id") != typeId) {
                    continue;
                }
                // 本币的金额应计入此授信业务类型
                // 找到要处理的第一个业务类型
                typeEntry.set(prop, getAmountLessZero(typeEntry.getBigDecimal(prop).add(amt)));
                // 计算可用额度
                typeEntry.set("t_avaramt", getAvarAmt(typeEntry.getBigDecimal("t_singleamt"), typeEntry.getBigDecimal("t_useamt"), typeEntry.getBigDecimal("t_preamt")));
                break;
            }
        }
    }

    /**
     * 混合授信 数据处理
     * @param creditLimit 授信额度单据
     * @param typeId 授信业务类型
     * @param orgId 组织id
     * @param isPre 是否预占
     * @param amt 本币金额
     */
    public static void dealMultEntryAmt(DynamicObject creditLimit, Long typeId, Long orgId, boolean isPre, BigDecimal amt) {
        if (EmptyUtil.isEmpty(amt)) {
            return;
        }
        DynamicObjectCollection multEntrys = creditLimit.getDynamicObjectCollection("entry_mult");
        // 应用金额为0则不处理
        if (EmptyUtil.isEmpty(multEntrys) || EmptyUtil.isEmpty(orgId) || EmptyUtil.isEmpty(typeId) || EmptyUtil.isEmpty(amt)) {
            return;
        }
        for (DynamicObject multEntry : multEntrys) {
            DynamicObjectCollection types = multEntry.getDynamicObjectCollection("m_credittype");
            DynamicObjectCollection orgs = multEntry.getDynamicObjectCollection("m_org");
            // 综合需要处理所有子类型数据
            Set<Long> typeCollIds = CreditLimitHelper.getCollIds(types);
            // A row must list typeId, and isParentOrgColl must accept orgId under the limit's
            // sharing type. Every such row is updated.
            boolean isParentOrgColl = CreditLimitHelper.isParentOrgColl(orgs, orgId, creditLimit.getString("orgsharetype"));
            if (!typeCollIds.contains(typeId) || !isParentOrgColl) {
                continue;
            }
            String prop = isPre ? "m_preamt" : "m_useamt";
            // 直接记录到此行上
            multEntry.set(prop, getAmountLessZero(multEntry.getBigDecimal(prop).add(amt)));
            // 计算可用额度=实际额度-实占-预占
            multEntry.set("m_avaramt", getAvarAmt(multEntry.getBigDecimal("m_totalamt"), multEntry.getBigDecimal("m_useamt"), multEntry.getBigDecimal("m_preamt")));
        }
    }

    /**
     * 主表数据处理
     *
     * @param creditLimit 单据实体
     * @param isPre       是否预占
     * @param amt         金额
     */
    public static void dealHeadAmt(DynamicObject creditLimit, boolean isPre, BigDecimal amt) {
        if (amt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        String prop = isPre ? "preuseamt" : "useamt";
        // 操作数据
        BigDecimal amount = creditLimit.getBigDecimal(prop).add(amt);
        // 实占/预占不能超过总额
        BigDecimal totalAmt = creditLimit.getBigDecimal("totalamt");
        // Occupancy is capped at the total. Example: total 100, pre 70 and amt 50 give 120, which
        // is capped to 100.
        amount = totalAmt.compareTo(amount) > 0 ? amount : totalAmt;
        // 实占/预占负数的处理
        creditLimit.set(prop, getAmountLessZero(amount));
        // 更新可用额度：重新计算可用额度 可用额度=实际额度-实占-预占
        BigDecimal avarAmt = getAvarAmt(creditLimit.getBigDecimal("totalamt"), creditLimit.getBigDecimal("useamt"), creditLimit.getBigDecimal("preuseamt"));
        // 可用额度不能超过总额
        creditLimit.set("avaramt", totalAmt.compareTo(avarAmt) > 0 ? avarAmt : totalAmt);
    }

    /**
     * 根据 实占、预占、实际额度 计算可用额度
     */
    public static BigDecimal getAvarAmt(BigDecimal totalAmt, BigDecimal useAmt, BigDecimal preAmt) {
        // Example: total 100, use 30 and pre 20 give 50.
        BigDecimal avarAmt = totalAmt.subtract(useAmt).subtract(preAmt);
        BigDecimal resAmount = getAmountLessZero(avarAmt);
        // 可用额度不能超过实际额度
        return resAmount.compareTo(totalAmt) > 0 ? totalAmt : resAmount;
    }

    /**
     * 金额小于0，就为0的处理
     *
     * @param amount
     * @return
     */
    public static BigDecimal getAmountLessZero(BigDecimal amount) {
        // Example: -5 becomes 0, while 0 and positive values pass through unchanged.
        return BigDecimal.ZERO.compareTo(amount) > 0 ? BigDecimal.ZERO : amount;
    }

    /**
     * 批量更新授信额度数据
     */
    public static void batchUpdateHeadAmt(List<Object[]> paramList, List<Object[]> paramListUse) {
        if(paramList.size()==0){
            return;
        }
        StringBuilder sqlStr = new StringBuilder("update t_cfm_creditlimit set ");
        // Each paramList row is ordered as new favaramt, fid, old favaramt. A row updates only if
        // the stored amount still equals the old value.
        sqlStr.append(" favaramt=?").append(" where fid=?").append(" and favaramt=?");
        int[] resultArr = DB.executeBatch(new DBRoute(DBRouteConst.TMC.getRouteKey()), sqlStr.toString(), paramList);
        int count = Arrays.stream(resultArr).sum();
        // Fewer affected rows than parameter rows means another change already altered some limit,
        // so the whole call fails.
        if (paramList.size() != count) {
            throw new KDBizException(ResManager.loadKDString("关联的授信额度单可用额度已修改，请稍后重试。", "CreditLimitHelper_22", "tmc-creditm-common"));
        }
        if (paramListUse != null && paramListUse.size() != 0) {
            // 更新 占用单 归还金额
            StringBuilder sqlUseStr = new StringBuilder("update t_cfm_credituse set ");
            // Each paramListUse row is ordered as new freturnamt, fid, old freturnamt, frealamt,
            // using the same compare-then-set check.
            sqlUseStr.append(" freturnamt=?").append(" where fid=?").append(" and freturnamt=? and frealamt=?");
            resultArr = DB.executeBatch(new DBRoute(DBRouteConst.TMC.getRouteKey()), sqlUseStr.toString(), paramListUse);
            // 不相等说明有修改，提示被修改，请稍后重试
            count = Arrays.stream(resultArr).sum();
            if (paramListUse.size() != count) {
                throw new KDBizException(ResManager.loadKDString("关联的授信额度单占用单正在更新中，请稍后重试。", "CreditLimitHelper_23", "tmc-creditm-common"));
            }
        }
    }

    /**
     * 查询授信占用数据
     *
     * @param creditLimitId 授信额度id
     * @param baseIds       授信业务类型或组织
     * @param selField      select字段
     */
    public static DataSet getCreditUseDs(Set<Long> creditLimitId, Set<Long> baseIds, String selField) {
        // Only audited occupancy bills with a positive real amount for the given limits are
        // included.
        QFilter filter = new QFilter("creditlimit", "in", creditLimitId)
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                .and(new QFilter("realamt", ">", BigDecimal.ZERO));
        // With no baseIds, selField does not filter, but it is still passed as the last query
        // argument.
        if (EmptyUtil.isNoEmpty(baseIds)) {
            filter = filter.and(new QFilter(selField, "in", baseIds));
        }
        // Positive amounts are reduced by what has been returned, while zero or negative ones are
        // kept as they are. Example: an amount of 100 with 30 returned yields 70.
        return QueryServiceHelper.queryDataSet("creditUse", "cfm_credituse", "id," +
                        "case when amount>0 then amount-returnamt else amount end as amount," +
                        "case when preamount>0 then preamount-returnamt else preamount end as preamount,creditlimit,credittype,org",
                new QFilter[]{filter}, selField);
    }

}
