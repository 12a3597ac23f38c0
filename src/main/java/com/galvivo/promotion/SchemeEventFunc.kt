/*
 * Exposes PromotionImpl's promotion scheme handling as a function from Scheme to Boolean.
 */
package com.galvivo.promotion

import com.galvivo.core.Scheme

internal object SchemeEventFunc: (Scheme) -> Boolean {
    override fun invoke(scheme: Scheme): Boolean {
        return PromotionImpl.processPromotionScheme(scheme)
    }
}
