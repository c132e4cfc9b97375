/*
 * Test helpers that build DynamicObjects from the entity metadata, fill fields from name/value
 * pairs, and store them through TmcDataServiceHelper. create and set build in memory, save and
 * saved store, and addRow and pick fill entry rows and multi-select fields. Most helpers return
 * the object they were given so calls can be nested. limit combines these into an unsaved audited
 * limit for callers to change and then save.
 */
package kd.tmc.creditm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/** Puts data into the platform stand-in's store the way a caller does. */
final class Data {

    private Data() {
    }

    static DynamicObject create(String entity, Object... fieldValues) {
        // Builds an object of the entity's type and does not store it. The values come in pairs as
        // described for set.
        return set(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), fieldValues);
    }

    static DynamicObject save(DynamicObject obj) {
        // Stores the object as a one-element array and returns the same object, so the test can
        // read its primary key afterwards.
        TmcDataServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static DynamicObject saved(String entity, Object... fieldValues) {
        return save(create(entity, fieldValues));
    }

    static DynamicObject addRow(DynamicObject obj, String entry, Object... fieldValues) {
        // Returns the new row rather than its parent, so pick or set can be applied to the row
        // directly.
        return set(obj.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    /** Fills a multi-select field. */
    static DynamicObject pick(DynamicObject row, String field, DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            // Each chosen object becomes a row of its own, with the object in fbasedataid.
            row.getDynamicObjectCollection(field).addNew().set("fbasedataid", obj);
        }
        return row;
    }

    static DynamicObject org(DynamicObject parent) {
        // A null parent gives a top-level org.
        return saved("bos_org", "name", "org", "parent", parent);
    }

    static DynamicObject type(String name) {
        // The number equals the name, so types can be looked up by that text.
        return saved("cfm_credittype", "name", name, "number", name);
    }

    /** An audited, down-shared limit with one org row and one type row of the same total. */
    static DynamicObject limit(DynamicObject org, DynamicObject type, long total) {
        // Total and available amounts start equal on the limit and on each row, with status set to
        // the AUDIT value. The limit is returned unsaved so callers can change it first.
        DynamicObject limit = create("cfm_creditlimit", "number", "CL", "status", BillStatusEnum.AUDIT.getValue(),
                "orgsharetype", OrgShareTypeEnum.DOWNSHARE.getValue(), "credittype", type,
                "totalamt", amount(total), "avaramt", amount(total));
        pick(addRow(limit, "entry_org", "o_totalamt", amount(total), "o_avaramt", amount(total)), "o_org", org);
        pick(addRow(limit, "entry_type", "t_totalamt", amount(total), "t_avaramt", amount(total)), "t_credittype", type);
        return limit;
    }

    /** A bill id of its own. */
    static Long billId() {
        // Each test gets a fresh id, so queries by bill do not pick up rows from other tests.
        return DBServiceHelper.genGlobalLongId();
    }

    static Date date(int year, int month, int day) {
        // Midnight of that day in the system time zone.
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static BigDecimal amount(long value) {
        return BigDecimal.valueOf(value);
    }

    static void assertAmount(long expected, Object actual) {
        // Compares with compareTo, so scale is ignored: 250 matches 250.000000. A value that is
        // not a BigDecimal fails on the cast, and null fails inside compareTo.
        assertEquals(0, BigDecimal.valueOf(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    static DynamicObject set(DynamicObject obj, Object... fieldValues) {
        // Reads names and values in pairs. With an odd count the last name has no value and the
        // index runs past the array. A name that is not a String fails on the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }
}
