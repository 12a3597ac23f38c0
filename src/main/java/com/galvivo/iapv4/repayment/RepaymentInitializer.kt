/*
 * Registers the repayment module through AndroidX App Startup and exposes its entry point. create
 * hands this instance to the module manager and returns it as the startup result. showRepayment
 * builds a new Repayment for the given activity and account and shows it with the game-start
 * callback.
 */
package com.galvivo.iapv4.repayment

import android.app.Activity
import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.standalone.HiveLifecycle

class RepaymentInitializer : Initializer<RepaymentInitializer>,
    com.galvivo.module.interfaces.iapv4.Repayment {
    override fun create(context: Context): RepaymentInitializer {
        HiveModuleManager.discover(this)

        return this@RepaymentInitializer
    }

    /**
     * App Startup creates these first, so core, base and IAPv4 are set up before this module
     * registers.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
            IapV4Initializer::class.java
        )

    override fun showRepayment(
        activity: Activity,
        account: HiveLifecycle.HiveAccount?,
        startGameListener: () -> Unit
    ) {
        // Each call makes a new Repayment, so no screen state is kept between calls.
        Repayment(activity, account).show(startGameListener)
    }

    override fun getVersionInfo(): Map<String, String> =
        hashMapOf(ModuleCheckName.hive_Iapv4_Repayment to "24.2.0")
}
