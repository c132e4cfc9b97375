/*
 * Builds a parent and child org, a currency and a credit type, then an audited credit limit of
 * 1000 that is shared downward, with one org row listing the parent and one type row. It records a
 * 300 occupancy by the child org and posts it through CreditLimitHelper.handleCreditLimtByType. It
 * prints the used and available amounts of the head and both rows, saves again and prints the
 * message from checkCreditLimitAmt. Objects are built with create and persisted with save, which
 * returns its argument so the two calls nest.
 */
package example;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Posts a used amount of an occupancy bill onto a credit limit, on the data of the platform stand-in.
 */
public class CreditLimitExample {

    public static void main(String[] args) {
        DynamicObject parentOrg = save(create("bos_org", "name", "Group"));
        DynamicObject childOrg = save(create("bos_org", "name", "Subsidiary", "parent", parentOrg));
        DynamicObject currency = save(create("bd_currency", "number", "CNY", "amtprecision", 2));
        DynamicObject creditType = save(create("cfm_credittype", "number", "LOAN", "name", "Loan"));

        // The head's avaramt starts equal to totalamt because nothing is used yet; DOWNSHARE is
        // the share type under which an org row that lists a superior also covers its
        // subordinates.
        DynamicObject creditLimit = create("cfm_creditlimit", "number", "CL-001", "status", BillStatusEnum.AUDIT.getValue(),
                "orgsharetype", OrgShareTypeEnum.DOWNSHARE.getValue(), "currency", currency, "credittype", creditType,
                "totalamt", new BigDecimal(1000), "avaramt", new BigDecimal(1000));
        // o_org is a multi-select field, so each selected org is a row of its own whose
        // fbasedataid holds the org object.
        DynamicObject orgRow = creditLimit.getDynamicObjectCollection("entry_org").addNew();
        orgRow.set("o_totalamt", new BigDecimal(1000));
        orgRow.getDynamicObjectCollection("o_org").addNew().set("fbasedataid", parentOrg);
        DynamicObject typeRow = creditLimit.getDynamicObjectCollection("entry_type").addNew();
        typeRow.set("t_totalamt", new BigDecimal(1000));
        typeRow.getDynamicObjectCollection("t_credittype").addNew().set("fbasedataid", creditType);
        save(creditLimit);

        // The bill names the child org, while the org row lists only the parent, so the posting
        // depends on the downward share to find a matching row.
        DynamicObject creditUse = save(create("cfm_credituse", "org", childOrg, "credittype", creditType,
                "creditlimit", creditLimit, "amount", new BigDecimal(300)));
        // The false flag posts the amount as used rather than pre-occupied. By the arithmetic the
        // posting test checks (available = total - used - pre-occupied), the head and both rows
        // should show used 300 and available 1000 - 300 = 700.
        CreditLimitHelper.handleCreditLimtByType(creditLimit, creditUse, new BigDecimal(300), false);

        // The values are read from the same in-memory objects the helper changed; nothing is
        // reloaded.
        System.out.println("head: used " + creditLimit.getBigDecimal("useamt") + ", available " + creditLimit.getBigDecimal("avaramt"));
        System.out.println("org row: used " + orgRow.getBigDecimal("o_useamt") + ", available " + orgRow.getBigDecimal("o_avaramt"));
        System.out.println("type row: used " + typeRow.getBigDecimal("t_useamt") + ", available " + typeRow.getBigDecimal("t_avaramt"));
        // Saving here stores the posted amounts before checkCreditLimitAmt runs on the limit.
        save(creditLimit);
        String check = CreditLimitHelper.checkCreditLimitAmt(creditLimit);
        // An empty result is printed as consistent; any other text is printed as returned.
        System.out.println("checkCreditLimitAmt: " + (check.isEmpty() ? "(no message: the amounts are consistent)" : check));
    }

    /**
     * fieldValues must alternate a String field name and its value; with an odd count the last
     * name has no value and reading i + 1 throws ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject create(String entity, Object... fieldValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    /**
     * The single object is wrapped in an array for the batch save, and the same instance is
     * returned so callers keep editing what was saved.
     */
    private static DynamicObject save(DynamicObject obj) {
        TmcDataServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
