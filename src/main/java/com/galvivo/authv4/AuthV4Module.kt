/*
 * Finds the registered module that handles a given sign-in provider. A provider type is mapped to
 * a module name, that name is looked up in HiveModuleManager, and the result is kept only if it
 * implements AuthV4Module, which exposes its provider adapter. A lookup yields null when any of
 * these steps finds no match.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

interface AuthV4Module : HiveModule {
    val providerModuleInstance: AuthV4ProviderAdapter

    companion object {
        /**
         * Returns null when the type has no module name; for example, QQ resolves through
         * authV4_Provider_Qq, but an unmapped type stops here.
         */
        internal fun getProvider(providerType: AuthV4.ProviderType): AuthV4Module? {
            return getHiveModuleNameFromAuthV4ProviderType(providerType)
                ?.let { getProvider(it) }
        }

        /**
         * Fetches again by name instead of casting the given object, so the result is whatever the
         * manager holds under that name.
         */
        internal fun getProvider(hiveModule: HiveModule): AuthV4Module? {
            return getProvider(hiveModule.hiveModuleName)
        }

        internal fun getProvider(hiveModuleName: String): AuthV4Module? {
            return HiveModuleManager.getHiveModule(hiveModuleName) as? AuthV4Module
        }

        /**
         * Eleven types are mapped, and any other type yields null.
         */
        private fun getHiveModuleNameFromAuthV4ProviderType(providerType: AuthV4.ProviderType): String? = when (providerType) {
            AuthV4.ProviderType.HIVE -> HiveModuleName.authV4_Provider_Hive_Membership
            AuthV4.ProviderType.FACEBOOK -> HiveModuleName.authV4_Provider_Facebook
            AuthV4.ProviderType.GOOGLE -> HiveModuleName.authV4_Provider_Google_SignIn
            AuthV4.ProviderType.QQ -> HiveModuleName.authV4_Provider_Qq
            AuthV4.ProviderType.VK -> HiveModuleName.authV4_Provider_Vk
            AuthV4.ProviderType.WECHAT -> HiveModuleName.authV4_Provider_WeChat
            AuthV4.ProviderType.SIGNIN_APPLE -> HiveModuleName.authV4_Provider_Apple_SignIn
            AuthV4.ProviderType.LINE -> HiveModuleName.authV4_Provider_Line
            AuthV4.ProviderType.WEVERSE -> HiveModuleName.authV4_Provider_Weverse
            AuthV4.ProviderType.GOOGLE_PLAY_GAMES -> HiveModuleName.authV4_Provider_Google_PlayGames
            AuthV4.ProviderType.HUAWEI -> HiveModuleName.authV4_Provider_Huawei
            else -> null
        }
    }
}
