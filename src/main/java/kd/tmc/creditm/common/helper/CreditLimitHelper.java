package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.common.enums.CreditShareTypeEnum;
import kd.tmc.creditm.common.enums.GuaranteeWayEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>授信额度工具类</p>
 */
public class CreditLimitHelper {

    /**
     * Field list used by getCreditLimitFilter to load candidate limits; it covers the header share
     * type and available amount plus the org, type and combined entry columns that checkCreditType
     * and checkCreditLimitOrg read. Each call returns a new mutable set.
     */
    public static final Set<String> getSelectProps() {
        Set<String> props = new HashSet<>();
        props.add("org");
        props.add("orgsharetype");
        props.add("credittype");
        props.add("avaramt");
        props.add("entry_org.o_org");//占用主体
        props.add("entry_org.o_totalamt");//总额度
        props.add("entry_type.t_credittype");
        props.add("entry_type.t_totalamt");//总额度
        props.add("entry_mult.m_credittype");
        props.add("entry_mult.m_org");
        return props;
    }

    /**
     * <h2>根据条件构造授信额度,用于界面过滤授信额度</h2>
     * @param useBean 授信额度占用参数
     * @return {@link QFilter}
     */
    public static QFilter getCreditLimitFilter(CreditLimitUseBean useBean) {
        // Candidate limits must be audited, not closed and not framework limits, and must either
        // share down the org tree or, for appointed sharing, list the requesting org in entry_org;
        // the org hierarchy itself is checked later in Java.
        QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                .and("isclose", "=", "0").and("isframework", "=", "0")
                .and(new QFilter("orgsharetype", "=", OrgShareTypeEnum.DOWNSHARE.getValue())
                .or(new QFilter("orgsharetype", "=", OrgShareTypeEnum.APPOINTSHARE.getValue())
                .and(new QFilter("entry_org.o_org.fbasedataid.id", "=", useBean.getOrgId()))));
        // QFilter.and mutates this filter in place, so the return value can be ignored; bankFilter
        // may also default the bean's financing-type field.
        filter.and(bankFilter(useBean));
        DynamicObject[] creditLimits = TmcDataServiceHelper.load("cfm_creditlimit",
                String.join(",", getSelectProps()), new QFilter[]{filter});
        //可用额度为零的授信额度，仅当本单或源单已占用时仍可选
        Set<Long> ids = new HashSet<>(creditLimits.length);
        // With no candidates loaded the id set stays empty and the returned filter is an "in" on
        // an empty set.
        if (EmptyUtil.isNoEmpty(creditLimits)) {
            // Only limits whose header available amount is exactly zero need the extra usage
            // lookup below; any other limit passes that test directly.
            Set<Object> creditIds = Arrays.stream(creditLimits)
                .filter(o->o.getBigDecimal("avaramt")
                .compareTo(BigDecimal.ZERO) == 0)
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(creditIds)) {
                DynamicObjectCollection creditUses = getCredituseBill(useBean.getPkId(), useBean.getEntityName());
                // The set is replaced by the limit ids that this bill already uses under audited
                // records with positive realamt, so a fully used limit stays selectable while
                // editing a bill that holds part of it.
                creditIds = creditUses.stream().map(o -> o.get("creditlimit")).collect(Collectors.toSet());
                //占用单对预占扣占用使用授信额度，把预占的占用单授信额度id加入
                if (EmptyUtil.isNoEmpty(useBean.getSourceBillId())
                    && EmptyUtil.isNoEmpty(useBean.getSourceType())) {
                    // The source bill's usage counts too, so a bill turning a pre-occupation into
                    // a real occupation can still pick the limit the source reserved.
                    DynamicObjectCollection creditUsesPre = getCredituseBill(useBean.getSourceBillId(), useBean.getSourceType());
                    if (EmptyUtil.isNoEmpty(creditUsesPre)) {
                        creditIds.addAll(creditUsesPre.stream().map(o -> o.get("creditlimit")).collect(Collectors.toSet()));
                    }
                }
            }
            for (DynamicObject creditLimit : creditLimits) {
                // A limit passes if it still has headroom or if the bill or source bill already
                // holds part of it; limits in neither case are dropped before any type or org
                // check.
                if (creditLimit.getBigDecimal("avaramt").compareTo(BigDecimal.ZERO) != 0 ||
                    creditIds.contains(creditLimit.getPkValue())) {
                    if (checkCreditType(creditLimit, useBean.getCreditTypeId())) {//授信额度类型
                        // Appointed-share limits already matched the org in the query, so only
                        // down-share limits need the hierarchy check in checkCreditLimitOrg.
                        if (OrgShareTypeEnum.APPOINTSHARE.getValue().equals(creditLimit.getString("orgsharetype"))) {
                            ids.add(creditLimit.getLong("id"));
                        } else {
                            Long creditLimitId = checkCreditLimitOrg(creditLimit, useBean.getOrgId());
                            if (EmptyUtil.isNoEmpty(creditLimitId)) {
                                ids.add(creditLimit.getLong("id"));
                            }
                        }
                    }
                }
            }
        }
        // The result is a plain id filter the caller can attach to a list or F7 view; the ids are
        // collected in a HashSet, so duplicates cannot occur.
        return new QFilter("id", "in", ids);
    }

    /**
     * <h2> 查询当前单据是否占用额度 </h2>
     *
     * @param souId:
     * @param souType:
     * @return 返回是否占用额度的信息
     */
    private static DynamicObjectCollection getCredituseBill(Long souId, String souType) {
        // Only audited usage records with a positive realamt count as holding a limit; drafts and
        // fully released records are ignored.
        return QueryServiceHelper.query("cfm_credituse", "id,creditlimit",
                new QFilter[]{new QFilter("sourcebillid", "=", souId),
                        new QFilter("sourcetype", "=", souType),
                        new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                        new QFilter("realamt", ">", 0)}
        );
    }

    /**
     * <h2>获取银行/授信机构过滤条件</h2>
     */
    private static QFilter bankFilter(CreditLimitUseBean useBean) {
        //授信机构类型为空时默认为金融机构
        if (EmptyUtil.isEmpty(useBean.getCreditFinType())) {
            // The default is written back into the caller's bean, so later checks such as
            // checkCreditLimitLegal see the financing type set to FINORG.
            useBean.setCreditFinType(CreditFinTypeEnum.FINORG.getValue());
        }
        Long finOrgId = useBean.getFinOrgId();
        // Default filter: the limit's bank must be exactly the requested institution; it stays in
        // force for non-FINORG types and for institutions that are not banks.
        QFilter filter = new  QFilter("bank", "=", finOrgId);
        boolean isFinOrg = CreditFinTypeEnum.FINORG.getValue().equals(useBean.getCreditFinType());
        if (!isFinOrg) {
            return filter;
        }
        // A loadSingle with no field list reads the whole institution record just to inspect
        // finorgtype.
        DynamicObject finOrg = TmcDataServiceHelper.loadSingle(finOrgId, "bd_finorginfo");
        // 所属机构类型为银行
        boolean isBank = "0".equals(finOrg.getDynamicObject("finorgtype").get("type"));
        //授信机构为银行时按银行类别过滤
        if (isBank) {
            Object bankCateId = getBankCateIdByFinOrgId(finOrgId);
            // For banks the filter is widened to every limit whose bank shares the same bank
            // category, replacing the exact-institution match; a missing category yields 0L from
            // getBankCateIdByFinOrgId.
            filter = new QFilter("bank.bank_cate", "=", bankCateId);
        }

        return filter;
    }

    /**
     * <h2>校验授信类型是否符合要求</h2>
     * @param creditLimit
     * @param typeId
     */
    private static boolean checkCreditType(DynamicObject creditLimit, Long typeId) {
        // The rule is: no type rows means the limit does not restrict types; rows present means
        // the bill must supply a type that matches the first picked type of some row.
        DynamicObjectCollection entryTypes = creditLimit.getDynamicObjectCollection("entry_type");
        //为空表示授信授信类型明细不控制，则可使用
        if (EmptyUtil.isEmpty(entryTypes)) {
            return true;
        }
        //授信类型明细控制了，但占用单传递类型为空,直接剔除
        if (EmptyUtil.isEmpty(typeId)) {
            return false;
        }
        for (DynamicObject entryType : entryTypes) {
            // Only the first selected type of each row is compared, because getDynFormMultiple
            // returns element 0 of the multi-select.
            DynamicObject type = getDynFormMultiple(entryType, "t_credittype");
            //授信类型明细不为空（控制了）并且等于占用单对象的授信类型 可用
            if (type != null && typeId.equals(type.getLong("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * <h2>判断组织是否在某一额度中</h2>
     * @param creditLimit 授信额度
     * @param orgId 组织id
     * @return 授信额度id，不在额度中时为null
     */
    private static Long checkCreditLimitOrg(DynamicObject creditLimit, Long orgId) {
        // Returns the limit id as soon as any org row's first org equals the requested org or is
        // an ancestor of it; with no matching rows the result is null, which the caller treats as
        // not eligible.
        DynamicObjectCollection entryOrgs = creditLimit.getDynamicObjectCollection("entry_org");
        for (DynamicObject entryOrg : entryOrgs) {
            if (isParentOrg(entryOrg, orgId)) {
                return creditLimit.getLong("id");
            }
        }
        return null;
    }

    /**
     * <h2>填充授信额度可用额度</h2>
     * @param useBean 授信额度占用参数类
     * @param creditLimitList 授信额度DY集合
     */
    public static void fillCanUseCreditLimitAmt(CreditLimitUseBean useBean, List<DynamicObject> creditLimitList) {
        // Limits are reloaded in full by primary key because the objects in creditLimitList may
        // carry only the fields of a list query, while the calculation reads every entry.
        DynamicObject[] creditLimitArr = TmcDataServiceHelper.load(creditLimitList.stream()
                .map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType
                ("cfm_creditlimit"));
        //本单及源单已占用额度
        Map<String, BigDecimal> preAmountMap = getPreAmountByCreditType(useBean);
        //计算每个授信额度的可用额度的实际值
        for (DynamicObject creditLimit : creditLimitArr) {
            // For each reloaded limit the available amount is computed, then written as curravaamt
            // onto the object in the caller's list that has the same primary key; objects with no
            // match are left unchanged.
            BigDecimal avaAmt = getCanUseCreditLimitAmt(useBean, creditLimit, preAmountMap);
            //授信额度可用额度实际值 回写
            creditLimitList.stream().filter(o -> o.getPkValue().equals(creditLimit.getPkValue())).findFirst()
                    .ifPresent(srcCreditLimit -> srcCreditLimit.set("curravaamt", avaAmt));
        }
    }

    /**
     * 根据授信类型明细额度主体统计预占额度
     * @param useBean
     * @return
     */
    public static Map<String,BigDecimal> getPreAmountByCreditType(CreditLimitUseBean useBean) {
        // Result maps keys of org id + limit id + type id, joined as text, to the realamt already
        // held. Source-bill amounts are taken first and current-bill amounts are added on top, so
        // with source 100 and current 50 under the same key the map holds 150.
        Map<String,BigDecimal> sourceMap = new HashMap<>();
        Long compId = useBean.getOrgId();
        //源单已占用额度
        Long sourceBillId = useBean.getSourceBillId();
        String sourceType = useBean.getSourceType();
        if (EmptyUtil.isNoEmpty(sourceBillId) && EmptyUtil.isNoEmpty(sourceType)) {
            // The source-bill map becomes the base map here; when there is no source bill the
            // empty HashMap created above is used instead.
            sourceMap = getPreAmountByBill(compId, sourceBillId, sourceType);
        }
        if (EmptyUtil.isNoEmpty(useBean.getPkId()) && EmptyUtil.isNoEmpty(useBean.getEntityName())) {
            Map<String, BigDecimal> billMap = getPreAmountByBill(compId, useBean.getPkId(), useBean.getEntityName());
            for (Map.Entry<String, BigDecimal> map : billMap.entrySet()) {
                // Keys missing from the source map start from zero, so current-bill amounts under
                // new keys are added as they are.
                sourceMap.put(map.getKey(), sourceMap.getOrDefault(map.getKey(),BigDecimal.ZERO).add(map.getValue()));
            }
        }
        return sourceMap;
    }

    /**
     * 根据源单统计已占用额度
     * @param compId
     * @param sourceBillId
     * @param sourceType
     * @return
     */
    public static Map<String,BigDecimal> getPreAmountByBill(Long compId,Long sourceBillId, String sourceType) {
        Map<String,BigDecimal> preUseMap = new HashMap<>();
        // Returns an empty map unless both the bill id and its entity name are given; only audited
        // records of this org with positive realamt are summed.
        if (EmptyUtil.isNoEmpty(sourceBillId) && EmptyUtil.isNoEmpty(sourceType)) {
            DynamicObjectCollection creditPreUse = QueryServiceHelper.query("cfm_credituse",
                    "id,preamount,realamt,credittype,creditlimit",
                    new QFilter[]{new QFilter("sourcebillid", "=", sourceBillId),
                            new QFilter("sourcetype", "=", sourceType),
                            new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                            new QFilter("org", "=", compId),
                            new QFilter("realamt", ">", 0)});
            if (EmptyUtil.isEmpty(creditPreUse)) {
                return preUseMap;
            }
            for (DynamicObject use: creditPreUse) {
                long creditType = use.getLong("credittype");
                // Key format must match getCreditLimitAvarAmt and autoFillCreditLimitType: org
                // 100, limit "200" and type 300 give "100200300", while a record without a type
                // gives "100200".
                String key = compId + use.getString("creditlimit") + (EmptyUtil.isNoEmpty(creditType) ? String.valueOf(creditType) : "");
                // Several records with the same key are summed, so two usages of 40 and 60 give
                // 100.
                preUseMap.put(key, preUseMap.getOrDefault(key, BigDecimal.ZERO).add(use.getBigDecimal("realamt")));
            }
        }
        return preUseMap;
    }

    /**
     * <h2>计算授信额度下 某个占用主体（组织）可用额度的实际值</h2>
     * @param useBean 授信额度占用参数类
     * @param creditLimit 授信额度
     * @return 授信额度下该组织的可用额度额度
     */
    public static BigDecimal getCanUseCreditLimitAmt(CreditLimitUseBean useBean, DynamicObject creditLimit,Map<String, BigDecimal> preAmountMap) {
        Long creditTypeId = useBean.getCreditTypeId();
        Long compId = useBean.getOrgId();
        // Only the org and credit type are taken from the bean; the bill and source ids already
        // shaped preAmountMap.
        return getCreditLimitAvarAmt(creditLimit, creditTypeId, compId, preAmountMap);
    }

    /**
     * <h2>计算授信额度的实际可用额度</h2>
     * @param creditLimit 授信额度对象
     * @return 实际可用额度
     */
    public static BigDecimal getCreditLimitAvarAmt(DynamicObject creditLimit, Long creditTypeId, Long compId, Map<String, BigDecimal> preAmountMap) {
        // Header available amount is the starting ceiling; the entry amounts below can only lower
        // it.
        BigDecimal avarAmt = creditLimit.getBigDecimal("avaramt");
        /*
         * 取表头、占用主体、授信类型、组合控制可用额度中的最小值
         * 上下级共享时,子组织与父组织作一对比，取最小值
         */
        BigDecimal orgEntryAmt = getOrgEntryAmt(creditLimit, compId);
        BigDecimal typeEntryAmt = getTypeEntryAmt(creditLimit, creditTypeId);
        BigDecimal multEntryAmt = getMultEntryAmt(creditLimit, compId, creditTypeId);
        // Key built the same way as in getPreAmountByBill, so amounts this bill already holds are
        // found for the same org, limit and type.
        String key = compId + creditLimit.getString("id") + (EmptyUtil.isEmpty(creditTypeId) ? "": creditTypeId);
        // A null map means nothing is added back, and a key missing from the map gives null, which
        // is skipped below.
        BigDecimal preAmount = preAmountMap == null ? BigDecimal.ZERO : preAmountMap.get(key);
        // Worked case: header 1000, org 800, type 600, combined none, held 100 → min is 600 and
        // the result is 700.
        BigDecimal actAmt = avarAmt.min(orgEntryAmt);
        // Null type or combined amounts mean that dimension is not controlled, so it is left out
        // of the minimum.
        if(typeEntryAmt != null) {
            actAmt = actAmt.min(typeEntryAmt);
        }
        if(multEntryAmt != null) {
            actAmt = actAmt.min(multEntryAmt);
        }
        //加回本单及源单已占用额度
        if (preAmount != null) {
            // Adding back the bill's own holdings lets a bill being edited reuse what it already
            // occupies instead of counting it twice.
            actAmt = actAmt.add(preAmount);
        }
        return actAmt;
    }

    /**
     * <h2>获取占用主体可用额度</h2>
     * 注意上下级共享的细节
     * @return BigDecimal
     */
    private static BigDecimal getOrgEntryAmt(DynamicObject creditLimit, Long orgId) {
        // Group sharing is read from isgrouplimit; together with the share type it decides between
        // the hierarchy rule and the exact-org rule below.
        String orgShareType = creditLimit.getString("orgsharetype");
        boolean isGroup = creditLimit.getBoolean("isgrouplimit");
        BigDecimal avaAmt = BigDecimal.ZERO;
        DynamicObjectCollection orgEntrys = creditLimit.getDynamicObjectCollection("entry_org");
        // No org or no org rows gives zero, not null, so the caller's minimum becomes zero.
        if (EmptyUtil.isEmpty(orgId) || orgEntrys == null || orgEntrys.size() == 0) {
            return avaAmt;
        }
        //上下级共享或非集团额度
        if (OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType) || !isGroup) {
            boolean isParent = false;
            for (DynamicObject orgEntry : orgEntrys) {
                if (isParentOrg(orgEntry, orgId)) {
                    BigDecimal avaAmtTemp = orgEntry.getBigDecimal("o_avaramt");
                    // Keeps the smallest o_avaramt among matching rows: the first match always
                    // takes its own amount, and later matches replace it only when smaller, so
                    // rows of 500 and 300 give 300.
                    avaAmt = isParent && avaAmt.compareTo(avaAmtTemp) <= 0 ? avaAmt : avaAmtTemp;
                    isParent = true;
                }
            }
            return avaAmt;
        } else {
            //集团共享
            Map<String, BigDecimal> entryOrgAvaAmtMap = getEntryAvaAmtMap(orgEntrys, "o_avaramt", "o_org");
            // Exact lookup by org id in a map where each org holds the smallest amount of the rows
            // listing it; an unlisted org gets zero.
            avaAmt = entryOrgAvaAmtMap.getOrDefault(String.valueOf(orgId), BigDecimal.ZERO);
            return avaAmt;
        }
    }

    /**
     * <h2>判断组织是否上下位</h2>
     * @param orgEntry 授信额度占用对象分录类型
     * @param orgId 占用单-组织
     * @return boolean
     */
    public static boolean isParentOrg(DynamicObject orgEntry, Long orgId) {
        // Only the first org picked in the entry row is tested.
        DynamicObject org = getDynFormMultiple(orgEntry, "o_org");
        return org != null && isCheckParentOrg(org.getLong("id"), orgId);
    }

    /**
     * <h2>直接判断组织是上下位</h2>
     * @param parentOrgId 上级组织
     * @param orgId 下级组织
     * @return boolean
     */
    public static boolean isCheckParentOrg(long parentOrgId, long orgId) {
        // Equal ids short-circuit before calling the org service, which is asked with the fixed
        // view code passed here whether parentOrgId is above orgId.
        return parentOrgId == orgId || OrgUnitServiceHelper.isParentOrg("08", parentOrgId, orgId);
    }

    /**
     * 是否包含父组织，该方法支持组织集合查询
     * @param orgColl 组织集合
     * @param orgId 组织id
     * @return
     */
    public static boolean isParentOrgColl(DynamicObjectCollection orgColl, Long orgId,String orgshareType) {
        // Appointed sharing needs the exact org id in the collection; hierarchy does not count.
        if (OrgShareTypeEnum.APPOINTSHARE.getValue().equals(orgshareType)) {
            Set<Long> orgCollIds = getCollIds(orgColl);
            return orgCollIds.contains(orgId);
        }
        //上下位传递时
        for (DynamicObject org : orgColl) {
            // Each element holds its org under fbasedataid; elements with no org are skipped
            // rather than failing.
            DynamicObject multOrg = org.getDynamicObject("fbasedataid");
            boolean isParentOrg = multOrg != null && isCheckParentOrg(multOrg.getLong("id"),orgId);
            if (isParentOrg) {
                return isParentOrg;
            }
        }
        return false;
    }

    public static Set<Long> getAllOrgIds(DynamicObjectCollection orgColl, boolean isDownShare) {
        // Without down sharing only the ids listed directly are returned.
        if (!isDownShare) {
            return getCollIds(orgColl);
        }
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject org : orgColl) {
            DynamicObject baseOrg = org.getDynamicObject("fbasedataid");
            // For down sharing each listed org is expanded through the org service with the flag
            // passed as true, and all results are merged into one set, so overlaps collapse.
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("08",
                    Collections.singletonList(baseOrg.getLong("id")), true);
            orgIds.addAll(subOrgIds.parallelStream().collect(Collectors.toSet()));
        }
        return orgIds;
    }

    /**
     * <h2>获取授信类型可用额度</h2>
     * 1.如果主表授信类型可用,那么取主表
     * 2.如果只控制类型,那么会和分录中的对比
     * @return BigDecimal
     */
    private static BigDecimal getTypeEntryAmt(DynamicObject creditLimit, Long typeId) {
        // The header credit type decides below whether only the first type row counts or all rows
        // are searched.
        DynamicObject creditType = creditLimit.getDynamicObject("credittype");
        DynamicObjectCollection entryTypes = creditLimit.getDynamicObjectCollection("entry_type");
        BigDecimal avaAmt = BigDecimal.ZERO;
        //授信类型为空则不控制
        if (EmptyUtil.isEmpty(entryTypes)) {
            // Null signals that types are not controlled, so getCreditLimitAvarAmt leaves this
            // dimension out.
            return null;
        }
        //占用类型为空，直接返回0
        if (EmptyUtil.isEmpty(typeId)) {
            // Types are controlled but the bill gave none, so nothing is available on this
            // dimension.
            return BigDecimal.ZERO;
        }
        //非综合授信类型只取第一条分录
        if (!creditType.getBoolean("iscomprehensive") && entryTypes.size() > 0) {
            DynamicObject entryCreditType = getDynFormMultiple(entryTypes.get(0), "t_credittype");
            // The Long typeId is unboxed, so this compares numeric ids; a first row whose type
            // differs from the bill's gives zero.
            if (entryCreditType == null || entryCreditType.getLong("id") != typeId) {
                return avaAmt;
            }
            return entryTypes.get(0).getBigDecimal("t_avaramt");
        } else {
            //分录控制了多条，且不为空
            Map<String, BigDecimal> entryTypeAvaAmtMap = getEntryAvaAmtMap(entryTypes, "t_avaramt", "t_credittype");
            avaAmt = entryTypeAvaAmtMap.get(String.valueOf(typeId));
            return avaAmt;
        }
    }

    /**
     * <h2>获取组合控制明细可用额度</h2>
     * @return BigDecimal
     */
    private static BigDecimal getMultEntryAmt(DynamicObject creditLimit, Long orgId, Long typeId) {
        // When combined control is switched on but cannot be evaluated, zero blocks the limit;
        // when it is off, null leaves the dimension out.
        DynamicObjectCollection multEntrys = creditLimit.getDynamicObjectCollection("entry_mult");
        boolean isMultControl = creditLimit.getBoolean("ismultcontrol");
        if (EmptyUtil.isEmpty(multEntrys) || EmptyUtil.isEmpty(orgId) || EmptyUtil.isEmpty(typeId)
            ) {
            return isMultControl ? BigDecimal.ZERO : null;
        }
        List<BigDecimal> multAmt = new ArrayList<>(multEntrys.size());
        // A combined row applies only when its type list contains the bill's type and its org list
        // covers the bill's org under the limit's share type.
        for (DynamicObject multEntry : multEntrys) {
            DynamicObjectCollection types = multEntry.getDynamicObjectCollection("m_credittype");
            DynamicObjectCollection orgs =  multEntry.getDynamicObjectCollection("m_org");
            //分录类型已经包含了占用的类型，且分录组织已经包括了占用的组织
            //校验具体的分录类型对象
            Set<Long> typeCollIds = getCollIds(types);
            boolean isParentOrgColl = isParentOrgColl(orgs, orgId,creditLimit.getString("orgsharetype"));
            if (typeCollIds.contains(typeId) && isParentOrgColl) {
                multAmt.add(multEntry.getBigDecimal("m_avaramt"));
            }
        }
        //组合控制且有对象相同的时候,取一个最小值
        if (multAmt.size() > 0) {
            // Several applicable rows give the smallest of their amounts, so rows of 400 and 250
            // give 250.
            return multAmt.stream().min(BigDecimal::compareTo).orElse(BigDecimal.ZERO);
        }
        //组合控制时无匹配明细则不可用
       return isMultControl ? BigDecimal.ZERO : null;
    }


    /**
     * <h2>获取分录组织/类型额度的大小</h2>
     * 分录有重复控制的对象时，取较小的额度占用
     * @param entrys 分录集合
     * @param amtField 额度字段
     * @param baseField 基础资料字段
     * @return Map
     */
    public static Map<String, BigDecimal> getEntryAvaAmtMap(DynamicObjectCollection entrys, String amtField,
                                                                   String baseField) {
        // Rows listing the same base record keep the smaller amount: rows A {1,2} with 500 and B
        // {2} with 300 give {"1":500, "2":300}. Keys are ids as strings.
        Map<String, BigDecimal> amtMap = new HashMap<>(16);
        for (DynamicObject entry : entrys) {
            BigDecimal avaAmt = entry.getBigDecimal(amtField);
            DynamicObjectCollection colls = entry.getDynamicObjectCollection(baseField);
            // Each element's record is read without a null check, so every selected element must
            // hold a record under fbasedataid.
            colls.stream().forEach(o -> {
                DynamicObject baseData = o.getDynamicObject("fbasedataid");
                String baseId = baseData.getString("id");
                if (amtMap.containsKey(baseId) ) {
                    amtMap.put(baseId, amtMap.get(baseId).min(avaAmt));
                } else {
                    amtMap.put(baseId, avaAmt);
                }
            });
        }
        return amtMap;
    }

    /**
     * <h2>获取父级分录类型的值</h2>
     * @param entrys 分录对象集合
     * @param field 选中字段
     * @return Map
     */
    public static Map<Long, BigDecimal> getParentAmtMap(DynamicObjectCollection entrys, String field) {
        // Parent rows are those with an empty pid; their ids map to the chosen amount field. Child
        // rows are skipped, and an empty collection gives an empty map.
        Map<Long, BigDecimal> amtMap = new HashMap<>(16);
        if (EmptyUtil.isEmpty(entrys)) {
            return amtMap;
        }
        entrys.stream().filter(o -> EmptyUtil.isEmpty(o.getLong("pid")))
                .forEach(e -> {
                    BigDecimal totalAmt = e.getBigDecimal(field);
                    amtMap.put(e.getLong("id"), totalAmt);
                });
        return amtMap;
    }

    /**
     * <h2>获取所有的源单</h2>
     * @param mergedCredit 对象
     * @return 所有原单
     */
    public static DynamicObject[] getMergeSrcCredit(DynamicObject mergedCredit) {
        // Ids of the limits merged into this one are read from its sourcebillids multi-select.
        QFilter idFilter = new QFilter("id", "in", mergedCredit.getDynamicObjectCollection("sourcebillids")
                .stream().map(o->o.getDynamicObject("fbasedataid").getPkValue()).toArray());
        DynamicObjectCollection creditLimitArr = QueryServiceHelper.query("cfm_creditlimit", "id", new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(creditLimitArr)) {
            // No source limit found for the listed ids raises a business error naming the merged
            // limit's number.
            throw new KDBizException(String.format(ResManager.loadKDString("授信额度%s单无法找到源单",
                    "CreditLimitHelper_0", "tmc-creditm-common"), mergedCredit.getString("number")));
        }
        // The first query only confirms the ids exist; the limits are then loaded in full.
        return TmcDataServiceHelper.load(creditLimitArr.stream().map(d-> d.get("id")).toArray(),
                      EntityMetadataCache.getDataEntityType("cfm_creditlimit"));
    }

    /**
     * <h2>获取真实的授信额度</h2>
     * @param creditLimit 查询的额度
     * @return 含有merge的最终额度值
     */
    public static DynamicObject getRealCreditLimit(DynamicObject creditLimit) {
        // Follows merge links recursively: a source limit that was merged is replaced by its merge
        // target until a limit is reached that is not flagged as a merge source.
        if (creditLimit.getBoolean("ismergesrc")) {
            DynamicObject targetCredit = getMergeTargetCredit(creditLimit);
            return getRealCreditLimit(targetCredit);
        } else {
            return creditLimit;
        }
    }

    /**
     * <h2>获取下一级的授信额度对象</h2>
     * @param srcCredit 源单
     * @return 目标单
     */
    public static DynamicObject getMergeTargetCredit(DynamicObject srcCredit) {
        // The target is the limit whose sourcebillids contains this limit; a query that found none
        // raises a business error.
        QFilter idFilter = new QFilter("sourcebillids.fbasedataid", "=", srcCredit.getPkValue());
        DynamicObject creditLimit = TmcDataServiceHelper.loadSingle("cfm_creditlimit","id", new QFilter[]{idFilter});
        if (creditLimit == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("授信额度%s单无法找到下游单据",
                    "CreditLimitHelper_1", "tmc-creditm-common"), srcCredit.getString("number")));
        }
        // The loadSingle above reads only the id, so the full target is loaded again by its
        // primary key.
        return TmcDataServiceHelper.loadSingle(creditLimit.getPkValue(), "cfm_creditlimit");
    }

    /**
     * <h2>查询授信额度是否被使用</h2>
     * @param data 授信额度对象
     */
    public static boolean isCreditUsed(DynamicObject data) {
        // Copies made by mergedCreditSubmit carry iscopy 1 and are excluded, so a merged limit
        // counts as used only by records created directly against it.
        return TmcDataServiceHelper.exists("cfm_credituse", new QFilter[]{
                new QFilter("creditlimit", "=", data.getPkValue()),
                new QFilter("iscopy", "=", '0'),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
        });
    }

    /**
     * <h2>通过对象、组织<h2/>
     * @param entityName 实体名称
     * @param pkId 单据id
     * @param creditLimitId 授信额度id
     * @return 授信额度占用对象
     */
    public static List<DynamicObject> getPrevCreditUseRec(String entityName, Object pkId, Object creditLimitId) {
        // Result holds at most one record: the newest usage of this bill on this limit, ordered by
        // createtime descending with a limit of one.
        List<DynamicObject> useRecList = new ArrayList<>();
        QFilter sourceTypeFilter = new QFilter("sourcetype", "=", entityName);
        QFilter sourceIdFilter = new QFilter("sourcebillid", "=", pkId);
        QFilter creditLimitIdFilter = new QFilter("creditlimit", "=", creditLimitId);
        //得到最近排序的占用单
        DynamicObjectCollection creditUseArr = QueryServiceHelper.query(
                "cfm_credituse",
                "id,billstatus",
                new QFilter[]{sourceTypeFilter, sourceIdFilter, creditLimitIdFilter}, "createtime desc", 1);
        if (EmptyUtil.isNoEmpty(creditUseArr)) {
            // The query row holds only id and billstatus, so the usage record is loaded in full
            // before it is returned.
            useRecList.addAll(Arrays.asList(TmcDataServiceHelper.load(new Object[]{creditUseArr.get(0).get("id")},
                    EntityMetadataCache.getDataEntityType("cfm_credituse"))));
        }
        return useRecList;
    }

    /**
     * <h2>自动填充授信类型在授信额度中的使用情况实体<h2/>
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> autoFillCreditLimitType(DynamicObject creditLimit,
                                                                    CreditLimitUseBean useBean, BigDecimal rate,
                                                                    BigDecimal realBizAmt) {

        // Same minimum as getCreditLimitAvarAmt, but also records which dimension set the final
        // amount, returned as one row ready for an entry.
        List<Map<String, Object>> dataList = new ArrayList<>(16);
        Long compId = useBean.getOrgId();
        Long creditTypeId = useBean.getCreditTypeId();
        BigDecimal avarAmt = creditLimit.getBigDecimal("avaramt");
        BigDecimal orgEntryAmt = getOrgEntryAmt(creditLimit, compId);
        BigDecimal typeEntryAmt = getTypeEntryAmt(creditLimit, creditTypeId);
        BigDecimal multEntryAmt = getMultEntryAmt(creditLimit, compId, creditTypeId);
        // The org dimension is the default source; header and org are merged first by avarAmt.min.
        String shareType =  CreditShareTypeEnum.ORG.getName();
        avarAmt = avarAmt.min(orgEntryAmt);
        // The type amount takes over only when strictly smaller, so on a tie the earlier dimension
        // keeps the label.
        if (typeEntryAmt != null && avarAmt.compareTo(typeEntryAmt) > 0) {
            shareType =  CreditShareTypeEnum.TYPE.getName();
            avarAmt = typeEntryAmt;
        }
        // Combined control wins the label only when strictly below the current minimum: header
        // 1000, org 800, type 600, combined 500 gives MULT and 500.
        if (multEntryAmt != null && avarAmt.compareTo(multEntryAmt) > 0) {
            shareType =  CreditShareTypeEnum.MULT.getName();
            avarAmt = multEntryAmt;
        }
        // getPreAmountByCreditType never returns null, so this branch always runs, and missing
        // keys add zero.
        Map<String,BigDecimal> preAmountMap =getPreAmountByCreditType(useBean);
        if(preAmountMap != null) {
            //组织+授信id+授信类型
            String key = compId + creditLimit.getString("id") + (EmptyUtil.isEmpty(creditTypeId) ? "": creditTypeId);
            BigDecimal preAmt = preAmountMap.get(key);
            avarAmt = avarAmt.add(preAmt != null ? preAmt : BigDecimal.ZERO);
        }
        // An empty ratio is treated as 100 percent for the amount below only; creditratio is still
        // stored from the bean as it is.
        BigDecimal creditRatio = useBean.getCreditRatio();
        if (EmptyUtil.isEmpty(creditRatio)) {
            creditRatio = Constants.ONE_HUNDRED;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("et_credittype", creditTypeId);
        data.put("et_ctrltype", shareType);
        data.put("et_avaamt", avarAmt);
        // Business amount scaled by the percentage: 2000 at 60 gives 1200; dividing by 100 always
        // terminates, so the exact BigDecimal divide cannot throw.
        data.put("amount", useBean.getBizAmt().multiply(creditRatio).divide(Constants.ONE_HUNDRED));
        data.put("creditratio",useBean.getCreditRatio());
        data.put("exchangerate", rate);
        // Converted amount is truncated to the limit currency's precision, so 1234.567 with
        // precision 2 gives 1234.56; a limit without currency truncates to whole units.
        BigDecimal realAmt = realBizAmt.multiply(rate).setScale(getAmtPrecision(creditLimit.getDynamicObject("currency")), RoundingMode.DOWN);
        data.put("et_useamt", realAmt);
        dataList.add(data);
        return dataList;
    }

    /**
     * <h2>获取金额精度<h2/>
     * @param currency 币种DO
     * @return 精度
     */
    public static int getAmtPrecision(DynamicObject currency) {
        // Zero precision is used when no currency is set.
        if (currency == null) {
            return 0;
        }
        return currency.getInt("amtprecision");
    }

    /**
     * <h2>校验授信是否可用<h2/>
     * @param creditLimitNum 原授信额度单编号
     * @param creditLimit 授信额度
     * @param isMerge 是否为合并处理
     */
    public static void checkCreditLimitStatus(String creditLimitNum, DynamicObject creditLimit, boolean isMerge) {
        // Checks run in a fixed order, unaudited first and then closed, so an unaudited closed
        // limit reports only the status error.
        Object billStatus = creditLimit.get("status");
        if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            String msg = ResManager.loadKDString("授信额度单[%s]非已审核状态。",
                    "CreditLimitHelper_11", "tmc-creditm-common",  creditLimit.getString("number"));
            // In merge mode the message names both the original limit and the new one that failed.
            if (isMerge) {
                msg = String.format(ResManager.loadKDString("授信额度单[%1$s]已进行续授信，新授信额度单[%2$s]非已审核状态。",
                        "CreditLimitHelper_12", "tmc-creditm-common"), creditLimitNum, creditLimit.getString("number"));
            }
            throw new KDBizException(msg);
        }
        boolean isClose = creditLimit.getBoolean("isclose");
        if (isClose) {
            String closeMsg = ResManager.loadKDString("授信额度单[%s]已关闭。",
                    "CreditLimitHelper_13", "tmc-creditm-common", creditLimit.getString("number"));
            if (isMerge) {
                closeMsg = String.format(ResManager.loadKDString("授信额度单[%1$s]已进行续授信，新授信额度单[%2$s]已关闭。",
                        "CreditLimitHelper_14", "tmc-creditm-common"), creditLimitNum, creditLimit.getString("number"));
            }
            throw new KDBizException(closeMsg);
        }
    }

    /**
     * <h2>获取状态校验信息<h2/>
     * @param creditLimit 授信额度
     * @return 校验提示信息
     */
    public static String checkStatus(DynamicObject creditLimit) {
        // Collects the states the limit fails, as labels of the required state, joined by the list
        // separator.
        StringBuilder str = new StringBuilder();
        Object billStatus = creditLimit.get("status");
        if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            str.append(ResManager.loadKDString("已审核", "CreditLimitHelper_18", "tmc-creditm-common"))
                    .append("、");
        }
        boolean isClose = creditLimit.getBoolean("isclose");
        if (isClose) {
            str.append(ResManager.loadKDString("未关闭", "CreditLimitHelper_19", "tmc-creditm-common"))
                    .append("、");
        }
        // The trailing separator is cut off; a limit that is audited and open yields an empty
        // string.
        return EmptyUtil.isEmpty(str) ? "" : str.substring(0, str.length() - 1);
    }

    /**
     * <h2>校验《银行》与《授信机构》字段是否一致或者对应<h2/>
     * @param useBean 授信额度占用参数
     */
    public static void checkCreditLimitLegal(CreditLimitUseBean useBean, DynamicObject creditLimit) {
        String msg = checkStatus(creditLimit);
        // Any status failure stops the check before the institution comparison.
        if (EmptyUtil.isNoEmpty(msg)) {
            throw new KDBizException(ResManager.loadKDString("授信额度占用失败，只能占用%s的授信额度。",
                    "CreditLimitHelper_9", "tmc-creditm-common", msg));
        }
        Long finOrgId = useBean.getFinOrgId();
        //授信机构类型为金融机构
        boolean isFinorg = CreditFinTypeEnum.FINORG.getValue().equals(useBean.getCreditFinType());
        //授信额度单的银行
        DynamicObject bank = creditLimit.getDynamicObject("bank");
        // FINORG institutions are compared by bank category when they are banks, and by exact id
        // otherwise; other financing types also use the exact id.
        if (isFinorg) {
            DynamicObject finOrg = TmcDataServiceHelper.loadSingle(finOrgId, "bd_finorginfo", "id,finorgtype,org");
            // 所属机构类型为银行
            boolean isBank = "0".equals(finOrg.getDynamicObject("finorgtype").get("type"));
            //授信类型为银行类型时需要校验两者的银行类别
            if (isBank) {
                //占用单对应的银行类别,授信额度单的银行类别
                Object useBankCateId = getBankCateIdByFinOrgId(useBean.getFinOrgId());
                // Both sides fall back to 0L when no category is set, so two institutions without
                // a category count as matching.
                Object creditLimitBankCateId = getBankCateIdByFinOrgId((Long) bank.getPkValue());
                if (!useBankCateId.equals(creditLimitBankCateId)) {
                    throw new KDBizException(ResManager.loadKDString("授信额度占用失败，授信机构对应的银行类别不匹配，请检查",
                            "CreditLimitHelper_7", "tmc-creditm-common"));
                }
            } else {
                if (!bank.getPkValue().equals(finOrgId)) {
                    throw new KDBizException(ResManager.loadKDString("授信额度占用失败，授信机构不匹配，请检查",
                            "CreditLimitHelper_17", "tmc-creditm-common"));
                }
            }
        } else { //校验银行是否为同一个
            if (!bank.getPkValue().equals(finOrgId)) {
                throw new KDBizException(ResManager.loadKDString("授信额度占用失败，授信机构不匹配，请检查",
                        "CreditLimitHelper_17", "tmc-creditm-common"));
            }
        }
    }

    private static Object getBankCateIdByFinOrgId(Long finOrgId) {
        // Loads only the category field; 0L stands for no category so the result can be compared
        // with equals.
        DynamicObject finOrg = TmcDataServiceHelper.loadSingle(finOrgId, "bd_finorginfo", "id,bank_cate");
        DynamicObject bankCate = finOrg.getDynamicObject("bank_cate");
        return bankCate != null ? bankCate.getPkValue() : 0L;
    }

    /**
     * <h2>合并单据提交时关闭源单<h2/>
     * 源单的授信占用复制到合并后的授信额度单
     * @param mergedCredit 合并后的目标单
     */
    public static void mergedCreditSubmit(DynamicObject mergedCredit) {
        // The ismergesrcclose flag on the merged limit makes this run only once.
        boolean isMergeSrcClose = mergedCredit.getBoolean("ismergesrcclose");
        if (!isMergeSrcClose) {
            DynamicObject[] srcCreditArr = getMergeSrcCredit(mergedCredit);
            if (EmptyUtil.isEmpty(srcCreditArr)) {
                return;
            }
            // All usage records of every source limit are read in one query, then grouped by the
            // limit they point at.
            Object[] srcBillIds = Arrays.stream(srcCreditArr).map(DataEntityBase::getPkValue).toArray();
            //查询所有占用单
            QFilter creditUseIdFilter = new QFilter("creditlimit", "in", srcBillIds);
            DynamicObjectCollection creditUseColl = QueryServiceHelper.query("cfm_credituse", "id",
                    new QFilter[]{creditUseIdFilter});
            Map<Object, List<DynamicObject>> creditUseMap = new HashMap<>();
            if (EmptyUtil.isNoEmpty(creditUseColl)) {
                Object[] creditUseIdArr = creditUseColl.stream().map(d -> d.get("id")).toArray();
                creditUseMap = Stream.of(TmcDataServiceHelper.load(creditUseIdArr,
                                EntityMetadataCache.getDataEntityType("cfm_credituse")))
                        .collect(Collectors.groupingBy(o -> o.getDynamicObject("creditlimit").getPkValue()));
            }
            List<DynamicObject> newUseList = new ArrayList<>();
            for (DynamicObject srcCredit : srcCreditArr) {
                // Each source is closed and flagged as a merge source, which is the flag
                // getRealCreditLimit follows.
                srcCredit.set("isclose", "1");
                srcCredit.set("ismergesrc", "1");
                srcCredit.set("closedate", DateUtils.getCurrentDate());
                srcCredit.set("closeuser", RequestContext.get().getCurrUserId());
                //处理占用单
                List<DynamicObject> srcUseList = creditUseMap.get(srcCredit.getPkValue());
                if (srcUseList != null) {
                    newUseList.addAll(srcUseList.stream().map(o -> {
                        // Each usage record is cloned with a fresh id, re-pointed at the merged
                        // limit and marked iscopy, so isCreditUsed ignores these copies.
                        DynamicObject newUseObj = TmcDataServiceHelper.clone(o);
                        newUseObj.set("id", DB.genLongId(newUseObj.getDataEntityType().getAlias()));
                        newUseObj.set("creditlimit", mergedCredit);
                        newUseObj.set("iscopy", 1);
                        return newUseObj;
                    }).collect(Collectors.toList()));
                }
            }
            // Sources are saved before their copied usages; the merged limit's own flag is set
            // below only in memory and is not saved by this method.
            TmcDataServiceHelper.save(srcCreditArr);
            if (newUseList.size() > 0) {
                TmcDataServiceHelper.save(newUseList.toArray(new DynamicObject[0]));
            }
            mergedCredit.set("ismergesrcclose", 1);
        }
    }

    /**
     * <h2>获取多选基础资料的第一个值<h2/>
     * @param obj 数据对象
     * @param field 选中字段
     * @return {@link DynamicObject}
     */
    public static DynamicObject getDynFormMultiple(DynamicObject obj, String field) {
        // First element of a multi-select field, or null when the field is empty.
        DynamicObjectCollection dyns = obj.getDynamicObjectCollection(field);
        if (EmptyUtil.isNoEmpty(dyns)) {
            return dyns.get(0).getDynamicObject("fbasedataid");
        }
        return null;
    }

    /**
     * <h2>按占用单处理授信额度各明细及表头额度<h2/>
     * @param creditLimit 授信额度
     * @param creditUse 占用单据
     * @param amount 处理额度
     * @param isPre 是否预占
     */
    public static void handleCreditLimtByType(DynamicObject creditLimit, DynamicObject creditUse, BigDecimal amount, boolean isPre) {
        // Org and type come from the usage record; a record without a type passes 0.
        long orgId = creditUse.getDynamicObject("org").getLong("id");
        DynamicObject creditType = creditUse.getDynamicObject("credittype");
        long creditTypeId = creditType != null ? creditType.getLong("id"): 0L;
        // The amount and pre-occupation flag are applied to the org, type and combined entries and
        // then to the header, in that order.
        CreditLimitAmtHelper.dealOrgEntryAmt(creditLimit, orgId, isPre, amount);
        CreditLimitAmtHelper.dealTypeEntryAmt(creditLimit, creditTypeId, isPre, amount);
        CreditLimitAmtHelper.dealMultEntryAmt(creditLimit, creditTypeId,orgId, isPre, amount);
        CreditLimitAmtHelper.dealHeadAmt(creditLimit, isPre, amount);
    }

    /**
     * <h2>通过退回状态判断占用单是否被退回<h2/>
     * @param returnInfoMap 退回信息
     * @param creditLimitId 授信额度ID
     * @param creditUseIds 授信额度使用id
     * @return 已退回时为业务单据id，否则为0
     */
    public static Long checkBillHasReturn(Map<Long, ReturnCreditLimitInfo> returnInfoMap, Long creditLimitId, Set<Object> creditUseIds) {

        // Each entry's return id falls back to its business bill id; bizBillId is overwritten on
        // every pass, so after the loop it holds the value from the last entry visited.
        Long bizBillId = 0L;
        Set<Long> returnIds = new HashSet<>(returnInfoMap.size());
        for (Map.Entry<Long, ReturnCreditLimitInfo> infos : returnInfoMap.entrySet()) {
            ReturnCreditLimitInfo param = infos.getValue();
            Long returnId = EmptyUtil.isEmpty(param.getReturnBillId()) ? param.getBizBillId() : param.getReturnBillId();
            bizBillId = EmptyUtil.isEmpty(param.getBizBillId()) ? returnId : param.getBizBillId();
            returnIds.add(returnId);
        }
        // The query needs one of the collected return ids and that final business bill id among
        // the usage record's return rows.
        QFilter returnIdFilter = new QFilter("returnentry.e_returnid", "in", returnIds).and(new QFilter("returnentry.e_bizbillid", "in", bizBillId));
        QFilter creditLimitFilter = new QFilter("creditlimit", "=", creditLimitId);
        QFilter creditLimitUseFilter = new QFilter("id", "in", creditUseIds);
        // The record must also belong to this limit and be one of the given usage ids; a match
        // returns the business bill id, otherwise 0.
        boolean isHas = TmcDataServiceHelper.exists("cfm_credituse", new QFilter[]{creditLimitFilter,
                returnIdFilter, creditLimitUseFilter});
        if (isHas) {
            return bizBillId;
        }
        return 0L;

    }

    /**
     * <h2>获取占用额度的多对象额度值<h2/>
     * @param creditLimitId 授信额度id
     * @param orgIds 组别ids
     * @param typeIds 授信类型ids
     * @return Pair<占用额度，预占额度>，组织或类型为空时均为0
     */
    public static Pair<BigDecimal, BigDecimal> getMultAmt(Long creditLimitId, Set<Long> orgIds, Set<Long> typeIds) {
        if (!EmptyUtil.isEmpty(orgIds) && !EmptyUtil.isEmpty(typeIds)) {
            // Net amounts subtract returnamt only from positive amounts, and rows are limited to
            // audited records with positive realamt on this limit.
            DataSet creditUseDataSet = QueryServiceHelper.queryDataSet("creditUse", "cfm_credituse",
                    "id,case when amount>0 then amount-returnamt else amount end as amount,case when preamount>0 then preamount-returnamt else preamount end as preamount,creditlimit,credittype",
                    new QFilter[]{new QFilter("creditlimit", "=", creditLimitId),
                            new QFilter("org", "in", orgIds),
                            new QFilter("credittype", "in", typeIds),
                            new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                            new QFilter("realamt", ">", BigDecimal.ZERO)}, "credittype")
                    .groupBy(new String []{"creditlimit"}).sum("amount").sum("preamount").finish();
            if (creditUseDataSet != null && creditUseDataSet.hasNext()) {
                Row creditUse = creditUseDataSet.next();
                return Pair.of(creditUse.getBigDecimal("amount"), creditUse.getBigDecimal("preamount"));
            }
            // No matching records, or an empty org or type set, yields a zero pair.
            return Pair.of(BigDecimal.ZERO, BigDecimal.ZERO);
        }
        return Pair.of(BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * <h2>获取授信类型的占用额度<h2/>
     * @param creditLimitId 授信额度id
     * @param typeIds 授信额度类型
     * @param selField 选中字段
     */
    public static Map<Long, Pair<BigDecimal, BigDecimal>> getCreditTypeAmt(Long creditLimitId, Set<Long> typeIds,
                                                              String selField) {
        // Wraps the single limit id in a set so it can use the grouped query below.
        Set<Long> creditIds = new HashSet<>(1);
        creditIds.add(creditLimitId);
        return getEntryShareAmt(creditIds, typeIds, selField);
    }

    /**
     * <h2>获取分录的占用金额<h2/>
     * @param creditLimitId 授信额度id
     * @param baseIds 组别/授信类型
     * @param selField  选中字段
     */
    public static Map<Long, Pair<BigDecimal, BigDecimal>> getEntryShareAmt(Set<Long> creditLimitId, Set<Long> baseIds,
                                                                        String selField) {
        Map<Long, Pair<BigDecimal, BigDecimal>> creditUseMap = new HashMap<>();
        DataSet creditUseDs = CreditLimitAmtHelper.getCreditUseDs(creditLimitId, baseIds, selField);
        // Rows are summed per value of selField, so each org or type id gets its total used and
        // pre-occupied amounts.
        DataSet creditUseDataSet = creditUseDs.groupBy(new String[]{selField}).sum("amount").sum("preamount").finish();
        for (Row row: creditUseDataSet) {
            // Map keys come from the grouping column read as long; the pair is amount first,
            // pre-occupation second.
            creditUseMap.put(row.getLong(selField), Pair.of(row.getBigDecimal("amount"), row.getBigDecimal("preamount")));
        }
        return creditUseMap;
    }

    /**
     * <h2>根据授信类型id获取授信DO<h2/>
     */
    public static DynamicObject getCreditTypeById(long id) {
        // The cache loader returns a map keyed by primary key; id is boxed to Long for the lookup,
        // and an unknown id gives null.
        Map<Object, DynamicObject> typeMap = TmcDataServiceHelper.loadFromCache(new Object[]{id}, "cfm_credittype");
        return typeMap.get(id);
    }


    /**
     * <h2>获取多字段选择组织的显示值</h2>
     */
    public static String getMultCollectName(DynamicObjectCollection colls) {
        if (EmptyUtil.isEmpty(colls)) {
            return "";
        }
        // Names are deduplicated through a HashSet, so their order in the joined text is not
        // fixed.
        Set<String> names = new HashSet<>(16);
        colls.forEach(o -> {
            if (o.getDynamicObject("fbasedataid") != null) {
                names.add(o.getDynamicObject("fbasedataid").getString("name"));
            }
        });
        String join = String.join(",", names);
        // Text longer than 2000 characters is cut to 1997 plus "...", which keeps it at exactly
        // 2000.
        if (EmptyUtil.isNoEmpty(join) && join.length() > 2000) {
            join = join.substring(0, 1997) + "...";
        }
        return join;
    }

    /**
     * <h2>获取多选基础资料,获取id，名称的映射信息</h2>
     * @param colls 基础资料动态对象集合
     * @return {Map<Long, String>}
     */
    public static Map<Long, String> getMultFromDyn(DynamicObjectCollection colls) {
        Map<Long, String> baseMap = new HashMap<>(16);
        // Later elements with the same id overwrite earlier names; every element must hold a
        // record.
        colls.forEach(o -> {
            DynamicObject baseDyn = o.getDynamicObject("fbasedataid");
            baseMap.put(baseDyn.getLong("id"), baseDyn.getString("name"));
        });
        return baseMap;
    }

    public static String getMultCollectIdOrName(DynamicObjectCollection colls, boolean isId) {
        if (EmptyUtil.isEmpty(colls)) {
            return null;
        }
        // Only the first element is read; an empty collection gives null.
        return colls.get(0).getDynamicObject("fbasedataid").getString(isId ? "id" : "name");
    }


    /**
     * <h2>获取多选字段Id<h2/>
     */
    public static Set<Long> getCollIds(DynamicObjectCollection colls) {
        Set<Long> ids = new HashSet<>(16);
        if (EmptyUtil.isEmpty(colls)) {
            return ids;
        }
        // Elements without a record are skipped, so the set holds only real ids.
        colls.forEach(o -> {
            if (o.getDynamicObject("fbasedataid") != null) {
                ids.add(o.getDynamicObject("fbasedataid").getLong("id"));
            }
        });
        return ids;
    }

    /**
     * <h2>获取分录的Id集合<h2/>
     * @param model idataModel对象
     * @param entry 分录标识
     * @param baseField 基础资料选择控件
     * @return Set<Long>
     */
    public static Set<Long> getBaseIds(IDataModel model, String entry, String baseField) {
        int  entryRowCount = model.getEntryRowCount(entry);
        Set<Long> ids = new HashSet<>(entryRowCount);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entryRowEntity = model.getEntryRowEntity(entry, i);
            // Only top-level rows, those with an empty pid, contribute their selected ids; child
            // rows are skipped.
            if (!EmptyUtil.isNoEmpty(entryRowEntity.getLong("pid"))) {
                DynamicObjectCollection colls = (DynamicObjectCollection) model.getValue(baseField, i);
                Set<Long> collIds = getCollIds(colls);
                ids.addAll(collIds);
            }
        }
        return ids;
    }

    /**
     * <h2>判断被选对象集合是否被比选对象包含<h2/>
     * @param sets 比较集合
     * @param setBases 被比较集合
     * @return 第一个有问题的
     */
    public static Long checkExist(Set<Object> sets, Set<Long> setBases) {
        // Either set empty means nothing to report, so null is returned.
        if (EmptyUtil.isEmpty(sets) || EmptyUtil.isEmpty(setBases)) {
            return null;
        }
        Set<Long> setIds = new HashSet<>();
        // Values are normalised to Long through their string form, so Integer, Long or numeric
        // strings all compare equal.
        sets.forEach(s ->  setIds.add(Long.parseLong(String.valueOf(s))));
        // Returns the first base id not found; because setBases is a set, which id counts as first
        // depends on its iteration order.
        for (Long setBase : setBases) {
            if (!setIds.contains(setBase)) {
                return setBase;
            }
        }
        return null;
    }

    /**
     * <h2>给父分录设置子分录加和值后回写值<h2/>
     * @param model IDataModel
     * @param pids 父分录组织组（不为空）
     */
    public static void setCreditTypeParentAmt(IDataModel model, IFormView view, Set<Long> pids) {
        // Rows are expected in tree order: a parent row followed by its children. Children of
        // parents in pids are summed, and each parent's totals are written when the next parent
        // row is reached and once more after the loop.
        if (pids.size() == 0) {
            return;
        }
        int entryRowCount = model.getEntryRowCount("entry_type");
        int parentIdx = 0;
        Long tempPid = 0L;
        BigDecimal useAmt = BigDecimal.ZERO;
        BigDecimal preAmt = BigDecimal.ZERO;
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject rowEntity = model.getEntryRowEntity("entry_type",i);
            long pid = rowEntity.getLong("pid");
            //主数据
            if (EmptyUtil.isEmpty(pid)) {
                //上一父分录的子数据已加和完成,给父分录的额度和可用额度赋值
                if (EmptyUtil.isNoEmpty(tempPid) && useAmt.add(preAmt).compareTo(BigDecimal.ZERO) > 0) {
                    //设置已用额度、预占额度、可用额度
                    model.setValue("t_useamt", useAmt, parentIdx);
                    model.setValue("t_preamt", preAmt, parentIdx);
                    // Parent available = total − used − pre-occupied: total 1000 with children
                    // used 200 and 100 and pre-occupied 50 gives used 300, pre 50 and available
                    // 650.
                    model.setValue("t_avaramt", ((BigDecimal) model.getValue("t_totalamt",
                            parentIdx)).subtract(useAmt).subtract(preAmt), parentIdx);
                }
                // The new parent row starts fresh sums.
                parentIdx = i;
                useAmt = BigDecimal.ZERO;
                preAmt = BigDecimal.ZERO;
            } else {
                //说明为父分录的直接子分录
                tempPid = rowEntity.getLong("pid");
                //父分录不在待处理范围内则不累加
                if (!pids.contains(tempPid)) {
                    // Children of parents outside pids reset tempPid and add nothing.
                    tempPid = 0L;
                } else {
                    //分录加和
                    useAmt = useAmt.add((BigDecimal) model.getValue("t_useamt", i));
                    preAmt = preAmt.add((BigDecimal) model.getValue("t_preamt", i));
                }
            }
        }
        //将最后一个分录类型加和值回填(parentIdx最后一个为主分录)
        if (EmptyUtil.isNoEmpty(tempPid) && useAmt.add(preAmt).compareTo(BigDecimal.ZERO) > 0) {
            model.setValue("t_useamt", useAmt, parentIdx);
            model.setValue("t_preamt", preAmt, parentIdx);
            model.setValue("t_avaramt", ((BigDecimal)model.getValue("t_totalamt", parentIdx))
                    .subtract(useAmt).subtract(preAmt), parentIdx);
            view.updateView("t_avaramt", parentIdx);
        }
    }

    /**
     * <h2>获取添加提示信息<h2/>
     */
    public static String getMsg(Boolean isPre) {
        String msg = ResManager.loadKDString("占用", "CreditLimitHelper_15", "tmc-creditm-common");
        // Null is treated as false, so the plain occupation label is used.
        if (isPre != null && isPre) {
            msg = ResManager.loadKDString("预占", "CreditLimitHelper_16", "tmc-creditm-common");
        }
        return msg;
    }


    /**
     * <h2>获取分录的集合id<h2/>
     * @param colls DynamicObjectCollection
     * @param prop  字段
     * @return Set<Long>
     */
    public static Set<Long> getMultiPorpIds(DynamicObjectCollection colls, String prop) {
        Set<Long> setIds = new HashSet<>(colls.size());
        for (DynamicObject coll : colls) {
            DynamicObjectCollection propColls = coll.getDynamicObjectCollection(prop);
            // Every element must hold a record; the ids from all rows are merged into one set.
            Set<Long> propCollSet = propColls.stream()
                    .map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                    .collect(Collectors.toSet());
            setIds.addAll(propCollSet);
        }
        return setIds;
    }

    /**
     * <h2>生成pid<h2/>
     * 总额度大于0的分录生成新id作为父分录，其后的分录以其id作为pid
     * @param targetBill 目标单
     * @param entry 分录
     * @param totalField 总额度字段
     * @param tableName 数据库表名
     */
    public static void createTreePid(DynamicObject targetBill, String entry, String totalField,
                                     String tableName) {
        DynamicObjectCollection detailEntrys = targetBill.getDynamicObjectCollection(entry);
        // Rows with a positive total become parents; one new id is needed per parent.
        long count = detailEntrys.stream()
                .filter(o -> o.getBigDecimal(totalField).compareTo(BigDecimal.ZERO) > 0).count();
        if (EmptyUtil.isEmpty(count)) {
            // With no positive-total rows the entry collection is cleared.
            targetBill.getDynamicObjectCollection(entry).clear();
        }
        long[] ids = DBServiceHelper.genLongIds(tableName, (int) count);
        int i = 0;
        Long entryId = 0L;
        for (DynamicObject detailEntry : detailEntrys) {
            BigDecimal totalAmt = detailEntry.getBigDecimal(totalField);
            // Each positive row takes the next new id and becomes the current parent; the rows
            // after it get that id as pid. Totals 100, 0, 0, 50, 0 give ids a and b: row 1 id a,
            // rows 2–3 pid a, row 4 id b, row 5 pid b.
            if (totalAmt.compareTo(BigDecimal.ZERO) > 0 && i < ids.length) {
                entryId = ids[i];
                detailEntry.set("id", entryId);
                i++;
            } else {
                // Rows before the first parent get pid 0.
                detailEntry.set("pid", entryId);
            }
        }
    }

    /**
     * <h2>建造多基础资料的obj对象<h2/>
     * @param entity obj主对象
     * @param propName 属性名称
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, String propName, DynamicObject... objs) {
        // The item type of the multi-basedata property defines each element; the new collection
        // names entity as parent but is not set on it here.
        DynamicCollectionProperty collectionProp = (DynamicCollectionProperty)entity.getDynamicObjectType().getProperty(propName);
        DynamicObjectCollection collection = new DynamicObjectCollection(collectionProp
                .getDynamicCollectionItemPropertyType(), entity);
        for (DynamicObject obj : objs) {
            DynamicObject newObj = new DynamicObject(collectionProp.getDynamicCollectionItemPropertyType());
            // Both the record and its id column are filled so the element is usable before saving.
            newObj.set("fbasedataid", obj);
            newObj.set("fbasedataid_id", obj.getPkValue());
            collection.add(newObj);
        }
        return collection;
    }

    /**
     * <h2>校验授信额度的占用单是否有重复的单据<h2/>
     * @param creditUsePairs 额度，被扣占用单
     * @return 经过处理后可以返回的数据
     */
    public static List<Pair<DynamicObject, List<DynamicObject>>> checkRepeatCreditUses(List<Pair<DynamicObject, List<DynamicObject>>> creditUsePairs) {
        //扣占用单的集合
        List<DynamicObject> creditUseList = new ArrayList<>();
        // All usage records from every pair are flattened, so duplicates can be found across
        // limits.
        for (Pair<DynamicObject, List<DynamicObject>> creditUsePair: creditUsePairs) {
            creditUseList.addAll(creditUsePair.getRight());
        }
        //批量捞取授信数据
        DynamicObject [] creditLimitArr = TmcDataServiceHelper.load(creditUsePairs.stream()
                        .map(o -> o.getLeft().getLong("id")).toArray(), EntityMetadataCache.getDataEntityType(
                "cfm_creditlimit"));
        // Limits are reloaded in full and indexed by id for regrouping below.
        Map<Long, DynamicObject> creditLimitMap = Arrays.stream(creditLimitArr).collect(Collectors.toMap(o -> o.getLong("id"), o -> o));
        //按修改时间倒序排列占用单
        creditUseList = creditUseList.stream().sorted(Comparator.comparing(o-> o.getDate("modifytime"),
                Comparator.reverseOrder())).collect(Collectors.toList());
        //去除同一分录较旧的占用单
        Iterator<DynamicObject> useIters = creditUseList.iterator();
        Map<Long, Date> useDateMap = new HashMap<>(creditUseList.size());
        while (useIters.hasNext()) {
            DynamicObject creditUse = useIters.next();
            long sentryId = creditUse.getLong("sourcebillentryid");
            Date createTime = useDateMap.get(sentryId);
            // A later record survives only if its modifytime is not older than the kept one, so
            // ties stay and older records are removed from the list.
            if (createTime == null || createTime.compareTo(creditUse.getDate("modifytime")) <= 0) {
                useDateMap.put(sentryId, creditUse.getDate("modifytime"));
            } else {
                useIters.remove();
            }
        }
        //归组拼装
        Map<Long, List<DynamicObject>> creditUseMap = creditUseList.stream().collect(Collectors.groupingBy(o ->
                o.getDynamicObject("creditlimit").getLong("id")));
        List<Pair<DynamicObject, List<DynamicObject>>> newPairLists = new ArrayList<>(creditUseMap.size());
        for (Map.Entry<Long, List<DynamicObject>> creditUse: creditUseMap.entrySet()) {
            newPairLists.add(Pair.of(creditLimitMap.get(creditUse.getKey()), creditUse.getValue()));
        }

        return newPairLists;
    }

    /**
     * <h2>返回占用单的过滤条件<h2/>
     */
    public static QFilter getFilter(String entityName, Long pkId) {
        // Matches usage records of one business bill by its id and entity name.
        return  new QFilter("sourcebillid", "=", pkId).and(new QFilter("sourcetype", "=", entityName));
    }

    /**
     * <h2>校验授信额度单的总额度与占用额度情况<h2/>
     * 总额度 < 可用额度或者额度为负
     * @param creditLimit 授信额度单
     * @return 提示信息
     */
    public static String checkCreditLimitAmt(DynamicObject creditLimit) {
        // All four amounts must be non-null on the limit; the check flags any negative amount or
        // an available amount above the total.
        BigDecimal amt = creditLimit.getBigDecimal("totalamt");
        BigDecimal avarAmt = creditLimit.getBigDecimal("avaramt");
        BigDecimal useAmt = creditLimit.getBigDecimal("useamt");
        BigDecimal preUseAmt = creditLimit.getBigDecimal("preuseamt");
        //额度为负或可用额度超过总额度
        if (avarAmt.compareTo(BigDecimal.ZERO) < 0 ||
                useAmt.compareTo(BigDecimal.ZERO) < 0 ||
                preUseAmt.compareTo(BigDecimal.ZERO) < 0 ||
                avarAmt.compareTo(amt) > 0) {
            DynamicObject currency = creditLimit.getDynamicObject("currency");
            int amtPrecision = getAmtPrecision(currency);
            // Amounts are rounded half-up to the currency precision only for the message; an empty
            // string means the limit is consistent.
            return String.format(
                    ResManager.loadKDString("授信额度单%1$s处理结果异常：总授信额度%2$s，已用额度%3$s，预占额度%4$s，可用额度%5$s，请检查数据。",
                            "CreditLimitService_22", "tmc-creditm-common"), creditLimit.getString("number"),
                    amt.setScale(amtPrecision, RoundingMode.HALF_UP),
                    useAmt.setScale(amtPrecision, RoundingMode.HALF_UP),
                    preUseAmt.setScale(amtPrecision, RoundingMode.HALF_UP),
                    avarAmt.setScale(amtPrecision, RoundingMode.HALF_UP));
        }
        return "";
    }

    /**
     * 检查占用明细按授信额度汇总的占用额度、预占额度是否与授信额度单一致
     * @param creditlimitIds
     * @return
     */
    public static String checkCreditUseTotal(List<Long> creditlimitIds) {
        // Per-record net amounts: positive amounts minus returnamt, other amounts counted as zero;
        // only audited records count.
        DataSet creditUseDs = QueryServiceHelper.queryDataSet("checkCreditUseTotal","cfm_credituse",
                "creditlimit,case when amount>0 then amount-returnamt else 0 end amount,case when preamount>0 then preamount-returnamt else 0 end preamount",
                new QFilter[]{new QFilter("creditlimit", "in", creditlimitIds)
                        ,new QFilter("billstatus", "=",BillStatusEnum.AUDIT.getValue())}, null);
        DataSet totalUseDs = creditUseDs.groupBy(new String[]{"creditlimit"}).sum("amount").sum("preamount").finish();
        DataSet creditLimitDs = QueryServiceHelper.queryDataSet("getCreditlimit",
                "cfm_creditlimit", "id,number,useamt,preuseamt", new QFilter[]{new QFilter("id",
                        "in",creditlimitIds)}, null);
        // Left join keeps limits with no usage, and their missing sums become zero before
        // comparison.
        DataSet joinDs = creditLimitDs.leftJoin(totalUseDs).on("id", "creditlimit")
                .select(new String[]{"id", "number", "useamt", "preuseamt",
                        "case when amount is null then 0 else amount end amount",
                        "case when preamount is null then 0 else preamount end " +
                                "preamount"}).finish();
        // Returns the message for the first limit whose stored used or pre-occupied amount differs
        // from the usage totals; an empty string means all match.
        for (Row ds : joinDs) {
            if (ds.getBigDecimal("useamt").compareTo(ds.getBigDecimal("amount")) != 0 ||
                    ds.getBigDecimal("preuseamt").compareTo(ds.getBigDecimal("preamount")) != 0) {
                return String.format(ResManager.loadKDString("授信额度占用单%1$s的占用明细汇总占用额度为%2$s，预占额度%3$s，和授信额度单不一致，请检查",
                                "CreditLimitHelper_20", "tmc-creditm-common"),
                        ds.getString("number"), ds.getBigDecimal("amount"), ds.getBigDecimal("preamount"));
            }
        }
        return "";
    }

    /**
     * <h2>保存担保单被占用情况<h2/>
     * @param bills 单据
     */
    public static void saveGuaranteeUse(DynamicObject[] bills) {
        List<GuaranteeUseBean> gUseList = new ArrayList<>(bills.length);
        //清理的占用单ID
        List<Long> deleteBizIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            DynamicObjectCollection gContractDC = bill.getDynamicObjectCollection("entry_gcontract");
            // Bills without guarantee rows only get their existing guarantee usage cleared.
            if (EmptyUtil.isEmpty(gContractDC)) {
                deleteBizIds.add(billId);
                continue;
            }
            //占用单公用信息
            String srcBillType = bill.getDataEntityType().getName();
            String billNo = bill.getString("number");
            DynamicObject cParty = bill.getDynamicObject("bank");
            DynamicObject bizOrg = bill.getDynamicObject("org");
            DynamicObject bizCurrency = bill.getDynamicObject("currency");
            Date startDate = bill.getDate("startdate");
            Date endDate = bill.getDate("enddate");
            BigDecimal bizAmount = bill.getBigDecimal("totalamt");
            // One usage bean per guarantee row; the bill's org, currency, counterparty and dates
            // are copied into each, with empty text or 0 when the reference is missing.
            for (DynamicObject gc : gContractDC) {
                GuaranteeUseBean gUse = new GuaranteeUseBean();
                gUse.setSrcBillId(billId);
                gUse.setSrcBillType(srcBillType);
                gUse.setSrcBillNo(billNo);
                gUse.setgContractId(gc.getDynamicObject("gcontract").getLong("id"));
                gUse.setComment(gc.getString("gcomment"));
                gUse.setBizAmount(bizAmount);
                gUse.setgAmount(gc.getBigDecimal("gamount"));
                gUse.setgRatio(gc.getBigDecimal("gratio"));
                gUse.setExchrate(gc.getBigDecimal("gexchrate"));
                //占用信息
                gUse.setDebtOrgId(bizOrg == null ? 0L : bizOrg.getLong("id"));
                gUse.setDebtOrgText(bizOrg == null ? "" : bizOrg.getString("name"));
                gUse.setDebtCurrencyId(bizCurrency == null ? 0L : bizCurrency.getLong("id"));
                gUse.setCparty(cParty == null ?  "" : cParty.getString("name"));
                //占用开始+占用结束
                gUse.setDebtStartDate(startDate);
                gUse.setDebtEndDate(endDate);
                gUseList.add(gUse);
            }
        }
        //清除占用关系
        GuaranteeUseHelper.deleteGuaranteeUse(deleteBizIds);
        GuaranteeUseHelper.saveGuaranteeUse(gUseList);
    }

    /**
     * <h2>校验是否存在于某一项<h2/>
     */
    public static boolean checkGuaType(String guaType) {
        if (EmptyUtil.isEmpty(guaType)) {
            return false;
        }
        // The text is split on commas; it passes when any part equals one of the three guarantee
        // ways checked below.
        List<String> guarTypes = Arrays.asList(guaType.split(","));
        if (!guarTypes.contains(GuaranteeWayEnum.ENSURE.getValue())
        && !guarTypes.contains(GuaranteeWayEnum.MORTGAGE.getValue())
        && !guarTypes.contains(GuaranteeWayEnum.PLEDGE.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * <h2>校验是否存在于某一项<h2/>
     * @param guaType 字符串
     * @param gmGuaType list
     */
    public static boolean checkGuaType(List<String> guaType, List<String> gmGuaType) {
        if (EmptyUtil.isEmpty(guaType) || EmptyUtil.isEmpty(gmGuaType)) {
            return false;
        }
        // True on the first non-empty value that also appears in gmGuaType; null or empty values
        // are skipped.
        for (String type : guaType) {
            if (EmptyUtil.isEmpty(type) || !gmGuaType.contains(type)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * <h2>获取授信额度<h2/>
     */
    public static DynamicObject getCreditUseBill(Long billId, String billType, Long entryId) {
        // An empty entry id falls back to the bill id, for bills whose usage is recorded at header
        // level.
        entryId = EmptyUtil.isEmpty(entryId) ? billId : entryId;
        QFilter filter = new QFilter("sourcebillid", "=", billId)
                .and("sourcebillentryid", "=", entryId)
                .and("isrelease", "=", "0"); // 是否已释放
        if (EmptyUtil.isNoEmpty(billType)) {
            filter.and("sourcetype", "=", billType);
        }
        // Only unreleased records are read, newest first by createtime, at most one; null when
        // none exist.
        DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse",
                "id,credittype,org,currency,amount,preamount,returnamt,creditlimit,realamt,bizcreditamount,creditrate,creditratio",
                new QFilter[]{filter}, "createtime desc", 1); // 降序排列取最新
        return EmptyUtil.isNoEmpty(creditUses) ? creditUses[0] : null;
    }

    /**
     * <h2>校验授信额度使用信息<h2/>
     * @param useBean 授信额度占用参数
     * @return 提醒
     */
    public static String checkBean(CreditLimitUseBean useBean) {
        StringBuilder str = new StringBuilder();
        // Lists the keys of missing required fields, comma separated; an empty string means the
        // bean is complete.
        if (EmptyUtil.isEmpty(useBean.getOrgId())) {
            str.append("org").append(",");
        }
        if (EmptyUtil.isEmpty(useBean.getCurrencyId())) {
            str.append("currency").append(",");
        }
        if (EmptyUtil.isEmpty(useBean.getBizAmt())) {
            str.append("bizamt").append(",");
        }
        return EmptyUtil.isEmpty(str) ? str.toString() : str.substring(0, str.length() - 1);
    }


    /**
     * <h2>计算授信额度比例<h2/>
     */
    public static void creditPartUse(CreditLimitUseBean useBean, BigDecimal avaAmt, BigDecimal rate,
                                     DynamicObject currency) {
        // Available amount is converted back by dividing by the rate at the currency precision; a
        // zero rate makes BigDecimal throw ArithmeticException.
        BigDecimal realAmt = avaAmt.divide(rate, currency.getInt("amtprecision"), RoundingMode.HALF_DOWN);
        BigDecimal bizAmt = useBean.getBizAmt();
        // Ratio is kept to 8 decimals and stored as a percentage: available 500, rate 2, precision
        // 2 and business 1000 give 250.00, then 0.25000000 and 25.00000000.
        BigDecimal ratio  = realAmt.divide(bizAmt, 8, RoundingMode.HALF_DOWN);
        useBean.setCreditRatio(ratio.multiply(Constants.ONE_HUNDRED));
    }


    /**
     * <h2>查询授信额度单据<h2/>
     * @param billId 单据ID
     * @param billType 单据类型
     * @param entryId 分录ID
     * @param selectFields 选择的字段值
     * @return 授信额度占用单
     */
    public static DynamicObjectCollection queryCreditUses(Long billId, String billType, Long entryId, String selectFields) {
        // Filters by source bill, plus type and entry when given, and keeps only unreleased
        // records on limits that are not closed.
        QFilter filter = new QFilter("sourcebillid", "=", billId);
        if (EmptyUtil.isNoEmpty(billType)) {
            filter.and(new QFilter("sourcetype", "=", billType));
        }
        if (EmptyUtil.isNoEmpty(entryId)) {
            filter.and(new QFilter("sourcebillentryid", "=", entryId));
        }
        filter.and(new QFilter("isrelease", "=", "0"));
        filter.and(new QFilter("creditlimit.isclose", "=", "0"));
        if (EmptyUtil.isEmpty(selectFields)) {
            selectFields = "creditlimit,currency,amount,preamount,returnamt,realamt,sourcebillid,sourcebillentryid";
        }
        return QueryServiceHelper.query("cfm_credituse", selectFields,
                new QFilter[]{filter});
    }

    /**
     * <h2>删除老的授信额度占用记录<h2/>
     */
    public static void delOldCreditUse(List<DynamicObject> creditUses) {
        Set<Long> useIds = new HashSet<>();
        for (DynamicObject creditUse : creditUses) {
            long sourceBillId = creditUse.getLong("sourcebillid");
            long sourceBillEntryId = creditUse.getLong("sourcebillentryid");
            // A record is deleted when another saved-status record exists for the same source bill
            // and entry; ids are collected so one delete call removes them all.
            DynamicObjectCollection bills = QueryServiceHelper.query("cfm_credituse",
                    "id",
                    new QFilter[]{new QFilter("sourcebillid", "=", sourceBillId), new QFilter(
                            "sourcebillentryid", "=", sourceBillEntryId),
                            new QFilter("id", "!=", creditUse.getPkValue()),
                            new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue())});
            if (EmptyUtil.isNoEmpty(bills)) {
                useIds.add(creditUse.getLong("id"));
            }
        }
        if (!useIds.isEmpty()) {
            DeleteServiceHelper.delete("cfm_credituse", new QFilter[]{new QFilter("id", "in", useIds)});
        }
    }

    /**
     * 统计id集合的额度
     * @param detailAmtMap 统计所有的额度
     * @param collIds id集合
     * @return {@link Pair}
     */
    public static Pair<BigDecimal,BigDecimal> getSumAmt(Map<Long, Pair<BigDecimal,BigDecimal>> detailAmtMap, Set<Long> collIds) {
        //累加和
        BigDecimal preAmt = BigDecimal.ZERO;
        BigDecimal useAmt = BigDecimal.ZERO;
        // Ids missing from the map count as zero; the left values of the pairs are summed into the
        // first result and the right values into the second.
        for (Long collId: collIds) {
            Pair<BigDecimal, BigDecimal> amtPair = detailAmtMap.getOrDefault(collId, Pair.of(BigDecimal.ZERO,BigDecimal.ZERO));
            preAmt = preAmt.add(amtPair.getLeft());
            useAmt = useAmt.add(amtPair.getRight());
        }
        return Pair.of(preAmt,useAmt);
    }

    /**
     * <h2>获取银行过滤条件<h2/>
     * @param bank 授信机构
     * @param bankType 授信机构类型
     */
    public static QFilter getBankFilter(DynamicObject bank, String bankType) {
        //默认按授信机构类型和授信机构过滤
        QFilter filter = new QFilter("banktype", "=", bankType);
        //为机构
        Object bankId = bank.getPkValue();
        // For FINORG institutions that are banks and have a bank category, every institution in
        // that category is accepted, and the financing-type condition is dropped.
        if (CreditFinTypeEnum.FINORG.getValue().equals(bankType)) {
            bank = TmcDataServiceHelper.loadSingleFromCache(bank.getPkValue(),
                    "bd_finorginfo", "finorgtype,bank_cate");
            if (EmptyUtil.isNoEmpty(bank)
                    && bank.getDynamicObject("finorgtype") != null
                    && "0".equals(bank.getDynamicObject("finorgtype").getString("type"))
                    && bank.getDynamicObject("bank_cate") != null) {
                //银行类别不为空
                DynamicObject bankCate = bank.getDynamicObject("bank_cate");
                DynamicObjectCollection fins = QueryServiceHelper.query("bd_finorginfo", "id",
                        new QFilter[]{new QFilter("bank_cate", "=", bankCate.getPkValue())});
                if (EmptyUtil.isNoEmpty(fins)) {
                    Set<Long> ids = fins.parallelStream().map(o -> o.getLong("id")).collect(Collectors.toSet());
                    return new QFilter("bank", "in", ids);
                }
            }
        }
        // Default filter matches the financing type and the exact institution, and is also used
        // when the category lookup finds no institutions.
        return filter.and(new QFilter("bank", "=", bankId));
    }


}
