/*
 * inflate builds the layout with no parent and without attaching it, then casts its root to
 * LinearLayout; the private constructor makes inflate the only way to get a binding.
 */
package com.galvivo.authv4.realnameverification.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import com.galvivo.authv4.realnameverification.R

/** The views of hive_real_name_verification_b2_verification_complete, as view binding would give them. */
class HiveRealNameVerificationB2VerificationCompleteBinding private constructor(val root: LinearLayout) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = HiveRealNameVerificationB2VerificationCompleteBinding(
            inflater.inflate(R.layout.hive_real_name_verification_b2_verification_complete, null, false) as LinearLayout)
    }
}
