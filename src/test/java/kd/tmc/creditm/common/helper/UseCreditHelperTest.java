/*
 * Checks UseCreditHelper: loading use-credit bills by id, unique code and group, reading a
 * use-credit configuration and the business bills it selects, computing credit amounts directly or
 * through a named plug-in class, checking if a bill or entry row may take credit, and validating a
 * use-credit row. Records go through the Data helpers into one shared store. Codes therefore carry
 * a billId() suffix. Configuration changes are saved before the checks that receive only an entity
 * name.
 */
package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.Data.addRow;
import static kd.tmc.creditm.common.helper.Data.amount;
import static kd.tmc.creditm.common.helper.Data.assertAmount;
import static kd.tmc.creditm.common.helper.Data.billId;
import static kd.tmc.creditm.common.helper.Data.create;
import static kd.tmc.creditm.common.helper.Data.date;
import static kd.tmc.creditm.common.helper.Data.org;
import static kd.tmc.creditm.common.helper.Data.save;
import static kd.tmc.creditm.common.helper.Data.saved;
import static kd.tmc.creditm.common.helper.Data.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.amount.ICreditAmount;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;

/** J17 loading use-credit bills, J18 the use-credit configuration, J19 checking use-credit rows. */
class UseCreditHelperTest {

    /** An amount plug-in as a configuration names it. */
    public static class HalfAmount implements ICreditAmount {
        /**
         * With no scale given, BigDecimal.divide throws on a non-terminating quotient, but
         * dividing by 2 always terminates: 500 gives 250.
         */
        @Override
        public BigDecimal getCreditAmount(DynamicObject bizBill) {
            return bizBill.getBigDecimal("amount").divide(BigDecimal.valueOf(2));
        }

        @Override
        public Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject bizBill) {
            // Keys the half amount by the bill's own id, so the test can read it back with that
            // id.
            return Map.of(bizBill.getLong("id"), getCreditAmount(bizBill));
        }
    }

    @Test
    void loadsUseCreditBills() {
        String code = "U-" + billId();
        String group = "G-" + billId();
        DynamicObject bill = saved("cfm_use_credit", "uniquecode", code, "groupid", group);
        // Both bills share the group but have different unique codes, so a code lookup must find
        // only the first, while a group lookup finds both.
        saved("cfm_use_credit", "uniquecode", code + "-2", "groupid", group);

        // The list is split on bare commas, so any space after a comma would make containsAll
        // fail.
        assertTrue(Arrays.asList(UseCreditHelper.getSelectProperties().split(",")).containsAll(Arrays.asList("uniquecode", "groupid", "creditamount")));
        assertEquals(bill.getPkValue(), UseCreditHelper.loadSingleUseCreditById((Long) bill.getPkValue()).getPkValue());
        assertEquals(bill.getPkValue(), UseCreditHelper.loadSingleUseCreditByUniqueCode(code).getPkValue());
        assertEquals(bill.getPkValue(), UseCreditHelper.loadUseCreditByUniqueCode(code).getPkValue());
        assertEquals(2, UseCreditHelper.loadUseCreditsByGroupId(group).length);
    }

    @Test
    void readsTheConfigurationAndTheBusinessBillsItPointsAt() {
        String bizEntity = "cfm_loanbill_" + billId();
        // The configuration reads the amount from "amount", the credit flag from "iscredit" and
        // the bill number from "billno". Its JSON filter keeps only bills whose billstatus is "C".
        DynamicObject config = create("creditm_useconfig", "biztypenum", bizEntity, "enable", "1",
                "biztype", saved("bos_entityobject", "number", bizEntity), "amtprop", "amount", "creditprop", "iscredit",
                "billnoprop", "billno", "filtercon_tag", "{\"filterRow\":[{\"field\":\"billstatus\",\"compare\":\"=\",\"value\":\"C\"}]}");
        // This entry row maps the configuration's "org" to the bill's "company" field, a base-data
        // field of type bos_org. The row is added before the save so that the stored configuration
        // contains it.
        addRow(config, "entryentity", "field", "org", "fieldname", "company", "fieldtype", "basedata", "fieldprop", "bos_org");
        save(config);
        // Of the three bills, one is audited under org, one is not audited under org, and one is
        // audited under another org.
        DynamicObject org = org(null);
        DynamicObject bill = saved(bizEntity, "billstatus", "C", "company", org, "amount", amount(500));
        DynamicObject unaudited = saved(bizEntity, "billstatus", "A", "company", org);
        saved(bizEntity, "billstatus", "C", "company", org(null));
        Long billId = (Long) bill.getPkValue();

        assertEquals(config.getPkValue(), UseCreditHelper.getUseConfig(bizEntity).getPkValue());
        assertEquals(config.getPkValue(), UseCreditHelper.getUseConfigFromType(bizEntity).getPkValue());
        // Only the first bill passes: the status filter drops the "A" bill, and the org condition
        // drops the bill of the other org.
        assertEquals(1, QueryServiceHelper.query(bizEntity, "id", UseCreditHelper.getBizQfilter(config, org).toArray()).size());
        // The test expects no rows for a null org, so a missing org narrows the filter and does
        // not remove the org condition.
        assertEquals(0, QueryServiceHelper.query(bizEntity, "id", UseCreditHelper.getBizQfilter(config, null).toArray()).size());
        // The expected keys show the mapping: an entry field name gives the bill property, the
        // name plus "_P" gives its fieldprop, and "amtprop" gives the amount property.
        Map<String, String> props = UseCreditHelper.getSelectProps(config);
        assertEquals("company", props.get("org"));
        assertEquals("bos_org", props.get("org_P"));
        assertEquals("amount", props.get("amtprop"));
        DynamicObject loaded = UseCreditHelper.getBizBill(config, billId);
        // With no amountplugin set, the amount is read straight from the configured "amount"
        // property: 500.
        assertAmount(500, UseCreditHelper.getCreditAmount(config, loaded));
        assertEquals(Map.of(), UseCreditHelper.getEntryCreditAmount(config, loaded));
        assertTrue(UseCreditHelper.checkbillisLegal(org, bizEntity, billId, 0L));
        assertFalse(UseCreditHelper.checkbillisLegal(org, bizEntity, (Long) unaudited.getPkValue(), 0L));
        assertFalse(UseCreditHelper.checkbillisLegal(org, "no_such_bill", billId, 0L));
        // The test expects true for a null org, the entity "other" and a null id.
        assertTrue(UseCreditHelper.checkbillisLegal(null, "other", null, 0L));

        // getName gives the binary name with "$" for the nested class, which is the form
        // Class.forName loads. The change is only set on the object and not saved, so the expected
        // 250 shows the helper reads the plug-in from the configuration it is given.
        config.set("amountplugin", HalfAmount.class.getName());
        assertAmount(250, UseCreditHelper.getCreditAmount(config, loaded));
        assertAmount(250, UseCreditHelper.getEntryCreditAmount(config, loaded).get(billId));
        config.set("amountplugin", "no.such.Plugin");
        // An unknown plug-in class must surface as KDBizException from both amount methods.
        assertThrows(KDBizException.class, () -> UseCreditHelper.getCreditAmount(config, loaded));
        assertThrows(KDBizException.class, () -> UseCreditHelper.getEntryCreditAmount(config, loaded));

        // Moves the credit flag to the "entrys" entry and saves it, because checkbillisLegal
        // receives no configuration and must find the stored one.
        save(set(config, "creditentry", "entrys", "creditprop", "entrys.e_occupied"));
        DynamicObject entryBill = create(bizEntity, "billstatus", "C", "company", org);
        DynamicObject occupied = addRow(entryBill, "entrys", "e_occupied", true);
        DynamicObject free = addRow(entryBill, "entrys", "e_occupied", false);
        // Row ids exist only after the save assigns them, so they are read in the checks below and
        // not before.
        Long entryBillId = (Long) save(entryBill).getPkValue();
        // The row flagged as occupied may not take credit, while the free row of the same bill
        // may.
        assertFalse(UseCreditHelper.checkbillisLegal(org, bizEntity, entryBillId, occupied.getLong("id")));
        assertTrue(UseCreditHelper.checkbillisLegal(org, bizEntity, entryBillId, free.getLong("id")));
    }

    @Test
    void findsLockBillsByCodeAndWhatRemainsOfThem() {
        String code = "B-" + billId();
        // A lock bill with business code `code` and unique code `code-1`, with 400 of credit, 500
        // of business amount and 120 already released.
        DynamicObject lock = saved("cfm_use_credit", "businesscode", code, "changetype", UseCreditChangeTypeEnum.LOCK.getValue(),
                "uniquecode", code + "-1", "bizbilltype", "other", "creditamount", amount(400), "businessamount", amount(500),
                "amountreleased", amount(120));
        DynamicObject row = create("cfm_use_credit", "finorginfo", saved("bd_finorginfo"), "currency", saved("bd_currency"),
                "creditamount", amount(400), "businessamount", amount(500));

        // A different unique code under an existing business code counts as existing, while the
        // lock's own unique code does not.
        assertTrue(UseCreditHelper.checkCodeExist(code, code + "-2"));
        assertFalse(UseCreditHelper.checkCodeExist(code, code + "-1"));
        // What remains is credit minus released: 400 - 120 = 380, keyed by the lock's id.
        assertAmount(380, UseCreditHelper.getCreditAmtMap(Set.of((Long) lock.getPkValue())).get(lock.getPkValue()));
        // This row has no expiry date and no bizbilltype, yet passes. Compared with the row below,
        // this shows that the expiry date is required only for some bill types.
        assertEquals("", UseCreditHelper.checkRow(row));
    }

    @Test
    void namesEveryMissingOrExcessiveValueOfARow() {
        // Each missing value adds its own message in a fixed order: financial institution, credit
        // amount, expiry date, currency.
        assertEquals("请先填写金融机构。请先填写占用授信金额。请先填写到期日期。请先填写币种。",
                UseCreditHelper.checkRow(create("cfm_use_credit", "bizbilltype", "other")));
        // Every value is present, but the credit of 600 exceeds the business amount of 500, so
        // only that message is expected.
        assertEquals("占用授信金额不能大于业务金额。", UseCreditHelper.checkRow(create("cfm_use_credit", "bizbilltype", "other",
                "finorginfo", saved("bd_finorginfo"), "currency", saved("bd_currency"), "expiredate", date(2027, 1, 1),
                "creditamount", amount(600), "businessamount", amount(500))));
    }
}
