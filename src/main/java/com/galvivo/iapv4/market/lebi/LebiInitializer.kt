/*
 * Makes the Lebi market known at app startup: create registers this object with HiveModuleManager,
 * and getMarketModuleInstance hands over the Lebi singleton as the market.
 */
package com.galvivo.iapv4.market.lebi

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.market.MarketLebi

/** Registered through androidx.startup, after core, base and IapV4, like the other markets. */
class LebiInitializer : Initializer<LebiInitializer>, MarketLebi, IapV4Module {
    override fun create(context: Context): LebiInitializer = this.also {
        HiveModuleManager.discover(this)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(
        HiveCoreInitializer::class.java,
        HiveInitializer::class.java,
        IapV4Initializer::class.java,
    )

    /**
     * Returns the same Lebi object on every call, so every caller shares its products and state.
     */
    override fun getMarketModuleInstance(): BaseMarketAPI = Lebi

    /**
     * No version entries are reported for this module.
     */
    override fun getVersionInfo(): Map<String, String> = emptyMap()
}
