package com.galvivo.iapv4.market.onestore

import com.galvivo.HiveActivity
import com.galvivo.standalone.HiveLifecycle

/**
 * Builds OneStore's helper on first use: on the game's activity, with the license key the server
 * gave for OneStore. Purchases the store reports outside a purchase flow are announced as
 * interwork://iap/iapupdated.
 */
internal object OneStoreOneStoreHelperClosure2 : () -> OneStoreHelper {
    override fun invoke(): OneStoreHelper =
        OneStoreHelper(HiveActivity.recentActivity, OneStore.market.licenseKey) {
            HiveLifecycle.onProcessUri("interwork://iap/iapupdated")
        }
}
