/*
 * Resolves exchange rates between currencies, using a forex quote's middle price when one is given
 * and the platform's exchange rate lookup otherwise.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.MarketDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RateHelper {

    /**
     * 获取兑换率
     */
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        // Returns null when any id is missing and ONE when both currencies are the same; otherwise
        // the lookup uses the org and the date.
        if (sourceCurrencyId == null || targetCurrencyId == null || orgId == null) {
            return null;
        }
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        return TmcBusinessBaseHelper.getExchangeRateNew(sourceCurrencyId, targetCurrencyId, orgId, date);
    }

    /**
     * 获取汇率表
     */
    @Deprecated
    public static Long getExchageTableId(Long orgId) {
        return TmcBusinessBaseHelper.getExchageTableId(orgId);
    }


    /**
     * A same-currency pair returns ONE before the quote is consulted; without a quote, the call
     * falls back to getExchangeRate.
     */
    public static BigDecimal getMdTate(DynamicObject forexQuote, DynamicObject sourceCurrency
            , DynamicObject targetCurrency, Long orgId, Date date) {
        if (sourceCurrency.getLong("id") == targetCurrency.getLong("id")) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = null;
        if (forexQuote == null) {
            return getExchangeRate(sourceCurrency.getLong("id"),
                    targetCurrency.getLong("id"), orgId, date);
        }
        // The pair is built from the currency numbers as "source/target", for example "A/B".
        String cuPair = sourceCurrency.getString("number") + "/" + targetCurrency.getString("number");
        ForexQuoteInfo forexQuoteInfo = MarketDataServiceHelper.getForexQuoteInfo((Long) forexQuote.getPkValue(), cuPair, null, null);
        rate = forexQuoteInfo.getMiddleprice();
        // 报价方向与币别对相反时取倒数
        if (EmptyUtil.isNoEmpty(rate) && !cuPair.equals(forexQuoteInfo.getFxquote())) {
            rate = BigDecimal.ONE.divide(rate, 19, RoundingMode.HALF_UP);
        }
        // When the quote yields no usable middle price, the call falls back to the platform
        // exchange rate.
        if (EmptyUtil.isEmpty(rate)) {
            rate = getExchangeRate(sourceCurrency.getLong("id"),
                    targetCurrency.getLong("id"), orgId, date);
        }
        return rate;
    }

    /**
     * 获取币种
     */
    public static DynamicObject getCurrency(Long bizCurrency) {
        return TmcDataServiceHelper.loadSingleFromCache(bizCurrency, "bd_currency");
    }

}
