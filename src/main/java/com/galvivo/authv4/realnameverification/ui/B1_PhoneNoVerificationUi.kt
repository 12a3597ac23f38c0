/*
 * Runs a phone-number SMS verification screen: the user enters an 11-character number, requests a
 * code, types a 6-character code, verifies it, toggles a check control and then triggers the
 * active action. All screen state lives in private flags. User actions, the listener result
 * methods (setSmsError, setVerifyError, setCompleteError) and a three-minute countdown change only
 * those flags and then call refresh, which copies them onto the bound views on the UI thread.
 * Requests go out as OnPhoneNoVerificationListener callbacks posted to the main looper. Text typed
 * in both fields is saved in onClose and restored once in the next onCreate.
 */
package com.galvivo.authv4.realnameverification.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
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
import com.galvivo.authv4.realnameverification.databinding.HiveRealNameVerificationB1PhoneNoVerificationBinding
import com.galvivo.authv4.realnameverification.ui.model.OnBaseButtonListener
import com.galvivo.authv4.realnameverification.ui.model.OnPhoneNoVerificationListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

class B1_PhoneNoVerificationUi(parentActivity: Activity) : A0_BaseRealNameVerificationUi(parentActivity) {

    /**
     * Text of both input fields, captured in onClose and written back in onCreate, then reset to
     * null so each saved value is restored only once.
     */
    private var recentPhoneNo: String? = null
    private var recentCode: String? = null
    /**
     * Toggled by both the subtitle and the check image; together with isVerified it decides
     * isActive in refresh.
     */
    private var isChecked = false

    // 버튼 활성화 여부
    private var isInputPhoneNoActive = true
    /**
     * The send button is enabled only when this is true and the phone field holds exactly 11
     * characters (isInputPhoneNoNotEmpty).
     */
    private var isSendActive = true
    private var isInputVerifyCodeActive = false
    private var isVerifyActive = false
    
    // 입력 여부
    private var isInputPhoneNoNotEmpty = false
    private var isInputVerifyCodeNotEmpty = false

    // 에러 메시지
    private var errorMessage1: String? = null
    private var errorMessage2: String? = null
    /**
     * Text shown in the time-limit label: "mm:ss" while counting, a resource string after
     * verification or expiry, and blank to hide the label.
     */
    private var timeTick = ""

    private var isVerified = false
    /**
     * Once true it stays true, and every later refresh replaces the send button's label with a
     * resource string.
     */
    private var isResend = false
    /**
     * Set when 30 of the 180 seconds have passed, or when the timer finishes; a failed verify
     * re-enables the phone input and send button only if this is set.
     */
    private var over30sec = false
    private var isLoading = false
    private var countDownTimer: CountDownTimer? = null

    /**
     * Assigned in onSetContentView; every method that touches views needs that call to have
     * happened first, or the lateinit access throws.
     */
    private lateinit var binding: HiveRealNameVerificationB1PhoneNoVerificationBinding


    @Deprecated("Override function", ReplaceWith("show(listener: OnNameAuthenticationListener?)"))
    override fun show(listener: OnBaseButtonListener?) {}

    /**
     * Narrows the listener type so the private handlers can cast it to
     * OnPhoneNoVerificationListener; a listener of another type makes those casts yield null and
     * the send, verify and support callbacks do nothing.
     */
    fun show(listener: OnPhoneNoVerificationListener?) {
        super.show(listener)
    }

    override fun refresh() {
        // Skipped while the screen is not showing, so flag changes made then appear only at the
        // next refresh after the screen is shown.
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {

                    binding.hiveRealNameVerificationButtonInputPhoneNo.isEnabled = isInputPhoneNoActive

                    if (isResend) {
                        binding.hiveRealNameVerificationBtnResend.text = activity.getString(R.string.hive_real_name_verification_388)
                    }

                    // Both conditions are needed: the number must be exactly 11 characters and no
                    // send may be in flight. onSendSms clears isSendActive until a result or the
                    // 30-second mark restores it.
                    if (isInputPhoneNoNotEmpty && isSendActive) {
                        binding.hiveRealNameVerificationBtnResend.isEnabled = true
                        binding.hiveRealNameVerificationBtnResend.setTextColor(activity.themeColor(R.attr.btnPagesActive))
                    } else {
                        binding.hiveRealNameVerificationBtnResend.setTextColor(activity.themeColor(R.attr.hiveHintTextColor))
                        binding.hiveRealNameVerificationBtnResend.isEnabled = false
                    }


                    if (errorMessage1.isNullOrBlank()) {
                        binding.hiveRealNameVerificationErrorMessage1.text = ""
                        binding.hiveRealNameVerificationErrorMessage1.visibility = View.GONE
                    } else {
                        binding.hiveRealNameVerificationErrorMessage1.text = errorMessage1
                        binding.hiveRealNameVerificationErrorMessage1.visibility = View.VISIBLE
                    }


                    // While verified, the label shows a fixed resource string in the active color,
                    // replacing any countdown text. Otherwise it shows the countdown or expiry
                    // text in the error color.
                    if(isVerified) {
                        timeTick = activity.getString(R.string.hive_real_name_verification_385)
                        binding.hiveRealNameVerificationTimeLimit.setTextColor(activity.themeColor(R.attr.btnPagesActive))

                    } else {
                        binding.hiveRealNameVerificationTimeLimit.setTextColor(activity.themeColor(R.attr.hiveFontColorErrorMessage))
                    }
                    binding.hiveRealNameVerificationTimeLimit.text = timeTick

                    // 남은 시간 표시 유무
                    if (timeTick.isBlank()) {
                        binding.hiveRealNameVerificationTimeLimit.visibility = View.GONE
                    } else {
                        binding.hiveRealNameVerificationTimeLimit.visibility = View.VISIBLE
                    }


                    binding.hiveRealNameVerificationButtonInputVerificationCode.isEnabled = isInputVerifyCodeActive

                    // Mirrors the send button rule, with a 6-character code; color and background
                    // are swapped together with the enabled state.
                    if (isInputVerifyCodeNotEmpty && isVerifyActive) {
                        binding.hiveRealNameVerificationCodeVerifyButton.isEnabled = true
                        binding.hiveRealNameVerificationCodeVerifyButton.background = ContextCompat.getDrawable(activity, activity.themeResId(R.attr.hiveRealNameVerificationButtonActive))
                        binding.hiveRealNameVerificationCodeVerifyButton.setTextColor(activity.themeColor(R.attr.hiveRealNameVerificationFontColorActive))
                    } else {
                        binding.hiveRealNameVerificationCodeVerifyButton.background = ContextCompat.getDrawable(activity, activity.themeResId(R.attr.hiveRealNameVerificationButtonInActive))
                        binding.hiveRealNameVerificationCodeVerifyButton.setTextColor(activity.themeColor(R.attr.hiveRealNameVerificationFontColorInActive))
                        binding.hiveRealNameVerificationCodeVerifyButton.isEnabled = false
                    }

                    if (errorMessage2.isNullOrBlank()) {
                        binding.hiveRealNameVerificationErrorMessage2.text = ""
                        binding.hiveRealNameVerificationErrorMessage2.visibility = View.GONE
                    } else {
                        binding.hiveRealNameVerificationErrorMessage2.text = errorMessage2
                        binding.hiveRealNameVerificationErrorMessage2.visibility = View.VISIBLE
                    }

                    if (isChecked) {
                        binding.hiveRealNameVerificationBtnCheck.setImageDrawable(ContextCompat.getDrawable(activity, activity.themeResId(R.attr.hiveRealNameVerificationButtonCheckOn)))
                    } else {
                        binding.hiveRealNameVerificationBtnCheck.setImageDrawable(ContextCompat.getDrawable(activity, activity.themeResId(R.attr.hiveRealNameVerificationButtonCheckOff)))
                    }

                    if (isLoading) {
                        binding.hiveRealNameVerificationLoadingLayout.visibility = View.VISIBLE
                        binding.hiveRealNameVerificationLoading.visibility = View.VISIBLE
                    } else {
                        binding.hiveRealNameVerificationLoading.visibility = View.GONE
                        binding.hiveRealNameVerificationLoadingLayout.visibility = View.GONE
                    }

                    // The active action requires both a ticked check control and a successful code
                    // verification; onSendSms, onSendVerify and a failed completion clear
                    // isVerified and so turn this off again.
                    isActive = isChecked && isVerified

                    super.refresh()
                }
            }
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    private fun setTimerReset() {
        // cancel followed by start restarts the countdown from the full three minutes. If onCreate
        // has not yet built the timer, the safe calls do nothing.
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            countDownTimer?.start()
            over30sec = false
        }
    }

    private fun setTimerCancel() {
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            // Clearing timeTick here lets refresh show either the verified text or hide the label.
            timeTick = ""
            over30sec = false
        }
    }


    /**
     * 문자 인증번호 메시지 발송 시 넘어온 에러 메시지를 처리하기 위한 함수
     */
    fun setSmsError(isSuccess: Boolean, message: String, errorCode: Int) {
        // On success the phone number is locked and code entry opens. The code field is emptied
        // and focused so a code left from an earlier send is not reused.
        if (isSuccess) {
            setTimerReset()
            isInputPhoneNoActive = false
            isSendActive = false
            errorMessage1 = null
            isInputVerifyCodeActive = true
            isVerifyActive = true

            refresh()

            launchActivity?.runOnUiThread {
                binding.hiveRealNameVerificationButtonInputVerificationCode.setText("")
                binding.hiveRealNameVerificationButtonInputVerificationCode.requestFocus()
            }

        } else {
            isInputPhoneNoActive = true
            isSendActive = true
            isResend = true

            // With a blank server message the fallback resource string is used with its "%s"
            // replaced by the numeric code, e.g. errorCode 500 fills in "500".
            errorMessage1 = message.ifBlank { launchActivity?.getString(R.string.hive_real_name_verification_393)?.replace("%s", "$errorCode") }
            isInputVerifyCodeActive = true
            isVerifyActive = true

            refresh()
        }
    }

    /**
     * 인증번호 확인 시 넘어온 에러 메시지를 처리하기 위한 함수
     */
    fun setVerifyError(isSuccess: Boolean, message: String, errorCode: Int) {
        if (isSuccess) {
            // Success stops the countdown and marks the number verified; phone entry and resend
            // reopen so the user can start over with another number.
            setTimerCancel()
            isInputPhoneNoActive = true
            isSendActive = true
            isResend = true
            errorMessage1 = null
            isInputVerifyCodeActive = false
            isVerifyActive = false
            errorMessage2 = null
            isVerified = true
            launchActivity?.runOnUiThread {
                binding.hiveRealNameVerificationActiveButton.requestFocus()
            }

        } else {
            // Before the 30-second mark a failed code only reopens code entry; after it, the user
            // may also change the number or resend.
            if (over30sec) {
                isInputPhoneNoActive = true
                isSendActive = true
            }
            isInputVerifyCodeActive = true
            isVerifyActive = true

            errorMessage2 = message.ifBlank { launchActivity?.getString(R.string.hive_real_name_verification_393)?.replace("%s", "$errorCode") }
        }

        refresh()
    }

    /**
     * 본인 확인 완료 요청 시 넘어온 에러 메시지를 처리하기 위한 함수
     */
    fun setCompleteError(isSuccess: Boolean, message: String, errorCode: Int) {
        // Always clears the loading overlay that onActive showed; only a failure also resets
        // verification, so a new SMS must be sent before the active action can be enabled again.
        isLoading = false
        if (!isSuccess) {
            isInputPhoneNoActive = true
            isSendActive = true
            isInputVerifyCodeActive = false
            isVerifyActive = false
            isVerified = false
            timeTick = ""
            errorMessage2 = message.ifBlank { launchActivity?.getString(R.string.hive_real_name_verification_393)?.replace("%s", "$errorCode") }
        }

        refresh()
    }

    private fun onContactCustomerSupport() {
        // Posting defers the listener call until the current click handler has returned.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnPhoneNoVerificationListener)?.onContactCustomerSupport()
        }
    }

    private fun onSendSms() {
        isInputPhoneNoActive = false
        isSendActive = false
        errorMessage1 = null
        isInputVerifyCodeActive = false
        isVerifyActive = false
        errorMessage2 = null
        // Drops the verified label text so the countdown can replace it once the new SMS succeeds.
        if (isVerified) timeTick = ""
        isVerified = false

        // The number is read before refresh, which disables the phone input.
        val phoneNo = binding.hiveRealNameVerificationButtonInputPhoneNo.text.toString()
        refresh()

        Handler(Looper.getMainLooper()).post {
            (listener as? OnPhoneNoVerificationListener)?.onSendSms(phoneNo)
        }
    }

    private fun onSendVerify() {
        // All inputs stay locked until setVerifyError reports the outcome.
        isInputPhoneNoActive = false
        isSendActive = false
        isInputVerifyCodeActive = false
        isVerifyActive = false
        errorMessage2 = null
        isVerified = false

        val authCode = binding.hiveRealNameVerificationButtonInputVerificationCode.text.toString()
        refresh()

        Handler(Looper.getMainLooper()).post {
            (listener as? OnPhoneNoVerificationListener)?.onSendVerify(authCode)
        }
    }

    /**
     * Shows the loading overlay and locks every input until setCompleteError arrives.
     * listener.onActive is invoked with null as its argument.
     */
    override fun onActive() {
        isLoading = true
        isInputPhoneNoActive = false
        isSendActive = false
        isInputVerifyCodeActive = false
        isVerifyActive = false
        errorMessage2 = null
        refresh()

        Handler(Looper.getMainLooper()).post {
            listener?.onActive(null)
        }
    }

    override fun onClose() {
        recentPhoneNo = binding.hiveRealNameVerificationButtonInputPhoneNo.text.toString()
        recentCode = binding.hiveRealNameVerificationButtonInputVerificationCode.text.toString()

        super.onClose()
    }

    override fun onSetContentView(activity: Activity, layoutResId: Int?) {
        // The layout resource id is ignored; the view tree always comes from the generated
        // binding.
        binding = HiveRealNameVerificationB1PhoneNoVerificationBinding.inflate(activity.layoutInflater)
        activity.setContentView(binding.root)
    }

    @SuppressLint("ClickableViewAccessibility", "UseCompatLoadingForDrawables")
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        binding.hiveRealNameVerificationContactCustomerSupport.setVisibleEffect(1.0f, 0.8f) {
            Logger.d("[RealNameVerification] $tag - customerSupport")
            onContactCustomerSupport()
        }

        // Input PhoneNo
        binding.hiveRealNameVerificationButtonInputPhoneNo.also { editText ->
            if (recentPhoneNo != null) {
                editText.setText(recentPhoneNo)
                recentPhoneNo = null
            }

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Counts as filled only at exactly 11 characters. Refresh runs only when that
                    // state flips, e.g. typing the 11th character or deleting back to 10, not on
                    // every keystroke.
                    val isNotEmpty = !s.isNullOrBlank() && s.length == 11
                    if (isInputPhoneNoNotEmpty != isNotEmpty) {
                        isInputPhoneNoNotEmpty = isNotEmpty
                        refresh()
                    }
                }
            })

            // The keyboard action sends only when the send button is currently enabled, so it
            // follows the same rules. Returning true consumes the action in both cases.
            editText.setOnEditorActionListener { _, _, _ ->
                Logger.d("[RealNameVerification] ${editText.tag} - onSendSms by Editor Action")
                if (binding.hiveRealNameVerificationBtnResend.isEnabled) {
                    onSendSms()
                }

                true
            }
        }

        // Resend Button
        binding.hiveRealNameVerificationBtnResend.setVisibleEffect(1.0f, 0.8f) {
            Logger.d("[RealNameVerification] $tag - onSendSms")
            onSendSms()
        }

        // Starts hidden; refresh shows it whenever errorMessage1 is non-blank.
        binding.hiveRealNameVerificationErrorMessage1.visibility = View.GONE

        // Input AuthCode
        binding.hiveRealNameVerificationButtonInputVerificationCode.also { editText ->
            if (recentCode != null) {
                editText.setText(recentCode)
                recentCode = null
            }

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Same rule as the phone field, with exactly 6 characters.
                    val isNotEmpty = !s.isNullOrBlank() && s.length == 6
                    if (isInputVerifyCodeNotEmpty != isNotEmpty) {
                        isInputVerifyCodeNotEmpty = isNotEmpty
                        refresh()
                    }
                }
            })

            editText.setOnEditorActionListener { _, _, _ ->
                Logger.d("[RealNameVerification] ${editText.tag} - onSendVerify by Editor Action")
                if (binding.hiveRealNameVerificationCodeVerifyButton.isEnabled) {
                    onSendVerify()
                }

                true
            }
        }

        // 본인확인하기 Button
        binding.hiveRealNameVerificationCodeVerifyButton.setTouchEffect {
            Logger.d("[RealNameVerification] $tag - onSendVerify")
            onSendVerify()
        }

        binding.hiveRealNameVerificationErrorMessage2.visibility = View.GONE

        // check Button
        binding.hiveRealNameVerificationSubTitle.setOnClickListener {
            Logger.d("[RealNameVerification] $tag - checkButton()")
            isChecked = !isChecked
            refresh()
        }

        // check Button
        binding.hiveRealNameVerificationBtnCheck.setTouchEffect {
            Logger.d("[RealNameVerification] $tag - checkButton()")
            isChecked = !isChecked
            refresh()
        }

        // loading
        binding.hiveRealNameVerificationLoading.visibility = View.GONE
        binding.hiveRealNameVerificationLoadingLayout.visibility = View.GONE

        Glide.with(activity)
            .load(R.drawable.hive_gif_loading)
            .into(DrawableImageViewTarget(binding.hiveRealNameVerificationLoading))

        // Built only once per instance, so a second onCreate keeps the existing timer and its
        // running state.
        if (countDownTimer == null) {
            // Runs 180 seconds and ticks every second; onTick renders the remaining time.
            countDownTimer = object: CountDownTimer(60 * 3 * 1000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    val tick = millisUntilFinished / 1000
                    val min = tick / 60
                    // tick 125 gives min 2 and 5 seconds, so "02:05"; tick 170 gives "02:50". The
                    // leading "0" is fixed because min is at most 2.
                    if (tick % 60 > 9) {
                        timeTick = "0$min" + ":" + tick % 60
                    } else {
                        timeTick = "0$min" + ":" + "0" + tick % 60
                    }
                    // 150 seconds remaining means 30 have elapsed, and from then on resending is
                    // allowed.
                    if (tick == 150L) {
                        isInputPhoneNoActive = true
                        isSendActive = true
                        isResend = true
                        over30sec = true
                    }
                    refresh()
                }

                override fun onFinish() {
                    timeTick = launchActivity?.getText(R.string.hive_real_name_verification_394).toString()
                    over30sec = true
                    launchActivity?.runOnUiThread {
                        // Emptying the code field fires its watcher, which clears
                        // isInputVerifyCodeNotEmpty and disables the verify button even though
                        // isVerifyActive stays set.
                        binding.hiveRealNameVerificationButtonInputVerificationCode.setText("")
                    }
                    isInputVerifyCodeActive = false
                    refresh()
                }
            }
        }

        refresh()
    }

    // 테마 속성에 지정된 리소스 ID 조회
    private fun Activity.themeResId(attr: Int): Int {
        val value = TypedValue()
        // resolveAttribute follows references, so resourceId holds the final resource the theme
        // attribute points to.
        theme.resolveAttribute(attr, value, true)
        return value.resourceId
    }

    /**
     * Resolves the attribute to a color resource id first, then loads that color through
     * ContextCompat.
     */
    private fun Activity.themeColor(attr: Int): Int = ContextCompat.getColor(this, themeResId(attr))
}
