package com.galvivo.iapv4

import com.galvivo.IAPV4
import org.json.JSONObject

/** A product as a market describes it: its pid, price and texts. */
abstract class MarketProduct {
    var marketPid: String = ""
    var marketCurrency: String = ""
    var marketPrice: Double = 0.0
    var marketTitle: String = ""
    var marketDescription: String = ""

    /** The market's own description of the product, sent to the server with the product request. */
    abstract fun toJSONObject(): JSONObject

    /** The product as the market alone gives it (getMarketProductInfo); [displayPrice] is the market's price text. */
    fun toIAPV4Product(displayPrice: String) = IAPV4.IAPV4Product(JSONObject().put("market_pid", marketPid).put("currency", marketCurrency)
        .put("price", marketPrice).put("display_price", displayPrice).put("title", marketTitle).toString())
}
