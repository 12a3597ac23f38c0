/*
 * Shows the verification-complete screen from its generated binding and turns a back press into a
 * cancel.
 */
package com.galvivo.authv4.realnameverification.ui

import android.app.Activity

import com.galvivo.authv4.realnameverification.databinding.HiveRealNameVerificationB2VerificationCompleteBinding
import com.galvivo.core.Logger

class B2_VerificationCompleteUi(parentActivity: Activity) :
    A0_BaseRealNameVerificationUi(parentActivity) {

    private lateinit var binding: HiveRealNameVerificationB2VerificationCompleteBinding

    override fun onSetContentView(activity: Activity, layoutResId: Int?) {
        binding = HiveRealNameVerificationB2VerificationCompleteBinding.inflate(activity.layoutInflater)
        activity.setContentView(binding.root)
    }

    /**
     * The back press calls onCancel, and true reports the press as handled.
     */
    override fun onBackPressed(): Boolean {
        Logger.d("[RealNameVerification] $tag - onBackPressed()")
        onCancel()
        return true
    }
}
