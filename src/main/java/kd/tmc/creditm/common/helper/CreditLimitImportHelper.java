/*
 * Prepares and checks one imported credit limit row, held as a map of field names to strings and
 * fastjson objects. setData fills defaults and derives guarantee amounts, verifyData checks the
 * credit type and the org and type share entries, and buildTree gives share entries ids and parent
 * ids. VerifyEntryOrg casts isgrouplimit to Boolean without a null check, so it relies on setData
 * having defaulted a missing key, and buildTree reads the credit type number that verifyHeadData
 * requires. Every failure goes through throwException, which raises KDBizException and stops the
 * row.
 */
package kd.tmc.creditm.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 授信额度导入
 */
public class CreditLimitImportHelper {
    // 设值
    public static void setData(Map<String, Object> rowdata) {
        Object createOrg = rowdata.get("createorg");
        // createorg falls back to org when it is null or empty per EmptyUtil.
        if (createOrg == null || EmptyUtil.isEmpty(createOrg)) {
            rowdata.put("createorg", rowdata.get("org"));
        }
        // Only a missing key is defaulted; a key that is present keeps its value.
        boolean isGroupLimit = rowdata.containsKey("isgrouplimit");
        if (!isGroupLimit) {
            rowdata.put("isgrouplimit", Boolean.FALSE);
        }
        BigDecimal totalamt = BigDecimal.ZERO;
        try {
            // totalamt arrives as text; a null value or a non-numeric text such as "abc" is
            // reported as an illegal total.
            totalamt = new BigDecimal(((String) rowdata.get("totalamt")).trim());
        } catch (NumberFormatException | NullPointerException e) {
            throwException(ResManager.loadKDString("总授信额度非法","CreditLimitBatchImportPlugin_13","tmc-creditm-opplugin"));
        }
        JSONArray gcontractEntries = (JSONArray) rowdata.get("entry_gcontract");
        if (gcontractEntries != null && gcontractEntries.size() > 0) {
            // 总额度 * 比例 / 100
            for (Object gcontractEntry : gcontractEntries) {
                JSONObject gcontractEntryJson = (JSONObject) gcontractEntry;
                BigDecimal gratio = BigDecimal.ZERO;
                try {
                    // fastjson converts the ratio, and text that does not parse as a number is
                    // reported as an illegal guarantee ratio.
                    gratio = gcontractEntryJson.getBigDecimal("gratio");
                } catch (NumberFormatException e) {
                   throwException(ResManager.loadKDString("担保比例非法","CreditLimitBatchImportPlugin_12","tmc-creditm-opplugin"));
                }
                if (!EmptyUtil.isEmpty(gratio)) {
                    // gamount = totalamt * gratio / 100 at 6 decimals, half-up: total 1000 and
                    // ratio 12.5 give 125.000000.
                    gcontractEntryJson.put("gamount", totalamt.multiply(gratio).divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP));
                } else {
                    throwException(ResManager.loadKDString("担保比例不能为空","CreditLimitBatchImportPlugin_11","tmc-creditm-opplugin"));
                }
            }
        }
    }
    // 校验数据
    public static  void verifyData(Map<String, Object> rowdata) {
        // The head check runs first, so a missing credit type is reported before the share entries
        // are examined.
        verifyHeadData(rowdata);
        VerifyEntryOrg(rowdata);
        VerifyEntryType(rowdata);
    }

    private static  void verifyHeadData(Map<String, Object> rowdata) {
        //授信类别
        JSONObject creditType = (JSONObject) rowdata.get("credittype");
        if (creditType == null) {
           throwException(ResManager.loadKDString("授信类别不能为空","CreditLimitBatchImportPlugin_14","tmc-creditm-opplugin"));
        }
    }
    /**类别共享校验*/
    private static  void VerifyEntryType(Map<String, Object> rowdata) {
        JSONObject creditType = (JSONObject) rowdata.get("credittype");
        if (creditType == null) {
            return;
        }
        String creditTypenum = creditType.getString("number");
        //判断授信类别是否为综合授信
        DynamicObject credittypeDo = TmcDataServiceHelper.loadSingleFromCache("cfm_credittype",
            "iscomprehensive", new QFilter[]{new QFilter("number", "=", creditTypenum)});
        if (credittypeDo == null) {
            throwException(ResManager.loadKDString("授信类别【%s】不存在","CreditLimitBatchImportPlugin_1","tmc-creditm-opplugin"), creditTypenum);
        }

        boolean isComprehensive = credittypeDo.getBoolean("iscomprehensive");
        //不是综合授信，特殊校验
        if (!isComprehensive) {
            JSONArray typeEntries = (JSONArray) rowdata.get("entry_type");
            int size = typeEntries == null ? 0 : typeEntries.size();
            if (size == 0) {
                throwException(ResManager.loadKDString("授信类别为专项授信时，类别共享分录不能为空","CreditLimitBatchImportPlugin_7","tmc-creditm-opplugin"));
            } else if (size > 1) {
                throwException(ResManager.loadKDString("授信类别为专项授信时，类别共享分录不能有多条","CreditLimitBatchImportPlugin_8","tmc-creditm-opplugin"));
            } else {
                JSONObject type = typeEntries.getJSONObject(0);
                String typeNumber = type.getJSONObject("t_credittype").getString("number");
                // A comma in the number marks a multi-selection.
                if (typeNumber.contains(",")) {
                    throwException(ResManager.loadKDString("授信类别为专项授信时，类别共享分录的授信类别只能单选","CreditLimitBatchImportPlugin_9","tmc-creditm-opplugin"));
                }
                if (!StringUtils.equals(creditTypenum, typeNumber)) {
                    throwException(ResManager.loadKDString("授信类别为专项授信时，类别共享分录的授信类别必须和授信类别一致","CreditLimitBatchImportPlugin_10","tmc-creditm-opplugin"));
                }
            }
        }
    }

    /**组织共享校验*/
    private static  void VerifyEntryOrg(Map<String, Object> rowdata) {
        // 是否集团授信
        boolean isGroupLimit = (Boolean)rowdata.get("isgrouplimit");
        // 组织共享方式
        String orgShareType = (String)rowdata.get("orgsharetype");
        boolean isGroupAndDownShare = (isGroupLimit && OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType));
        JSONArray orgEntries = (JSONArray) rowdata.get("entry_org");
        // At least one org entry is required, whatever the group setting.
        if (orgEntries == null || orgEntries.size() == 0) {
            throwException(ResManager.loadKDString("组织共享分录不能为空","CreditLimitBatchImportPlugin_2","tmc-creditm-opplugin"));
        }
        // A non-group limit must have exactly one org entry, and its org number must equal the
        // head org number.
        if (!isGroupLimit) {
            // 非集团授信组织共享分录只能有一条，并且必须和授信主体一样
            if (orgEntries.size() > 1) {
                throwException(ResManager.loadKDString("非集团授信，只能添加一条组织共享记录","CreditLimitBatchImportPlugin_5","tmc-creditm-opplugin"));
            }
            JSONObject orgEntry = (JSONObject) orgEntries.get(0);
            JSONObject oorg = orgEntry.getJSONObject("o_org");
            JSONObject org = (JSONObject)rowdata.get("org");
            String oOrgNumber = oorg.getString("number");
            String orgNumber = org.getString("number");
            if (!StringUtils.equals(oOrgNumber, orgNumber)) {
                throwException(ResManager.loadKDString("非集团授信,组织共享记录的资金组织必须和授信主体相同","CreditLimitBatchImportPlugin_6","tmc-creditm-opplugin"));
            }
        }
        // For a group limit shared downward, every org entry must name one org, so a number such
        // as 01,02 is rejected.
        if (isGroupAndDownShare) {
            //集团授信并且组织共享方式是向下共享时，组织共享分录资金组织只能单选
            for (Object orgEntryObj : orgEntries) {
                JSONObject orgEntry = (JSONObject) orgEntryObj;
                JSONObject oorg = orgEntry.getJSONObject("o_org");
                String oOrgNumber = oorg.getString("number");
                if (oOrgNumber.contains(",")) {
                    throwException(ResManager.loadKDString("集团授信并且组织共享方式为向下共享时,组织共享记录的资金组织只能单选","CreditLimitBatchImportPlugin_4","tmc-creditm-opplugin"));
                }
            }
        }
    }

    //构造树
    private static  void buildTree(JSONArray entrys, String field) {
        // Maps each member number of a multi-select entry to that entry's id; it is filled while
        // iterating, so a parent must come before its children in the array.
        Map<String, Long> map = new HashMap<>(16);
        for (Object entry : entrys) {
            JSONObject jsonObject = (JSONObject) entry;
            JSONObject fieldValue = jsonObject.getJSONObject(field);
            String number = fieldValue.getString("number");
            String[] split = number.split(",");
            // Multi-select entries become top-level nodes and get no pid; if two list the same
            // number, the later one wins in the map.
            if (split.length > 1) { // 如果是多选,设为顶层
                long globalId = DBServiceHelper.genGlobalLongId();
                Long id = jsonObject.getLong("id");
                // A newly generated global id is used only when the entry has no id of its own.
                if (EmptyUtil.isEmpty(id)) {
                    id = globalId;
                }
                jsonObject.put("id", id);
                for (String s : split) {
                    map.put(s, id);
                }
                continue;// 顶层分录处理完成
            }
            // After an entry 01,02 with id 100, a later entry 02 gets pid 100 and an entry 03 gets
            // pid 0.
            Long parentId = map.get(split[0]);
            //否则为子节点,如果未获取到父节点,也给父节点id 0,防止未有父节点数据会存id为null
            jsonObject.put("pid", EmptyUtil.isEmpty(parentId) ? 0L : parentId);
            long globalId = DBServiceHelper.genGlobalLongId();
            Long id = jsonObject.getLong("id");
            if (EmptyUtil.isEmpty(id)) {
                id = globalId;
            }
            jsonObject.put("id", id);
        }
    }

    /**构造分录树*/
    public static  void buildTree(Map<String, Object> rowdata) {
        String orgShareType = (String)rowdata.get("orgsharetype");
        JSONObject credittype = (JSONObject) rowdata.get("credittype");
        // 是否向下共享
        boolean isDownShare = (OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType));
        JSONArray orgEntrys = (JSONArray) rowdata.get("entry_org");
        JSONArray typeEntrys = (JSONArray) rowdata.get("entry_type");
        // With downward sharing, org entries are left flat and get no id or pid here.
        if (!isDownShare) {
            buildTree(orgEntrys, "o_org");
        }
        // 判断授信类别是否为综合授信
        DynamicObject credittypeDo = TmcDataServiceHelper.loadSingleFromCache("cfm_credittype",
            "iscomprehensive", new QFilter[]{new QFilter("number", "=", credittype.getString("number"))});
        boolean isComprehensive = credittypeDo.getBoolean("iscomprehensive");
        // Only comprehensive credit types with type entries present get a type tree.
        if (isComprehensive && typeEntrys != null) {
            buildTree(typeEntrys, "t_credittype");
        }
    }
    /**
     * @param format 消息字符串
     * @param args   填充消息对象
     * @Description 抛出运行时异常
     */
    public static  void throwException(String format, Object... args) {
        // args fill the format's placeholders through String.format, such as the %s that takes an
        // unknown credit type number.
        throw new KDBizException(String.format(format,args));
    }

}
