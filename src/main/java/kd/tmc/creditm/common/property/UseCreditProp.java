/*
 * Holds the string keys used by the credit-use bill: field names, title-row field names, entity
 * and table names, operation and button keys, and the app and resource identifiers. It only
 * declares public static final constants, so code reads them as UseCreditProp.X instead of
 * repeating literals. Extending TmcBillDataProp means any public static keys declared there are
 * also reachable through this class, by Java's static member inheritance. Changing a value here
 * changes every lookup that uses the constant, so values must stay equal to the keys they name.
 */
package kd.tmc.creditm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

public class UseCreditProp extends TmcBillDataProp {
    //基础信息
    public static final String ORG = "org";
    public static final String COMPANYDY = "companydy";
    public static final String REGISTRANT = "registrant";
    public static final String BIZ_DATE = "bizdate";
    public static final String DESCRIPTION = "description";
    public static final String FIN_ORG_INFO = "finorginfo";
    public static final String BANKTYPE = "banktype";
    public static final String BUSINESS_CODE = "businesscode";
    @Deprecated
    public static final String CREDIT_BUSINESS_TYPE = "creditbusinesstype";
    public static final String CREDITPRODUCT = "creditproduct";
    public static final String CREDIT_PROP = "creditprop";
    public static final String REMARK = "remark";
    public static final String START_DATE = "startdate";
    public static final String EXPIRE_DATE = "expiredate";
    public static final String CURRENCY = "currency";
    //金额、释放、变更及合同相关字段
    public static final String BUSINESS_AMOUNT = "businessamount";
    public static final String CREDIT_TYPE = "credittype";
    public static final String CREDIT_AMOUNT = "creditamount";
    public static final String DISCREDIT_AMOUNT = "discreditamount";
    public static final String CREDIT_RATE = "creditrate";
    public static final String RELEASE_AMOUNT = "releaseamount";
    /**
     * The constant name is spelled as it stands, but only the value "curcyamountreleased" reaches
     * lookups, so renaming the constant alone leaves behavior unchanged.
     */
    public static final String CUR_CY_AMOUNTR_ELEASED = "curcyamountreleased";
    public static final String AMOUNT_RELEASED = "amountreleased";
    public static final String CHANGE_TYPE = "changetype";
    public static final String CONTRACT_NO = "contractno";
    public static final String CREDIT_CURRENCY = "creditcurrency";
    public static final String BILL_NO = "billno";
    public static final String BILL_STATUS = "billstatus";
    public static final String LOCK_AMOUNT = "lockamount";
    public static final String ROOTID = "rootid";
    public static final String BIND_ID = "bindid";
    public static final String GROUP_ID = "groupid";
    public static final String UNIQUE_CODE = "uniquecode";

    //标题行字段
    public static final String CONTRACTNO_TILE = "contractnotile";
    public static final String FIN_ORG_INFO_TILE = "finorginfotile";
    public static final String CREDIT_TYPE_TILE = "credittypetile";
    public static final String CREDIT_BUSINESS_TYPE_TILE = "creditbusinesstypetile";
    public static final String CURRENCY_TILE = "currencytile";

    //应用标识
    public static final String APP_ID = "creditm";

    public static final String TMC_CFM_FORM_PLUGIN = "tmc-creditm-formplugin";
    //表名
    public static final String TABLE_NAME = "t_cfm_use_credit";
    public static final String USE_CREDIT_ENTITY_NAME = "cfm_use_credit";
    public static final String USE_CREDIT_DYNAMIC_ENTITY_NAME = "cfm_use_credit_dynamic";
    //操作类型
    public static final String OPERATE_TYPE = "operateType";
    //新建按钮
    public static final String NEW_BTN = "tblnew";
    public static final String USE_CREDIT_ID = "useCreditId";
    //解授信按钮
    public static final String RELEASE_BTN = "release";
    
    /**
     * ENTRY_USECREDITDETAILS holds the same "usecreditdetails" value, so editing only one of the
     * two would split references to the entry.
     */
    public static final String ENTRY_ENTITY = "usecreditdetails";

    public static final String SUBMIT = "submit";
    public static final String UN_SUBMIT = "unsubmit";
    public static final String AUDIT = "audit";
    public static final String UN_AUDIT = "unaudit";

    public static final String REFRESH = "refresh";

    /**
     * The constant is named CREATORID but its key is "creator".
     */
    public static final String CREATORID = "creator";
    public static final String CREATETIME = "createtime";

    public static final String BIZBILLTYPE = "bizbilltype";
    public static final String BIZBILLTYPE_TITLE = "bizbilltypetitle";
    public static final String BIZBILLID = "bizbillid";
    public static final String BIZBILLTYPE_OTHER = "other";
    public static final String BIZENTRYID = "bizentryid";
    public static final String SHOWBIZBILL_LIST = "showBizBillList";

    public static final String OP_DEL = "delete";

    public static final String NEWENTRY = "newentry";
    public static final String DELETEENTRY = "deleteentry";
    public static final String COPYENTRYROW = "copyentryrow";

    public static final String ENTRY_USECREDITDETAILS = "usecreditdetails";
    
    public static final String FIELDSETPANELAP = "fieldsetpanelap";
}
