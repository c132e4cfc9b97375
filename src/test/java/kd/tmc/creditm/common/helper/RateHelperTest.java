/*
 * Checks how RateHelper finds exchange rates, both from the rate table linked to an organisation
 * and from market quotes. Each test stores its own rate rows and quotes through the Data helpers.
 * The table, org and currency fields are instance fields, so JUnit 5 builds a fresh set for each
 * test method. The org reaches its table through "exratetable", and each rate row names that
 * table, a source and a target currency, a value and an effect date.
 */
package kd.tmc.creditm.common.helper;

import static kd.tmc.creditm.common.helper.Data.date;
import static kd.tmc.creditm.common.helper.Data.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** J16 exchange rates between currencies. */
class RateHelperTest {

    private final DynamicObject table = saved("bd_exratetable");
    private final DynamicObject org = saved("bos_org", "exratetable", table);
    private final DynamicObject usd = saved("bd_currency", "number", "USD");
    private final DynamicObject cny = saved("bd_currency", "number", "CNY");
    private final DynamicObject eur = saved("bd_currency", "number", "EUR");

    /**
     * The helper methods take Long ids, so the primary key is cast.
     */
    private Long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    @Test
    void convertsWithTheRateInEffect() {
        // Two USD to CNY rates exist, effective from 1 January and from 1 June.
        saved("bd_exrate", "exctable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.1"), "effectdate", date(2026, 1, 1));
        saved("bd_exrate", "exctable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.2"), "effectdate", date(2026, 6, 1));

        // 1 March falls between the two effect dates, so the January rate of 7.1 is expected.
        assertEquals(new BigDecimal("7.1"), RateHelper.getExchangeRate(id(usd), id(cny), id(org), date(2026, 3, 1)));
        assertEquals(new BigDecimal("7.2"), RateHelper.getExchangeRate(id(usd), id(cny), id(org), date(2026, 7, 1)));
        // No CNY to USD row exists, so the inverse of the USD to CNY rate is expected, at scale 10
        // and HALF_UP: 1 / 7.2 gives 0.1388888889.
        assertEquals(BigDecimal.ONE.divide(new BigDecimal("7.2"), 10, RoundingMode.HALF_UP),
                RateHelper.getExchangeRate(id(cny), id(usd), id(org), date(2026, 7, 1)));
        // Equal currencies give one without any lookup, even with no date.
        assertEquals(BigDecimal.ONE, RateHelper.getExchangeRate(id(usd), id(usd), id(org), null));
        assertNull(RateHelper.getExchangeRate(id(usd), id(cny), null, null));
        // This test's table has no USD to EUR row, so no rate is expected.
        assertNull(RateHelper.getExchangeRate(id(usd), id(eur), id(org), null));
        assertEquals(table.getPkValue(), RateHelper.getExchageTableId(id(org)));
        assertEquals("USD", RateHelper.getCurrency(id(usd)).getString("number"));
    }

    @Test
    void takesMarketQuotesInEitherDirectionAndFallsBackToTheRateTable() {
        DynamicObject quote = saved("md_forexquotetype");
        saved("md_forexquote", "forexquote", quote, "fxquote", "USD/CNY", "middleprice", new BigDecimal("7.0"));
        // USD to EUR exists only in the rate table, with no quote of its own.
        saved("bd_exrate", "exctable", table, "orgcur", usd, "cur", eur, "excval", new BigDecimal("0.9"), "effectdate", date(2026, 1, 1));

        // The quote's middle price is expected, since this test's table has no USD to CNY row.
        assertEquals(new BigDecimal("7.0"), RateHelper.getMdTate(quote, usd, cny, id(org), date(2026, 3, 1)));
        // The reversed pair uses the inverse of the quote at scale 19: 1 / 7.0 gives
        // 0.1428571428571428571.
        assertEquals(BigDecimal.ONE.divide(new BigDecimal("7.0"), 19, RoundingMode.HALF_UP),
                RateHelper.getMdTate(quote, cny, usd, id(org), date(2026, 3, 1)));
        assertEquals(new BigDecimal("0.9"), RateHelper.getMdTate(quote, usd, eur, id(org), date(2026, 3, 1)));
        // With no quote type at all, the rate table alone supplies the rate.
        assertEquals(new BigDecimal("0.9"), RateHelper.getMdTate(null, usd, eur, id(org), date(2026, 3, 1)));
        assertEquals(BigDecimal.ONE, RateHelper.getMdTate(quote, usd, usd, id(org), null));
    }
}
