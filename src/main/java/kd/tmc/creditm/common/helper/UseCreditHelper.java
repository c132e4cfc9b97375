/*
 * Static helpers that read credit-use records ("cfm_use_credit") and the per-business-type use
 * configurations ("creditm_useconfig") that govern them. Configurations are looked up from cache
 * and only when enabled. The configuration then drives access to the business bill: getSelectProps
 * maps logical fields to property names, getBizBill turns those names into a select list, and
 * getBizQfilter turns the stored JSON filter plus the org field into a query. Credit amounts come
 * either from a configured bill property or from a plugin class loaded by name. The remaining
 * helpers validate an entry row, detect clashing lock codes, and compute the amount still held by
 * lock records.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.amount.ICreditAmount;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Every member is static, and the logger is the only field.
 */
public class UseCreditHelper {
    /**
     * Used only to record reflection failures while loading an amount plugin, just before they are
     * rethrown.
     */
    private static final Log logger = LogFactory.getLog(UseCreditHelper.class);

    /**
     * Column list shared by the loaders below, so callers get the same set of properties whether
     * they load by id, unique code or group.
     */
    public static String getSelectProperties() {
        return String.join(",", "id", "description", "finorginfo", "credittype", "changetype", "remark", "creditprop", "lockamount", "creditbusinesstype", "creditproduct", "businesscode", "expiredate", "startdate", "currency", "creditamount", "businessamount", "contractno", "creditrate", "releaseamount", "bindid", "discreditamount", "amountreleased", "creditcurrency", "org", "curcyamountreleased", "bizentryid", "billstatus", "billno", "rootid", "businesscode", "bizdate", "registrant", "groupid", "uniquecode", "bizbilltype");
    }

    public static DynamicObject loadSingleUseCreditById(Long useCreditId) {
        return BusinessDataServiceHelper.loadSingle(useCreditId, "cfm_use_credit", getSelectProperties());
    }

    public static DynamicObject loadSingleUseCreditByUniqueCode(String uniqueCode) {
        return BusinessDataServiceHelper.loadSingle("cfm_use_credit", getSelectProperties(), new QFilter("uniquecode", "=", uniqueCode).toArray());
    }

    /**
     * Unlike loadSingleUseCreditByUniqueCode, no select list is passed here, so the record is
     * loaded with all its properties.
     */
    public static DynamicObject loadUseCreditByUniqueCode(String uniqueCode) {
        return BusinessDataServiceHelper.loadSingle("cfm_use_credit", new QFilter("uniquecode", "=", uniqueCode).toArray());
    }

    /**
     * A group id can cover several credit-use records, so this returns an array rather than a
     * single object.
     */
    public static DynamicObject[] loadUseCreditsByGroupId(String groupId) {
        return BusinessDataServiceHelper.load(EntityMetadataCache.getDataEntityType("cfm_use_credit").getName(), getSelectProperties(), new QFilter("groupid", "=", groupId).toArray());
    }

    /**
     * Matches on the configuration's own biztypenum field. getUseConfigFromType below matches on
     * the number of the referenced biztype instead.
     */
    public static DynamicObject getUseConfig(String bizTypeNum) {
        return TmcDataServiceHelper.loadSingleFromCache("creditm_useconfig", new QFilter[]{new QFilter("biztypenum", "=", bizTypeNum), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
    }

    public static DynamicObject getUseConfigFromType(String bizType) {
        return TmcDataServiceHelper.loadSingleFromCache("creditm_useconfig", new QFilter[]{new QFilter("biztype.number", "=", bizType), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
    }

    public static QFilter getBizQfilter(DynamicObject config, DynamicObject org) {
        // "1!=1" yields a filter that matches nothing
        if (EmptyUtil.isAnyoneEmpty(config, org)) {
            return QFilter.of("1!=1");
        } else {
            String filterCon = config.getString("filtercon_tag");
            if (EmptyUtil.isEmpty(filterCon)) {
                return QFilter.of("1!=1");
            } else {
                DynamicObjectCollection entitys = config.getDynamicObjectCollection("entryentity");
                // The configuration must have an entry row whose field is "org". Without one,
                // get() throws NoSuchElementException.
                DynamicObject entry = entitys.stream().filter(o -> "org".equals(o.getString("field"))).findFirst().get();
                String orgProp = entry.getString("fieldname");
                DynamicObject bizType = config.getDynamicObject("biztype");
                // The configured condition is stored as a JSON string and is rebuilt against the
                // metadata of the business entity named by biztype.
                FilterCondition condition = SerializationUtils.fromJsonString(filterCon, FilterCondition.class);
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(bizType.getString("number"));
                QFilter filter = getFilter(dataType, condition);
                // The org is matched by primary key on whichever bill property the "org" entry row
                // names.
                return filter.and(new QFilter(orgProp, "=", org.getPkValue()));
            }
        }
    }

    public static QFilter getFilter(MainEntityType dataType, FilterCondition condition) {
        // FilterBuilder translates the deserialized condition into a query filter, using the
        // entity metadata to resolve the property names.
        FilterBuilder fb = new FilterBuilder(dataType, condition, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }

    public static DynamicObject getBizBill(DynamicObject config, Object bizId) {
        DynamicObject bizType = config.getDynamicObject("biztype");
        Map<String, String> selectProps = getSelectProps(config);
        List<String> fields = new ArrayList<>();
        // Header values and entry-row values share one map. "creditot" and "credittype" can only
        // be set by entry rows, since getSelectProps fills no header keys with those names.
        fields.addAll(Arrays.asList(selectProps.get("billnoprop"), selectProps.get("currencyprop"), selectProps.get("creditprop"), selectProps.get("amtprop"), selectProps.get("startdateprop"), selectProps.get("enddateprop"), selectProps.get("creditot"), selectProps.get("credittype")));
        // For the bond loan type, the investor type on the credit entry is also read. For example,
        // a creditentry of "entry" adds the field "entry.e_investortype".
        if ("cfm_loanbill_bond".equals(config.getString("biztypenum"))) {
            String investortypeprop = selectProps.get("creditentry") + ".e_investortype";
            fields.add(investortypeprop);
        }

        String sels = fields.stream().collect(Collectors.joining(","));
        return TmcDataServiceHelper.loadSingle(bizId, bizType.getString("number"), sels);
    }

    public static Map<String, String> getSelectProps(DynamicObject config) {
        Map<String, String> propMap = new HashMap<>();
        // The header properties are written first, so an entry row whose field repeats one of
        // these keys overwrites the header value.
        propMap.put("billnoprop", config.getString("billnoprop"));
        propMap.put("creditprop", config.getString("creditprop"));
        propMap.put("creditentry", config.getString("creditentry"));
        propMap.put("amtprop", config.getString("amtprop"));
        propMap.put("currencyprop", config.getString("currencyprop"));
        propMap.put("startdateprop", config.getString("startdateprop"));
        propMap.put("enddateprop", config.getString("enddateprop"));
        DynamicObjectCollection entitys = config.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = entitys.iterator();

        // per field: name, "_T" type and "_P" property
        while (iterator.hasNext()) {
            DynamicObject entity = iterator.next();
            // For example, an entry row with field "org" produces the keys "org", "org_T" and
            // "org_P", holding its fieldname, fieldtype and fieldprop respectively.
            propMap.put(entity.getString("field"), entity.getString("fieldname"));
            propMap.put(entity.getString("field") + "_T", entity.getString("fieldtype"));
            propMap.put(entity.getString("field") + "_P", entity.getString("fieldprop"));
        }

        return propMap;
    }

    public static BigDecimal getCreditAmount(DynamicObject config, DynamicObject bizBill) {
        String amtProp = config.getString("amtprop");
        String amtPlugin = config.getString("amountplugin");
        // When no plugin is configured, the amount is read straight from the bill property named
        // by amtprop.
        if (EmptyUtil.isEmpty(amtPlugin)) {
            return bizBill.getBigDecimal(amtProp);
        } else {
            ICreditAmount service = null;

            try {
                // A new plugin instance is created through its no-arg constructor on every call.
                // The cast sits inside the try, so a class that does not implement ICreditAmount
                // is reported like a missing class: it is logged, then wrapped in KDBizException.
                service = (ICreditAmount) Class.forName(amtPlugin).newInstance();
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new KDBizException(e.toString());
            }

            return service.getCreditAmount(bizBill);
        }
    }

    public static Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject config, DynamicObject bizBill) {
        Map<Long, BigDecimal> repayAmountMap = new HashMap<>();
        String amtPlugin = config.getString("amountplugin");
        // Per-entry amounts come only from a plugin, so without one the caller gets an empty map
        // rather than null.
        if (EmptyUtil.isEmpty(amtPlugin)) {
            return repayAmountMap;
        } else {
            ICreditAmount service = null;

            try {
                service = (ICreditAmount) Class.forName(amtPlugin).newInstance();
            } catch (Exception e) {
                logger.error(e.getMessage());
                throw new KDBizException(e.toString());
            }

            return service.getEntryCreditAmount(bizBill);
        }
    }

    public static String checkRow(DynamicObject row) {
        // Messages are concatenated in check order, and an empty result means the row passed every
        // check.
        StringBuilder errorMessage = new StringBuilder();
        if (EmptyUtil.isEmpty(row.getDynamicObject("finorginfo"))) {
            errorMessage.append(ResManager.loadKDString("请先填写金融机构。", "UseCreditCheckUtil_0", "tmc-creditm-formplugin"));
        }

        if (EmptyUtil.isEmpty(row.getBigDecimal("creditamount"))) {
            errorMessage.append(ResManager.loadKDString("请先填写占用授信金额。", "UseCreditCheckUtil_2", "tmc-creditm-formplugin"));
        }

        // An expiry date is required only for rows whose business bill type is "other".
        if ("other".equals(row.getString("bizbilltype")) && EmptyUtil.isEmpty(row.getDate("expiredate"))) {
            errorMessage.append(ResManager.loadKDString("请先填写到期日期。", "UseCreditCheckUtil_3", "tmc-creditm-formplugin"));
        }

        if (EmptyUtil.isEmpty(row.getDynamicObject("currency"))) {
            errorMessage.append(ResManager.loadKDString("请先填写币种。", "UseCreditCheckUtil_4", "tmc-creditm-formplugin"));
        }

        // For example, a credit amount of 120 against a business amount of 100 gives compareTo 1,
        // which adds the message.
        if (row.getBigDecimal("creditamount").compareTo(row.getBigDecimal("businessamount")) > 0) {
            errorMessage.append(ResManager.loadKDString("占用授信金额不能大于业务金额。", "UseCreditCheckUtil_5", "tmc-creditm-formplugin"));
        }

        return errorMessage.toString();
    }

    public static boolean checkCodeExist(String businessCode, String uniqueCode) {
        // The current record is excluded by its unique code, so re-saving a record does not count
        // as a clash with itself. Only lock records of bill type "other" are considered.
        QFilter qFilter = (new QFilter("businesscode", "=", businessCode)).and(new QFilter("changetype", "=", UseCreditChangeTypeEnum.LOCK.getValue())).and(new QFilter("uniquecode", "!=", uniqueCode)).and(new QFilter("bizbilltype", "=", "other"));
        return TmcDataServiceHelper.exists("cfm_use_credit", qFilter.toArray());
    }

    public static boolean checkbillisLegal(DynamicObject org, String bizBillType, Long billId, long bizEntryId) {
        // Bills of type "other" are accepted without any lookup.
        if ("other".equals(bizBillType)) {
            return true;
        } else {
            DynamicObject config = TmcDataServiceHelper.loadSingleFromCache("creditm_useconfig", new QFilter[]{new QFilter("biztypenum", "=", bizBillType), new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
            if (EmptyUtil.isEmpty(config)) {
                return false;
            } else {
                // When the configuration has no stored filter, this returns the match-nothing
                // filter, so the existence check below yields false.
                QFilter bizQfilter = getBizQfilter(config, org);
                DynamicObject bizType = config.getDynamicObject("biztype");
                String creditProp = config.getString("creditprop");
                String creditEntry = config.getString("creditentry");
                // The bill must satisfy the configured filter and org, have the given id, and have
                // creditProp equal to 0. When a credit entry is configured, the entry property
                // must also equal bizEntryId.
                bizQfilter.and(new QFilter("id", "=", billId));
                if (EmptyUtil.isEmpty(creditEntry)) {
                    bizQfilter.and(new QFilter(creditProp, "=", 0));
                } else {
                    bizQfilter.and(new QFilter(creditProp, "=", 0)).and(creditEntry, "=", bizEntryId);
                }

                return TmcDataServiceHelper.exists(bizType.getString("number"), new QFilter[]{bizQfilter});
            }
        }
    }

    public static Map<Long, BigDecimal> getCreditAmtMap(Set<Long> creditBindIds) {
        // Ids that are not lock records, or are not found, are simply absent from the result.
        // Because ids are unique, toMap meets no duplicate keys.
        DynamicObjectCollection creditUseBills = QueryServiceHelper.query("cfm_use_credit", "id,creditamount,businessamount,amountreleased", new QFilter[]{new QFilter("changetype", "=", UseCreditChangeTypeEnum.LOCK.getValue()), new QFilter("id", "in", creditBindIds)});
        // remaining amount per lock bill: business amount minus amount already released
        return creditUseBills.parallelStream().collect(Collectors.toMap(e -> e.getLong("id"),
                o -> o.getBigDecimal("businessamount").subtract(o.getBigDecimal("amountreleased"))));
    }
}
