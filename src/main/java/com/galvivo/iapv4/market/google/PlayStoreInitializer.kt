/*
 * Registers the Google market module at app startup through AndroidX Startup and exposes its
 * market implementation and version info. The dependencies list makes the core, base and IapV4
 * initializers run before this one. create hands the instance to HiveModuleManager.discover. The
 * two version methods read the bundled billing.properties resource. getGoogleBillingVersion falls
 * back to checking whether the billing classes exist, and getVersionInfo drops the billing entry
 * when the read fails.
 */
package com.galvivo.iapv4.market.google

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.market.MarketGoogle
import java.util.Properties

class PlayStoreInitializer : Initializer<PlayStoreInitializer>, MarketGoogle,
    IapV4Module {
    /**
     * The same instance is returned as the Startup component after it registers itself with the
     * module manager.
     */
    override fun create(context: Context): PlayStoreInitializer = this.also {
        HiveModuleManager.discover(this)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(
        HiveCoreInitializer::class.java,
        HiveInitializer::class.java,
        IapV4Initializer::class.java,
    )

    /**
     * PlayStore itself is returned as the market implementation, not a new instance.
     */
    override fun getMarketModuleInstance(): BaseMarketAPI = PlayStore

    /**
     * The version is read from billing.properties through the context's class loader. A missing
     * resource or failed load falls back to a class lookup that yields "imported" or "not
     * imported".
     */
    override fun getGoogleBillingVersion(context: Context): String {
        return try {
            val properties = Properties()
            context.classLoader.getResourceAsStream("billing.properties").use { properties.load(it) }
            properties.getProperty("version")
        } catch (iae: Throwable) {
            try {
                Class.forName("com.android.billingclient.api.BillingClient")
                "imported"
            } catch (e: Throwable) {
                "not imported"
            }
        }
    }

    override fun getVersionInfo(): Map<String, String> {
        return hashMapOf<String, String>().apply {
            // The module version is a fixed string and is set before the billing lookup, so it is
            // present even if that lookup fails.
            this[ModuleCheckName.hive_Iapv4_Google] = "24.2.0"

            // runCatching suppresses any failure reading the resource through the recent
            // activity's class loader, leaving out only the billing_Client entry.
            runCatching {
                val properties = Properties().apply {
                    HiveActivity.recentActivity.classLoader
                        .getResourceAsStream("billing.properties").use { load(it) }
                }
                this[ModuleCheckName.billing_Client] = properties.getProperty("version")
            }
        }
    }
}
