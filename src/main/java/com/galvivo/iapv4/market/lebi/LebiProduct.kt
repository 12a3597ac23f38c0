package com.galvivo.iapv4.market.lebi

import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

/** A product the Lebi wallet sells, at its price in Lebi. */
class LebiProduct(json: JSONObject) : MarketProduct() {
    init {
        marketPid = json.getString("market_pid")
        marketTitle = json.optString("title")
        marketPrice = json.optDouble("price", 0.0)
        marketCurrency = CURRENCY
    }

    /** Described to the server as the other markets describe theirs: the pid, and the price in micros. */
    override fun toJSONObject(): JSONObject = JSONObject().put("productId", marketPid).put("title", marketTitle)
        .put("priceAmountMicros", (marketPrice * 1E06).toLong().toString()).put("priceCurrencyCode", marketCurrency)

    companion object {
        const val CURRENCY = "LEBI"
    }
}
