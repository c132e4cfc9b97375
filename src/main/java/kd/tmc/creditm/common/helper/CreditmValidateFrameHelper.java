/*
 * Checks a credit limit, or a credit limit application, against its credit limit framework and
 * collects localized error messages instead of throwing, so an empty list means the two are
 * consistent. The checks cover the dates, the credit property, the currency, the credit type, the
 * framework's org scope, the limit's own org hierarchy and finally how much of the framework's
 * amount an increase would take.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.resources.CreditmComResourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 信用额度与框架一致性校验工具类
 */
public class CreditmValidateFrameHelper {

    /**
     * 校验信用额度和框架一致性
     *
     * @param limit     信用额度
     * @param frameWork 信用额度框架
     * @return 校验错误信息
     */
    public static List<String> checkLimitFrame(DynamicObject limit, DynamicObject frameWork) {
        List<String> checkMsg = new ArrayList<>(); //校验错误信息
        // The actual framework is resolved first, and every later framework read uses the resolved
        // object.
        frameWork = CreditFrameworkHelper.getRealCreditLimitFrame(frameWork);
        BigDecimal srcCreditLimitAmount = CreditFrameworkHelper.getSrcCreditLimitAmount(limit); //原编辑额度
        BigDecimal totalAmt = limit.getBigDecimal("totalamt"); //额度总额
        DynamicObject org = limit.getDynamicObject("org"); //额度所属组织
        DynamicObject creditType = limit.getDynamicObject("credittype"); //额度类型
        DynamicObject currency = limit.getDynamicObject("currency");
        Date startDate = limit.getDate("startdate");
        Date endDate = limit.getDate("enddate");

        // 对比日期
        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)
                && DateUtils.getDataFormat(startDate, true).compareTo(DateUtils.getDataFormat(frameWork.getDate("startdate"), true)) < 0) {//只对比年月日
            // Only the start date is compared, truncated to the day; the end date just has to be
            // present for the check to run.
            checkMsg.add(CreditmComResourceEnum.CreditmValidateFrameHelper_2.loadKDString(DateUtils.formatString(frameWork.getDate("startdate"), "yyyy-MM-dd")));
        }

        // 对比额度性质
        String creditProp = frameWork.getString("creditprop");
        // A fixed-property framework requires the limit to be fixed as well; the message shows the
        // framework's end date.
        if (CreditPropEnum.FIX.getValue().equals(creditProp) && !CreditPropEnum.FIX.getValue().equals(limit.getString("creditprop"))) {
            checkMsg.add(CreditmComResourceEnum.CreditmValidateFrameHelper_4.loadKDString(DateUtils.formatString(frameWork.getDate("enddate"), "yyyy-MM-dd")));
        }

        //对比币种
        if (frameWork.getDynamicObject("currency").getLong("id") != limit.getDynamicObject("currency").getLong("id")) {
            checkMsg.add(CreditmComResourceEnum.CreditmValidateFrameHelper_7.loadKDString());
        }

        // 对比信用类型
        String checkCreditType = checkCreditType(limit, frameWork);
        if (EmptyUtil.isNoEmpty(checkCreditType)) {
            checkMsg.add(checkCreditType);
        }

        // 对比是否在框架的使用组织范围内
        Set<Long> orgIds = CreditFrameworkHelper.getEntryOrgIds(frameWork);
        // The org scope check runs for creditm_apply records whose apply type is an add, and for
        // cfm_creditlimit records; other entity or apply types skip it.
        if (("creditm_apply".equals(limit.getDynamicObjectType().getName()) && CreditmApplyTypeEnum.isAdd(limit.getString("applytype"))
                || "cfm_creditlimit".equals(limit.getDynamicObjectType().getName()))
                && !orgIds.contains(org.getLong("id"))) {
            checkMsg.add(CreditmComResourceEnum.CreditmValidateFrameHelper_1.loadKDString(org.getString("name")));
        }

        //对比额度在额度框架中的占比
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // For a non-root org, every org in the limit's own org entries other than the limit's org
        // must be under it according to isParentOrg with argument "08"; the loop stops at the
        // first org that fails.
        if (org.getLong("id") != rootOrgId) {//不是顶级组织
            // 校验是否在信用额度的使用组织范围内
            orgIds = CreditFrameworkHelper.getEntryOrgIds(limit);
            boolean isParentOrg = true;
            for (Long orgId : orgIds) {
                if (orgId == org.getLong("id")) {
                    continue;
                }
                isParentOrg = OrgUnitServiceHelper.isParentOrg("08", org.getLong("id"), orgId);
                if (!isParentOrg) {
                    break;
                }
            }
            if (!isParentOrg) {
                checkMsg.add(CreditmComResourceEnum.CreditmValidateFrameHelper_8.loadKDString(org.getString("name")));
            }
        }
        // Only an increase is checked: when the original amount exceeds the new total, the
        // framework amount check is skipped. Example: original 100, new 150 and 30 left for this
        // org and type in the framework gives an increase of 50, which is more than 30, so the
        // message reports 130 as the maximum at the currency's precision.
        if (srcCreditLimitAmount.compareTo(totalAmt) > 0) {
            return checkMsg;
        } else {
            // 额度增加
            totalAmt = totalAmt.subtract(srcCreditLimitAmount);
            BigDecimal orgTypeAmount = CreditFrameworkHelper.getOrgTypeAmount(frameWork, org.getLong("id"), creditType.getLong("id"));
            if (totalAmt.compareTo(orgTypeAmount) > 0) {
                int amtPrecision = CreditLimitHelper.getAmtPrecision(currency);
                checkMsg.add(CreditmComResourceEnum.CreditmValidateFrameHelper_0.loadKDString(org.getString("name")
                        , creditType.getString("name")
                        , orgTypeAmount.add(srcCreditLimitAmount).setScale(amtPrecision)));
            }
        }
        return checkMsg;
    }

    /**
     * 校验信用类型是否与框架一致，不一致时返回错误信息
     */
    private static String checkCreditType(DynamicObject dataEntity, DynamicObject frameWork) {
        DynamicObject creditType = dataEntity.getDynamicObject("credittype");
        Set<Long> entryTypeIds = CreditFrameworkHelper.getEntryTypeIds(frameWork);

        // A comprehensive type needs the framework's credit type to be comprehensive as well, read
        // through the cache, and needs the framework to have no type entries.
        if (creditType.getBoolean("iscomprehensive")) {
            // 如果是选择的综合信用类型，则框架必须是综合信用类型
            DynamicObject frameCreditType = frameWork.getDynamicObject("credittype");
            frameCreditType = TmcDataServiceHelper.loadSingleFromCache(frameCreditType.getPkValue(), "cfm_credittype"
                    , "iscomprehensive");
            if (!frameCreditType.getBoolean("iscomprehensive") || EmptyUtil.isNoEmpty(entryTypeIds)) {
                return CreditmComResourceEnum.CreditmValidateFrameHelper_6.loadKDString(creditType.getString("name"));
            }
        }
        // Otherwise, when type entries exist, the limit's type must be one of them; null means the
        // type is consistent.
        if (entryTypeIds != null && !entryTypeIds.contains(creditType.getLong("id"))) {
            return CreditmComResourceEnum.CreditmValidateFrameHelper_5.loadKDString(creditType.getString("name"));
        }
        return null;
    }
}
