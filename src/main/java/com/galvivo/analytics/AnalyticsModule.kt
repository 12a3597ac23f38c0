package com.galvivo.analytics

import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager

/** An analytics provider module (AppsFlyer, Firebase, ...): the provider it brings. */
interface AnalyticsModule : HiveModule {
    fun getProviderModuleInstance(): AnalyticsProviderAdapter

    companion object {
        private const val PROVIDER = "com.galvivo.module.interfaces.analytics.Provider"

        /** The module registered for the provider type (under its Provider<Name> interface), if any. */
        internal fun getProvider(providerType: AnalyticsProviderAdapter.AnalyticsProviderType): AnalyticsModule? =
            HiveModuleManager.getHiveModule(PROVIDER + providerType.value) as? AnalyticsModule
    }
}
