/*
 * Fetches the module registered under HiveIapV4's class name, or null if it is absent or another
 * type.
 */
package com.galvivo

import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveIapV4

private object HiveIapV4Getter : () -> HiveIapV4? {
    override fun invoke(): HiveIapV4? =
        HiveModuleManager.getHiveModule(HiveIapV4::class.java.name) as? HiveIapV4
}
