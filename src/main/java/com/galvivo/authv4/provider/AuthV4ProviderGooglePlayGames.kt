package com.galvivo.authv4.provider

import com.galvivo.ResultAPI
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames

/**
 * The player's Google Play Games id, from the Play Games module when the game has it.
 */
object AuthV4ProviderGooglePlayGames {
    fun getPlayerId(callback: (ResultAPI, String?, String?) -> Unit) {
        val module = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
        module?.getPlayerId(callback)
            ?: callback(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Google Play Games does not exist."), null, null)
    }
}
