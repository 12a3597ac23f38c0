/*
 * Runs a name and ID-number form with a consent check, an error line and a loading spinner. Text
 * watchers and the check taps change boolean flags and call refresh, which redraws the error line,
 * check icon and spinner on the UI thread and enables the action only when every condition holds.
 * onActive marks loading and posts the inputs to the listener, and setError clears loading and
 * shows a message. onClose saves the typed text, and the next onCreate restores it once.
 */
package com.galvivo.authv4.realnameverification.ui

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.galvivo.authv4.realnameverification.R
import com.galvivo.authv4.realnameverification.databinding.HiveRealNameVerificationA1NameVerificationBinding
import com.galvivo.authv4.realnameverification.ui.model.OnBaseButtonListener
import com.galvivo.authv4.realnameverification.ui.model.OnNameVerificationListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

class A1_NameVerificationUi(parentActivity: Activity) : A0_BaseRealNameVerificationUi(parentActivity) {

    /**
     * Assigned in onSetContentView, so every method touching views needs that to have run first or
     * the lateinit access throws.
     */
    private lateinit var binding: HiveRealNameVerificationA1NameVerificationBinding

    /**
     * Validity flags for the two fields, written only by their text watchers and only when the
     * value flips.
     */
    private var isInputNameNotEmpty: Boolean = false
    private var isInputIdNoNotEmpty: Boolean = false
    private var isChecked = false
    private var isLoading = false
    private var errorMessage: String? = null

    /**
     * Text saved by onClose and put back once by onCreate, which then resets each to null.
     */
    private var recentName: String? = null
    private var recentIdNo: String? = null

    fun show(listener: OnNameVerificationListener?) {
        super.show(listener)
    }

    /**
     * Redraws only while showing, inside runOnUiThread; super.refresh runs at the end in every
     * case and, when showing, once more after the redraw.
     */
    override fun refresh() {
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {

                    // A blank message counts as no message, so whitespace alone hides the error
                    // line.
                    val isErrorMessageNull = errorMessage.isNullOrBlank()
                    if (isErrorMessageNull) {
                        binding.hiveRealNameVerificationErrorMessage.visibility = View.GONE
                    } else {
                        binding.hiveRealNameVerificationErrorMessage.apply {
                            text = errorMessage
                            visibility = View.VISIBLE
                        }
                    }

                    if (isChecked) {
                        // The icon comes from a theme attribute resolved to a resource id, so the
                        // drawable follows the activity's current theme.
                        binding.hiveRealNameVerificationBtnCheck.setImageDrawable(
                            ContextCompat.getDrawable(
                                activity,
                                TypedValue().also {
                                    activity.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonCheckOn, it, true)
                                }.resourceId
                            )
                        )
                    } else {
                        binding.hiveRealNameVerificationBtnCheck.setImageDrawable(
                            ContextCompat.getDrawable(
                                activity,
                                TypedValue().also {
                                    activity.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonCheckOff, it, true)
                                }.resourceId
                            )
                        )
                    }

                    // Shows the spinner while a request is pending and hides it otherwise,
                    // since onActive sets isLoading before calling refresh.
                    if (!isLoading) {
                        binding.hiveRealNameVerificationLoading.visibility = View.GONE
                        binding.hiveRealNameVerificationLoadingLayout.visibility = View.GONE
                    } else {
                        binding.hiveRealNameVerificationLoading.visibility = View.VISIBLE
                        binding.hiveRealNameVerificationLoadingLayout.visibility = View.VISIBLE
                    }

                    // For example, a non-blank name, an 18-character ID, the check on and no
                    // pending request give true, while any pending request gives false, so the
                    // action cannot fire again mid-request.
                    isActive = isInputNameNotEmpty && isInputIdNoNotEmpty && isChecked && !isLoading

                    super.refresh()
                }
            }
        } else {
            Logger.d("[RealNameVerification] $tag - refresh, is not showing")
        }

        super.refresh()
    }

    /**
     * Ends loading. A blank message is replaced by a string resource with "%s" swapped for the
     * code, so code 500 shows "500" in that text. With no launchActivity the message becomes null
     * and the error line is hidden.
     */
    fun setError(message: String, errorCode: Int) {
        isLoading = false
        errorMessage = if (message.isNotBlank()) message else launchActivity?.let {
            it.getString(R.string.hive_real_name_verification_393)?.replace(
                "%s", errorCode.toString()
            )
        }

        refresh()
    }

    /**
     * Empty body: calling show with a base listener displays nothing, and callers use the
     * OnNameVerificationListener overload.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnNameAuthenticationListener?)"))
    override fun show(listener: OnBaseButtonListener?) {}

    /**
     * Posted to the main looper so the callback runs after the current touch handling. A listener
     * of another type is skipped by the safe cast.
     */
    private fun onContactCustomerSupport() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnNameVerificationListener)?.onContactCustomerSupport()
        }
    }

    /**
     * Loading is set and refresh called before the listener is posted, so the spinner shows and
     * the action is disabled before the request starts. The listener gets a Bundle keyed "name"
     * and "idNo".
     */
    override fun onActive() {
        isLoading = true
        errorMessage = null

        val name = binding.hiveRealNameVerificationButtonInputName.text.toString()
        val idNo = binding.hiveRealNameVerificationButtonInputIdNo.text.toString()
        val data = Bundle().apply {
            putString("name", name)
            putString("idNo", idNo)
        }

        refresh()
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(data)
        }
    }

    /**
     * Text is captured before super.onClose so it survives until the next onCreate.
     */
    override fun onClose() {
        recentName = binding.hiveRealNameVerificationButtonInputName.text.toString()
        recentIdNo = binding.hiveRealNameVerificationButtonInputIdNo.text.toString()

        super.onClose()
    }

    /**
     * layoutResId is ignored. The view always comes from the generated binding.
     */
    override fun onSetContentView(activity: Activity, layoutResId: Int?) {
        binding =
            HiveRealNameVerificationA1NameVerificationBinding.inflate(activity.layoutInflater)

        activity.setContentView(binding.root)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        binding.hiveRealNameVerificationContactCustomerSupport.setVisibleEffect(1.0f, 0.8f) {
            Logger.d("[RealNameVerification] $tag - customerSupport")
            onContactCustomerSupport()
        }

        binding.hiveRealNameVerificationButtonInputName.apply {
            // Restored at most once, because the saved value is cleared right after use.
            recentName?.let { setText(it); recentName = null }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Any non-blank text is valid. refresh runs only when validity flips, not on
                    // every keystroke.
                    val newValue = s.isNullOrBlank().not()
                    val isChanged = isInputNameNotEmpty != newValue
                    if (isChanged) {
                        isInputNameNotEmpty = newValue
                        refresh()
                    }
                }

            })
        }

        binding.hiveRealNameVerificationButtonInputIdNo.apply {
            recentIdNo?.let { setText(it); recentIdNo = null }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // The ID number only counts as entered when it has exactly 18 characters
                    val newValue = s.isNullOrBlank().not() && s?.length == 18
                    // For example, 17 or 19 characters give false and 18 give true, but 18 spaces
                    // still give false because the text is blank.
                    val isChanged = isInputIdNoNotEmpty != newValue
                    if (isChanged) {
                        isInputIdNoNotEmpty = newValue
                        refresh()
                    }
                }

            })
        }

        binding.hiveRealNameVerificationErrorMessage.visibility = View.GONE

        // The subtitle and the check icon both toggle the same flag, so either one flips the
        // consent state.
        binding.hiveRealNameVerificationSubTitle.setOnClickListener {
            Logger.d("[RealNameVerification] $tag - checkButton()")

            isChecked = !isChecked
            refresh()
        }

        binding.hiveRealNameVerificationBtnCheck.setTouchEffect {
            Logger.d("[RealNameVerification] $tag - checkButton()")

            isChecked = !isChecked
            refresh()
        }

        binding.hiveRealNameVerificationLoading.visibility = View.GONE
        binding.hiveRealNameVerificationLoadingLayout.visibility = View.GONE
        // Loads the animated loading drawable into the spinner view once; refresh alone decides
        // its visibility afterwards.
        Glide.with(activity)
            .load(R.drawable.hive_gif_loading)
            .into(DrawableImageViewTarget(binding.hiveRealNameVerificationLoading))

        // Syncs every view with the current flags on creation.
        refresh()
    }

}
