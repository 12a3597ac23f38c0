/*
 * Wraps a ONE store ProductDetail as a MarketProduct by copying its ID, currency and title, and
 * converting its price from micros; JSON output comes from the detail's original JSON.
 */
package com.galvivo.iapv4.market.onestore

import com.gaa.sdk.iap.ProductDetail
import com.galvivo.iapv4.MarketProduct

import org.json.JSONException
import org.json.JSONObject

class OneStoreProduct(
    val productDetail: ProductDetail,
) : MarketProduct() {
    init {
        marketPid = productDetail.productId
        marketCurrency = productDetail.priceCurrencyCode
        // For example, "1990000" micros gives 1.99, and an unparseable string gives 0.0.
        marketPrice = productDetail.priceAmountMicros.toDoubleOrNull()?.div(1E06) ?: 0.0
        marketTitle = productDetail.title
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject = JSONObject(productDetail.originalJson)

    /**
     * A JSON parse failure prints "null" here instead of throwing, unlike toJSONObject.
     */
    override fun toString(): String =
        "OneStoreProduct Info\n${
            runCatching {
                JSONObject(productDetail.originalJson).toString(4)
            }.getOrNull()
        }"
}
