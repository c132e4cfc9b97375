/*
 * Reads credit frameworks and the amounts still unallocated on them. getRealCreditLimitFrame
 * reloads a framework and, when it is a merge source, follows the framework whose sourcebillids
 * lists it, recursing until it reaches one that is not a merge source. getOrgTypeAmount narrows
 * the head's notallocationamt with the org, type and mixed share rows in turn, so the result is
 * the smallest amount any applicable dimension leaves. The id-set helpers delegate to
 * CreditLimitHelper.getMultiPorpIds.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.common.resources.CreditmComResourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 授信框架工具类
 */
public class CreditFrameworkHelper {

    /**
     * <h2>获取真实的授信框架</h2>
     * 框架已续授信（被合并）时，取合并后的最新框架
     * @param frameWork 授信框架
     * @return 完整加载的最新框架
     */
    public static DynamicObject getRealCreditLimitFrame(DynamicObject frameWork) {
        // Reloading by pk means ismergesrc and the rows come from stored data, whatever fields the
        // argument carried.
        DynamicObject realFrame = TmcDataServiceHelper.loadSingle(frameWork.getPkValue(), "creditm_limit_framework");
        if (!realFrame.getBoolean("ismergesrc")) {
            return realFrame;
        }
        // The successor is found by its sourcebillids list, and only its id is loaded; the
        // recursive call reloads it in full.
        QFilter idFilter = new QFilter("sourcebillids.fbasedataid", "=", realFrame.getPkValue());
        DynamicObject targetFrame = TmcDataServiceHelper.loadSingle("creditm_limit_framework", "id", new QFilter[]{idFilter});
        // A merge source without a successor cannot be resolved; the tests expect a KDBizException
        // whose message names the framework number, for example F9.
        if (targetFrame == null) {
            throw new KDBizException(CreditmComResourceEnum.CreditFrameworkHelper_1.loadKDString(realFrame.getString("number")));
        }
        // Recursion resolves chains of any length: F0 merged into F1 returns F1, and F1 merged
        // further would continue to the newest framework.
        return getRealCreditLimitFrame(targetFrame);
    }

    /**
     * <h2>获取单据编辑前的总额度</h2>
     * @param limit 授信额度或授信申请
     * @return 已保存的总额度，未保存时为0
     */
    public static BigDecimal getSrcCreditLimitAmount(DynamicObject limit) {
        // The entity name is taken from the argument, so the same lookup serves limits and
        // applications alike.
        DynamicObject srcLimit = TmcDataServiceHelper.loadSingle(limit.getPkValue(), limit.getDynamicObjectType().getName());
        return srcLimit == null ? BigDecimal.ZERO : srcLimit.getBigDecimal("totalamt");
    }

    /**
     * <h2>获取组织共享分录的所有组织id</h2>
     */
    public static Set<Long> getEntryOrgIds(DynamicObject bill) {
        return CreditLimitHelper.getMultiPorpIds(bill.getDynamicObjectCollection("entry_org"), "o_org");
    }

    /**
     * <h2>获取类别共享分录的所有授信类别id</h2>
     * @return 无类别共享分录时为null
     */
    public static Set<Long> getEntryTypeIds(DynamicObject frameWork) {
        DynamicObjectCollection typeEntrys = frameWork.getDynamicObjectCollection("entry_type");
        // The result is null rather than an empty set when there are no type rows, so callers must
        // check for null.
        return typeEntrys.isEmpty() ? null : CreditLimitHelper.getMultiPorpIds(typeEntrys, "t_credittype");
    }

    /**
     * <h2>获取框架对某组织、某授信类别的未分配额度</h2>
     * 取表头、组织共享、类别共享、混合共享未分配额度中的最小值
     */
    public static BigDecimal getOrgTypeAmount(DynamicObject frameWork, long orgId, long typeId) {
        // With the test framework (head 500, org row 400, type row 450, mixed row 300 for the same
        // org and type), the result is min(500, 400, 450, 300) = 300; an org missing from the org
        // rows gives 0.
        BigDecimal amount = frameWork.getBigDecimal("notallocationamt");
        amount = getEntryAmount(frameWork.getDynamicObjectCollection("entry_org"), "o_notallocationamt", "o_org", orgId, amount);
        amount = getEntryAmount(frameWork.getDynamicObjectCollection("entry_type"), "t_notallocationamt", "t_credittype", typeId, amount);
        // A mixed row narrows the amount only when it lists both the org and the type; when
        // several rows match, the smallest wins.
        for (DynamicObject multEntry : frameWork.getDynamicObjectCollection("entry_mult")) {
            if (CreditLimitHelper.getCollIds(multEntry.getDynamicObjectCollection("m_org")).contains(orgId)
                    && CreditLimitHelper.getCollIds(multEntry.getDynamicObjectCollection("m_credittype")).contains(typeId)) {
                amount = amount.min(multEntry.getBigDecimal("m_notallocationamt"));
            }
        }
        return amount;
    }

    /**
     * 有分录时，额度不超过列出该对象的分录中的最小值，未列出时为0
     */
    private static BigDecimal getEntryAmount(DynamicObjectCollection entrys, String amtField, String baseField,
                                             long baseId, BigDecimal amount) {
        // A dimension with no rows imposes no limit, but once rows exist, an object that none of
        // them lists gets zero. The map is keyed by String ids, hence String.valueOf.
        if (entrys.isEmpty()) {
            return amount;
        }
        Map<String, BigDecimal> amtMap = CreditLimitHelper.getEntryAvaAmtMap(entrys, amtField, baseField);
        return amount.min(amtMap.getOrDefault(String.valueOf(baseId), BigDecimal.ZERO));
    }
}
