// Stand-in for the treasury layer (kd.tmc.fbp), not the real one: exchange rates from the store.
// bos_org.exratetable names an org's rate table; bd_exrate rows (exctable, orgcur, cur, excval,
// effectdate) give the rate from orgcur to cur from effectdate on.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;

public class TmcBusinessBaseHelper {

    public static Long getExchageTableId(Long orgId) {
        DynamicObject org = MemoryStore.get("bos_org", orgId);
        return org == null ? null : org.getLong("exratetable");
    }

    /** The latest rate in effect at the date, else the inverse of the reverse pair's; null when none. */
    public static BigDecimal getExchangeRateNew(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        Long tableId = getExchageTableId(orgId);
        Date day = date == null ? new Date() : date;
        BigDecimal rate = latestRate(tableId, sourceCurrencyId, targetCurrencyId, day);
        if (rate != null) {
            return rate;
        }
        BigDecimal reverse = latestRate(tableId, targetCurrencyId, sourceCurrencyId, day);
        return reverse == null ? null : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal latestRate(Long tableId, Long orgCurrencyId, Long currencyId, Date day) {
        List<DynamicObject> rates = MemoryStore.find("bd_exrate", new QFilter[]{new QFilter("exctable", "=", tableId),
                new QFilter("orgcur", "=", orgCurrencyId), new QFilter("cur", "=", currencyId),
                new QFilter("effectdate", "<=", day)}, "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
