// Stand-in for the treasury layer (kd.tmc.fbp), not the real one: market quotes are stored
// md_forexquote rows (forexquote, fxquote such as "USD/CNY", middleprice).
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

public class MarketDataServiceHelper {

    /** The quote of the pair or of its reverse; an empty info when there is none. */
    public static ForexQuoteInfo getForexQuoteInfo(Long forexQuoteId, String fxQuote, Date date, Long orgId) {
        String[] currencies = fxQuote.split("/");
        List<DynamicObject> quotes = MemoryStore.find("md_forexquote", new QFilter[]{
                new QFilter("forexquote", "=", forexQuoteId),
                new QFilter("fxquote", "in", Arrays.asList(fxQuote, currencies[1] + "/" + currencies[0]))}, null);
        ForexQuoteInfo info = new ForexQuoteInfo();
        if (!quotes.isEmpty()) {
            info.setFxquote(quotes.get(0).getString("fxquote"));
            info.setMiddleprice(quotes.get(0).getBigDecimal("middleprice"));
        }
        return info;
    }
}
