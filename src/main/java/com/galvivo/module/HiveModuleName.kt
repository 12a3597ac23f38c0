/*
 * Each name is the package prefix plus the interface's simple name, which is what
 * getHiveModuleName returns for a module implementing that interface.
 */
package com.galvivo.module

/**
 * The names sign-in provider modules register under: their module interfaces' class names.
 */
object HiveModuleName {
    /**
     * Must match the interfaces' package exactly; otherwise getHiveModule returns null for these
     * names.
     */
    private const val PROVIDER = "com.galvivo.module.interfaces.authv4.provider."
    const val authV4_Provider_Apple_SignIn = PROVIDER + "ProviderAppleSignIn"
    const val authV4_Provider_Facebook = PROVIDER + "ProviderFacebook"
    /**
     * HiveModuleGooglePlayGames implements ProviderGooglePlayGames, so it registers under this
     * name.
     */
    const val authV4_Provider_Google_PlayGames = PROVIDER + "ProviderGooglePlayGames"
    const val authV4_Provider_Google_SignIn = PROVIDER + "ProviderGoogleSignIn"
    const val authV4_Provider_Hive_Membership = PROVIDER + "ProviderHiveMembership"
    const val authV4_Provider_Huawei = PROVIDER + "ProviderHuawei"
    const val authV4_Provider_Line = PROVIDER + "ProviderLine"
    const val authV4_Provider_Qq = PROVIDER + "ProviderQq"
    const val authV4_Provider_Vk = PROVIDER + "ProviderVk"
    const val authV4_Provider_WeChat = PROVIDER + "ProviderWeChat"
    const val authV4_Provider_Weverse = PROVIDER + "ProviderWeverse"
}
