/*
 * Recomputes the unallocated amounts of one credit framework from the audited frameworks that draw
 * on it, covering the head and the org, type and mixed entry grids. rerunNotallocationAmount first
 * expands the framework id into its whole merge history with getMergeSrcbillIds. It then queries
 * the audited frameworks linked to any of those ids and sums their totals by org, by credit type
 * and by org-type pair. It writes the head remainder and passes each sum map to an entry updater.
 * The updaters run in a fixed order, and the first one that reports an overrun message stops the
 * run; the framework keeps whatever was already written to it.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.resources.CreditmComResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度框架 重开工具类
 */
public class CreditFrameworkRerunHelper {

    /**
     * Returns an empty string on success, or the first overrun message from an entry updater. The
     * frameWork object is modified in place.
     */
    public static String rerunNotallocationAmount(DynamicObject frameWork) {
        Set<Long> frameWorkIds = Stream.of(frameWork.getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection sourceBillIds = frameWork.getDynamicObjectCollection("sourcebillids");
        // 判断是否有框架合并而来的授信额度 需要单独提出处理
        Set<Long> frameSrcIds = new HashSet<>();
        if (frameWork.getBoolean("ismergenew")) {
            // Only a framework created by merging has its source frameworks traced, because their
            // earlier usages also count against it.
            frameSrcIds = sourceBillIds.parallelStream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        }
        // The result always contains the framework's own id, plus every framework reached through
        // nested merges.
        Set<Long> mergeSrcbillIds = getMergeSrcbillIds(frameWorkIds, frameSrcIds);
        // 查询被使用的授信额度申请单 中间过程有合并的框架 永远只使用合并后的框架数据而不是原始框架数据
        DynamicObjectCollection useFrames = QueryServiceHelper.query("creditm_limit_framework", "id,org,credittype,totalamt,ismergenew,sourcebillids.fbasedataid sid",
                new QFilter[]{new QFilter("framework", "in", mergeSrcbillIds), new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())});
        // Collects the source ids carried by merged frameworks among the users, so those sources
        // can be dropped next and only the merged result is counted.
        Set<Long> sids = useFrames.parallelStream().filter(o -> o.getBoolean("ismergenew")).map(o -> o.getLong("sid")).collect(Collectors.toSet());
        useFrames.removeAll(useFrames.parallelStream().filter(u -> sids.contains(u.getLong("id"))).collect(Collectors.toSet()));
        // A merged framework comes back once per source id; each framework is counted once.
        Set<Long> useFrameIds = new HashSet<>();
        useFrames.removeIf(u -> !useFrameIds.add(u.getLong("id")));
        // 主表
        BigDecimal headAmount = useFrames.stream().map(o -> o.getBigDecimal("totalamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Example: a total of 1000 with users totalling 300 and 200 leaves 500 unallocated on the
        // head.
        frameWork.set("notallocationamt", frameWork.getBigDecimal("totalamt").subtract(headAmount));

        // The key is "org#credittype" so the mixed-entry updater can split it back into two ids.
        // The merge function sums the totals of users that share a key.
        Map<String, BigDecimal> orgTypeAmountMap = useFrames.parallelStream().collect(Collectors.toMap(
                o -> o.getString("org") + "#" + o.getString("credittype"),
                t -> t.getBigDecimal("totalamt"),
                (v1, v2) -> v1.add(v2)));

        Map<Long, BigDecimal> orgAmountMap = useFrames.parallelStream().collect(Collectors.toMap(
                o -> o.getLong("org"),
                t -> t.getBigDecimal("totalamt"),
                (v1, v2) -> v1.add(v2)));

        Map<Long, BigDecimal> typeAmountMap = useFrames.parallelStream().collect(Collectors.toMap(
                o -> o.getLong("credittype"),
                t -> t.getBigDecimal("totalamt"),
                (v1, v2) -> v1.add(v2)));
        // 分录数据更新
        String orgRes = updateOrgEntryLocationAmt(frameWork, orgAmountMap);
        // Orgs are checked first, then types, then mixed entries. An overrun in an earlier grid
        // means the later grids keep their old remainders.
        if (EmptyUtil.isNoEmpty(orgRes)) {
            // 更新信息返回错误 提示错误信息
            return orgRes;
        }
        String typeRes = updateTypeEntryLocationAmt(frameWork, typeAmountMap);
        if (EmptyUtil.isNoEmpty(typeRes)) {
            // 更新信息返回错误 提示错误信息
            return typeRes;
        }
        String multRes = updateMultEntryLocationAmt(frameWork, orgTypeAmountMap);
        if (EmptyUtil.isNoEmpty(multRes)) {
            // 更新信息返回错误 提示错误信息
            return multRes;
        }
        return "";
    }

    /**
     * 更新组织分录的未分配信息
     */
    private static String updateOrgEntryLocationAmt(DynamicObject frameWork, Map<Long, BigDecimal> orgAmountMap) {
        DynamicObjectCollection orgEntrys = frameWork.getDynamicObjectCollection("entry_org");
        for (DynamicObject orgEntry : orgEntrys) {
            // Each row's remainder starts from its total plus its single amount, so repeated
            // reruns do not stack deductions.
            BigDecimal entryTotalAmt = orgEntry.getBigDecimal("o_totalamt").add(orgEntry.getBigDecimal("o_singleamt"));
            orgEntry.set("o_notallocationamt", entryTotalAmt);
        }
        for (Map.Entry<Long, BigDecimal> amountMap : orgAmountMap.entrySet()) {
            // i is the 1-based row number shown in the message, and it restarts for every org.
            int i = 1;
            for (DynamicObject orgEntry : orgEntrys) {
                Set<Long> orgIds = CreditLimitHelper.getCollIds(orgEntry.getDynamicObjectCollection("o_org"));
                // Every row whose org list contains the org is reduced, not only the first match.
                if (orgIds.contains(amountMap.getKey())) {
                    BigDecimal notLocationAmt = orgEntry.getBigDecimal("o_notallocationamt");
                    BigDecimal notLtAmt = notLocationAmt.subtract(amountMap.getValue());
                    if (BigDecimal.ZERO.compareTo(notLtAmt) > 0) {
                        BigDecimal entryTotalAmt = orgEntry.getBigDecimal("o_totalamt").add(orgEntry.getBigDecimal("o_singleamt"));
                        // The message receives the row number and the total minus the negative
                        // remainder, which is the cumulative amount charged to that row. Example:
                        // total 100 with 130 charged gives a remainder of -30, and 130 is
                        // reported.
                        return CreditmComResourceEnum.CreditFrameworkRerunHelper_0.loadKDString(i, entryTotalAmt.subtract(notLtAmt));
                    }
                    orgEntry.set("o_notallocationamt", notLtAmt);
                }
                i++;
            }
        }
        return "";
    }

    /**
     * 更新授信业务类型分录的未分配信息
     */
    private static String updateTypeEntryLocationAmt(DynamicObject frameWork, Map<Long, BigDecimal> typeAmountMap) {
        DynamicObjectCollection typeEntrys = frameWork.getDynamicObjectCollection("entry_type");
        for (DynamicObject typeEntry : typeEntrys) {
            // Type rows also start from total plus single amount, mirroring the org grid.
            BigDecimal entryTotalAmt = typeEntry.getBigDecimal("t_totalamt").add(typeEntry.getBigDecimal("t_singleamt"));
            typeEntry.set("t_notallocationamt", entryTotalAmt);
        }
        for (Map.Entry<Long, BigDecimal> amountMap : typeAmountMap.entrySet()) {
            int i = 1;
            for (DynamicObject typeEntry : typeEntrys) {
                Set<Long> typeIds = CreditLimitHelper.getCollIds(typeEntry.getDynamicObjectCollection("t_credittype"));
                if (typeIds.contains(amountMap.getKey())) {
                    BigDecimal notLocationAmt = typeEntry.getBigDecimal("t_notallocationamt");
                    BigDecimal notLtAmt = notLocationAmt.subtract(amountMap.getValue());
                    if (BigDecimal.ZERO.compareTo(notLtAmt) > 0) {
                        BigDecimal entryTotalAmt = typeEntry.getBigDecimal("t_totalamt").add(typeEntry.getBigDecimal("t_singleamt"));
                        return CreditmComResourceEnum.CreditFrameworkRerunHelper_1.loadKDString(i, entryTotalAmt.subtract(notLtAmt));
                    }
                    typeEntry.set("t_notallocationamt", notLtAmt);
                }
                i++;
            }
        }
        return "";
    }

    /**
     * 更新混合分录的未分配信息
     */
    private static String updateMultEntryLocationAmt(DynamicObject frameWork, Map<String, BigDecimal> orgTypeAmountMap) {
        DynamicObjectCollection multEntrys = frameWork.getDynamicObjectCollection("entry_mult");
        for (DynamicObject multEntry : multEntrys) {
            // Mixed rows start from m_totalamt alone, with no single amount added.
            BigDecimal entryTotalAmt = multEntry.getBigDecimal("m_totalamt");
            multEntry.set("m_notallocationamt", entryTotalAmt);
        }
        for (Map.Entry<String, BigDecimal> orgTypeMap : orgTypeAmountMap.entrySet()) {
            int i = 1;
            for (DynamicObject multEntry : multEntrys) {
                Set<Long> orgIds = CreditLimitHelper.getCollIds(multEntry.getDynamicObjectCollection("m_org"));
                Set<Long> typeIds = CreditLimitHelper.getCollIds(multEntry.getDynamicObjectCollection("m_credittype"));
                String[] split = orgTypeMap.getKey().split("#");
                // The row counter advances only when the key splits into exactly two parts.
                if (split != null && split.length == 2) {
                    // A row matches only when its org list and its type list both contain the
                    // pair.
                    if (orgIds.contains(Long.parseLong(split[0])) && typeIds.contains(Long.parseLong(split[1]))) {
                        BigDecimal notLocationAmt = multEntry.getBigDecimal("m_notallocationamt");
                        BigDecimal notLtAmt = notLocationAmt.subtract(orgTypeMap.getValue());
                        if (BigDecimal.ZERO.compareTo(notLtAmt) > 0) {
                            BigDecimal entryTotalAmt = multEntry.getBigDecimal("m_totalamt");
                            return CreditmComResourceEnum.CreditFrameworkRerunHelper_2.loadKDString(i, entryTotalAmt.subtract(notLtAmt));
                        }
                        multEntry.set("m_notallocationamt", notLtAmt);
                    }
                    i++;
                }
            }
        }
        return "";
    }

    /**
     * frameWorkIds is filled in place and returned. frameSrcIds holds the current level of source
     * ids still to be explored.
     */
    public static Set<Long> getMergeSrcbillIds(Set<Long> frameWorkIds, Set<Long> frameSrcIds) {
        if (EmptyUtil.isNoEmpty(frameSrcIds)) {
            // Loads the source frameworks together with their own source ids, to find which
            // sources were themselves merges.
            DynamicObjectCollection frameBills = QueryServiceHelper.query("creditm_limit_framework", "ismergenew,sourcebillids.fbasedataid sourcebillids", new QFilter[]{new QFilter("id", "in", frameSrcIds)});
            // 查不到数据 说明未被合并过
            if (EmptyUtil.isEmpty(frameBills)) {
                return frameWorkIds;
            }
            // 不为空说明被合并过 继续检测是否有层层合并的
            // 被合并的id
            frameWorkIds.addAll(frameSrcIds);
            // 下一次所有合并框架的id
            frameSrcIds = frameBills.parallelStream().filter(o -> o.getBoolean("ismergenew")).map(o -> o.getLong("sourcebillids")).collect(Collectors.toSet());
            // 没有合并的框架 说明本次已经处理完成 否则继续递归 直到将历史数据关联的所有框架id查询完毕
            if (EmptyUtil.isEmpty(frameSrcIds)) {
                return frameWorkIds;
            }
            // The return value is not needed because the recursion fills the same frameWorkIds
            // set.
            getMergeSrcbillIds(frameWorkIds, frameSrcIds);
        }
        return frameWorkIds;
    }
}
