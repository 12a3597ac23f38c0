/*
 * Wraps a Play Billing ProductDetails, or just a product id, as a MarketProduct. Price, currency,
 * title and description are copied into this class's own fields and into the inherited market
 * fields. Subscriptions take their price from the first offer's first pricing phase, and other
 * types take it from the one-time offer. toJSONObject starts from the JSON text cut out of the
 * string form of productDetails and then writes the copied fields over it.
 */
package com.galvivo.iapv4.market.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

class PlayStoreProduct : MarketProduct {
    var productId : String = ""
        internal set
    var type: String = ""
        internal set
    var price: String = ""
        internal set
    /**
     * Price in micros, one millionth of the currency unit; both constructors divide by 1,000,000
     * for marketPrice, so 1990000 becomes 1.99.
     */
    var priceAmountMicros: Long = 0
        internal set
    var priceCurrencyCode: String = ""
        internal set

    var title: String = ""
        internal set
    var description: String = ""
        internal set

    /**
     * Null when the product was built from an id only; toJSONObject and toString still work in
     * that case, without the store's JSON.
     */
    var productDetails: ProductDetails? = null
        internal set(value) {
            field = value
        }

    /**
     * In the id-only form every price and text field stays empty or zero, so marketPrice is 0.0
     * and marketCurrency is empty.
     */
    constructor(product_id:String){
        productId = product_id
        type = ""
        price = ""
        priceAmountMicros = 0
        priceCurrencyCode = ""

        title = ""
        description = ""

        marketPid = product_id
        marketCurrency = priceCurrencyCode
        marketPrice = priceAmountMicros.toDouble()/1000000.0
        marketTitle = title
        marketDescription = description

    }

    constructor(details: ProductDetails){
        productDetails = details
        productId = details.productId
        type = details.productType

        // Subscriptions carry prices per offer and per phase, so only the first offer's first
        // phase is read; any missing level falls back to an empty string or 0.
        when(details.productType){
            BillingClient.ProductType.SUBS->{//구독
                val offerDetails = details.subscriptionOfferDetails?.get(0)
                val pricingPhases = offerDetails?.pricingPhases
                val pricingPhase = pricingPhases?.pricingPhaseList?.get(0)
                price = pricingPhase?.formattedPrice ?: ""
                priceAmountMicros = pricingPhase?.priceAmountMicros ?: 0
                priceCurrencyCode = pricingPhase?.priceCurrencyCode ?: ""
            }
            else->{//일회성 상품
                val offerDetails = details.oneTimePurchaseOfferDetails
                price = offerDetails?.formattedPrice ?: ""
                priceAmountMicros = offerDetails?.priceAmountMicros ?: 0
                priceCurrencyCode = offerDetails?.priceCurrencyCode ?: ""
            }
        }

        title = details.name
        description = details.description

        marketPid = productId
        marketCurrency = priceCurrencyCode
        marketPrice = (priceAmountMicros.toDouble()/1000000.0)
        marketTitle = title
        marketDescription = description

    }
    private fun getOriginalMarketJson(): String {
        // Takes the text between the two markers. When productDetails is null the text is "null",
        // neither marker is found, and "null" is returned unchanged.
        return productDetails.toString().substringAfter("ProductDetails{jsonString='").substringBefore("', parsedJson=")
    }
    override fun toJSONObject(): JSONObject {
        // If the cut text does not parse, as with "null", an empty object is used; the copied
        // fields are then put over the store's keys and replace any with the same names.
        val obj = runCatching { JSONObject(getOriginalMarketJson()) }.getOrNull() ?: JSONObject()
        obj.put("product_id", productId)
        obj.put("type", type)
        obj.put("price", price)
        obj.put("price_amount_micros", priceAmountMicros)
        obj.put("price_currency_code", priceCurrencyCode)
        obj.put("title", title)
        obj.put("description", description)
        return obj
    }
    override fun toString(): String =
        StringBuilder().apply {
            append("PlayStoreProduct Info\n")
            append(" product_id: ").append(productId).append("\n")
            append(" type: ").append(type).append("\n")
            append(" price: ").append(price).append("\n")
            append(" price_amount_micros: ").append(priceAmountMicros).append("\n")
            append(" price_currency_code: ").append(priceCurrencyCode).append("\n")
            append(" title: ").append(title).append("\n")
            append(" name: ").append(productDetails?.name).append("\n")
            append(" description: ").append(description).append("\n")
            append(" productDetails: ").append(getOriginalMarketJson())
        }.toString()
}
