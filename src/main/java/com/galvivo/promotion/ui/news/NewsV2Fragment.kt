/*
 * Base fragment that routes the system back button to an overridable onBackPressed. onCreate
 * builds the callback disabled, so subclasses must enable backPressedCallback before back presses
 * reach them. onAttach registers the same callback again with each activity the fragment is
 * attached to.
 */
package com.galvivo.promotion.ui.news

import android.content.Context
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.galvivo.core.Logger

internal abstract class NewsV2Fragment : Fragment() {
    lateinit var backPressedCallback: OnBackPressedCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment object is kept across configuration changes, which is why onAttach
        // re-registers the callback.
        retainInstance = true

        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        }

        // requireActivity throws when no activity is attached, so a failure here is only logged
        // and the callback stays unregistered until onAttach.
        try {
            requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backPressedCallback)
        } catch (e: Exception) {
            Logger.w("NewsV2Fragment requireActivity is null \ne: ${e.message}")
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A retained instance skips onCreate after a configuration change, so the callback is
        // registered again with the new activity here.
        if (::backPressedCallback.isInitialized) {
            requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backPressedCallback)
        }
    }

    /**
     * Does nothing by default, so an enabled callback swallows back presses unless a subclass
     * overrides this.
     */
    open fun onBackPressed() {

    }
}
