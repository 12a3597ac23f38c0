/*
 * Registers the ONE store market module at app startup through androidx.startup. create hands this
 * instance to HiveModuleManager.discover and returns it. dependencies makes the core, base and IAP
 * v4 initializers run first. The module exposes the OneStore object as its market API and reports
 * version strings keyed by ModuleCheckName entries.
 */
package com.galvivo.iapv4.market.onestore

import android.content.Context

import androidx.startup.Initializer

import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.market.MarketOneStore

class OneStoreInitializer : Initializer<OneStoreInitializer>, MarketOneStore, IapV4Module {
    override fun create(context: Context): OneStoreInitializer {
        HiveModuleManager.discover(this)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
            IapV4Initializer::class.java,
        )

    override fun getMarketModuleInstance(): BaseMarketAPI = OneStore

    /**
     * Uses the default body supplied by MarketOneStore.
     */
    override fun getHiveModuleName(): String = super<MarketOneStore>.getHiveModuleName()

    override fun getVersionInfo(): Map<String?, String?> =
        hashMapOf<String?, String?>().apply {
            with(this) {
                put(ModuleCheckName.hive_Iapv4_Onestore, "24.2.0")

                // If this put fails, runCatching swallows the error and the map is still returned
                // with the module version alone.
                runCatching {
                    put(ModuleCheckName.onestorecrop_Sdk, "21.01.00")
                }
            }
        }
}
