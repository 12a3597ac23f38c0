/*
 * Handles a product-list response. On success it merges the server's product_list and update_date
 * with the cached spec and turns each merged entry into an IAPV4Product. An empty merge, an empty
 * list or a parsing failure sets an error result instead. The callback is posted to the given
 * handler with the result, the packet and the list, which stays null when the response failed.
 */
package com.galvivo.iapv4

import android.os.Handler

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IapV4Network.toResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.iapv4.Product

internal class IapV4NetworkProductClosure2(
    private val cachedSpec: IapV4NetworkCache.CachedSpec,
    private val handler: Handler,
    private val callback: (ResultAPI, Product, ArrayList<IAPV4.IAPV4Product>?) -> Unit
) : (Product) -> Unit {
    override fun invoke(packet: Product) {
        var result: ResultAPI? = null
        var productList: ArrayList<IAPV4.IAPV4Product>? = null
        if (packet.response.isSuccess) {
            try {
                // optJSONArray yields null if the key is missing, and optString yields an empty
                // string; both are passed to the merge unchecked.
                val productsJSONArray = packet.response.contentJSONObject.optJSONArray("product_list")
                val productUpdateDate = packet.response.contentJSONObject.optString("update_date")

                // A null merge result means there is nothing usable, which gives error -8 further
                // down.
                val mergedProducts = IapV4NetworkCache.compareProductProducts(
                    cachedSpec, productsJSONArray, productUpdateDate
                )
                if (mergedProducts != null) {
                    productList = ArrayList<IAPV4.IAPV4Product>().apply {
                        for (i in 0 until mergedProducts.length()) {
                            // Each entry is parsed on its own, so a malformed entry is logged and
                            // skipped instead of failing the whole list; three entries with one
                            // bad gives a list of two.
                            val productResult = runCatching {
                                val jsonStr = mergedProducts.getJSONObject(i).toString()
                                IAPV4.IAPV4Product(jsonStr)
                            }
                            productResult.exceptionOrNull()?.let {
                                LoggerImpl.e("create IAPV4Product Exception: $it")
                            }
                            if (productResult.isSuccess) {
                                add(productResult.getOrThrow())
                            }
                        }
                    }
                    // If every entry failed, the cached products for this spec are dropped. The
                    // callback still receives an empty list, not null.
                    if (productList.isEmpty()) {
                        IapV4NetworkCache.removeCachedProducts(cachedSpec)
                        result = ResultAPI(
                            -8,
                            ResultAPI.Code.IAPV4EmptyProductList,
                            "product info is empty"
                        )
                    }
                } else {
                    result = ResultAPI(
                        -8,
                        ResultAPI.Code.IAPV4EmptyProductList,
                        "merged Products info is empty"
                    )
                }
            } catch (t: Exception) {
                // Any exception while reading the content or merging becomes error -5, with the
                // raw response included in the locally logged message.
                val msg = "create ResponseProduct Exception: $t, \noriginal: ${packet.response}"
                LoggerImpl.wL(msg)
                result = ResultAPI(-5, ResultAPI.Code.IAPV4ResponseError, msg)

                LoggerImpl.wR("create ResponseProduct Exception: $t")
            }
        }

        handler.post {
            // A null result means the response was not a success, or parsing succeeded; the
            // response's own status is then converted.
            callback(
                result ?: packet.response.toResultAPI(),
                packet,
                productList
            )
        }
    }
}
