package com.galvivo.iapv4

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the purchase server last answered, per pid type: the market list and the product list with
 * its update date. The server may leave out a list that has not changed since the date the SDK
 * sends; the cached one is used then.
 */
internal object IapV4NetworkCache {
    data class CachedSpec(val pidType: String)

    private class Cached(val date: String, val list: JSONArray)

    private val markets = ConcurrentHashMap<CachedSpec, Cached>()
    private val products = ConcurrentHashMap<CachedSpec, Cached>()
    private val marketProducts = ConcurrentHashMap<CachedSpec, String>()

    fun getCachedMarketUpdateDate(spec: CachedSpec): String? = markets[spec]?.date

    /** The server's market list (kept), or the kept one when the server sent none. */
    fun compareMarketList(spec: CachedSpec, marketList: JSONArray?): JSONArray? {
        if (marketList == null || marketList.length() == 0) return markets[spec]?.list
        markets[spec] = Cached((System.currentTimeMillis() / 1000).toString(), marketList)
        return marketList
    }

    /** Products the market describes differently from the last time make the kept product list stale. */
    fun compareMarketProducts(spec: CachedSpec, marketProductInfo: JSONObject?) {
        val now = marketProductInfo?.toString().orEmpty()
        if (marketProducts.put(spec, now) != now) products.remove(spec)
    }

    fun getCachedProductUpdateDate(spec: CachedSpec): String? = products[spec]?.date

    /** The server's product list (kept with its date), or the kept one when the server sent none. */
    fun compareProductProducts(spec: CachedSpec, productList: JSONArray?, updateDate: String): JSONArray? {
        if (productList == null || productList.length() == 0) return products[spec]?.list
        products[spec] = Cached(updateDate, productList)
        return productList
    }

    fun removeCachedProducts(spec: CachedSpec) {
        products.remove(spec)
    }
}
