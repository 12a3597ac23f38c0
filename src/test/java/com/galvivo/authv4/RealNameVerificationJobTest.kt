/*
 * Shows each real-name verification screen over a plain activity, drives it with typed text and
 * synthetic taps, and records every listener call into typed in order. setUp builds a bare
 * Activity and passes it through HiveActivity.onCreate and onResume before any screen is shown. A
 * screen's show starts a HiveUiActivity, which open builds from the game's next started intent.
 * Each typing or tap idles the main looper, so posted UI changes are in place before the asserts
 * run.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.galvivo.HiveActivity
import com.galvivo.authv4.realnameverification.R
import com.galvivo.authv4.realnameverification.ui.A1_NameVerificationUi
import com.galvivo.authv4.realnameverification.ui.B1_PhoneNoVerificationUi
import com.galvivo.authv4.realnameverification.ui.B2_VerificationCompleteUi
import com.galvivo.authv4.realnameverification.ui.model.OnBaseButtonListener
import com.galvivo.authv4.realnameverification.ui.model.OnNameVerificationListener
import com.galvivo.authv4.realnameverification.ui.model.OnPhoneNoVerificationListener
import com.galvivo.ui.HiveUiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The real-name verification screens: each opens, its button turns active once filled in, and its listener gets what was typed. */
@RunWith(RobolectricTestRunner::class)
class RealNameVerificationJobTest {
    private lateinit var game: Activity
    /**
     * Each test gets a new list. Comparing whole lists checks both which callbacks ran and their
     * order.
     */
    private val typed = mutableListOf<String>()

    @Before
    fun setUp() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(game, null)
        HiveActivity.onResume(game)
    }

    /**
     * Implements both listener interfaces so one recorder serves every screen. It is open so each
     * test can make an anonymous subclass and cast it to the interface that screen's show takes.
     */
    private open inner class Recorder : OnPhoneNoVerificationListener, OnNameVerificationListener {
        /**
         * Reads name and idNo from the Bundle. A null bundle or missing keys come out as "null",
         * as in "active null null".
         */
        override fun onActive(data: Bundle?) { typed.add("active ${data?.getString("name")} ${data?.getString("idNo")}") }
        override fun onCancel() { typed.add("cancel") }
        override fun onClose() { typed.add("close") }
        override fun onContactCustomerSupport() { typed.add("support") }
        override fun onSendSms(phoneNo: String) { typed.add("sms $phoneNo") }
        override fun onSendVerify(authCode: String) { typed.add("verify $authCode") }
    }

    /**
     * Idles first so the intent from show has been started, then builds that activity through
     * setup.
     */
    private fun open(): Activity = shadowOf(Looper.getMainLooper()).idle().let {
        Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()
    }

    private fun Activity.view(id: Int): View = findViewById(id)

    private fun Activity.tap(id: Int) {
        // Sends a down and then an up event at 0,0 instead of calling performClick, so the view's
        // own touch handling decides what happens.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.type(id: Int, text: String) {
        (view(id) as EditText).setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theNameCheckSendsTheNameAndIdNumberOnceAllIsFilledIn() {
        A1_NameVerificationUi(game).show(object : Recorder() {} as OnNameVerificationListener)
        val screen = open()
        val button = R.id.hive_real_name_verification_active_button
        screen.type(R.id.hive_real_name_verification_button_input_name, "Li Wei")
        screen.type(R.id.hive_real_name_verification_button_input_id_no, "11010519491231002X")
        // Both fields are filled, yet the button stays disabled until the check control is tapped.
        assertFalse(screen.view(button).isEnabled)
        screen.tap(R.id.hive_real_name_verification_btn_check)
        assertTrue(screen.view(button).isEnabled)
        screen.tap(button)
        assertEquals(listOf("active Li Wei 11010519491231002X"), typed)
    }

    @Test
    fun thePhoneCheckSendsTheNumberThenTheCodeAndActivatesOnceVerified() {
        val phone = B1_PhoneNoVerificationUi(game)
        phone.show(object : Recorder() {} as OnPhoneNoVerificationListener)
        val screen = open()
        val button = R.id.hive_real_name_verification_active_button
        screen.type(R.id.hive_real_name_verification_button_input_phone_no, "13800138000")
        screen.tap(R.id.hive_real_name_verification_btn_resend)
        // Reports the SMS step's outcome to the screen, as the server answer would. The looper is
        // idled so the screen applies it before the code is typed.
        phone.setSmsError(true, "", 0)
        shadowOf(Looper.getMainLooper()).idle()
        screen.type(R.id.hive_real_name_verification_button_input_verification_code, "123456")
        screen.tap(R.id.hive_real_name_verification_code_verify_button)
        screen.tap(R.id.hive_real_name_verification_btn_check)
        // The code was sent and check was tapped, but the button stays disabled until
        // setVerifyError reports the verification.
        assertFalse(screen.view(button).isEnabled)
        phone.setVerifyError(true, "", 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.view(button).isEnabled)
        screen.tap(button)
        // The phone screen's bundle carries no name or idNo, so its activation is recorded as
        // "active null null".
        assertEquals(listOf("sms 13800138000", "verify 123456", "active null null"), typed)
    }

    @Test
    fun theCompleteScreenAnswersItsButton() {
        // This screen takes an OnBaseButtonListener, and only its active button is exercised.
        B2_VerificationCompleteUi(game).show(object : Recorder() {} as OnBaseButtonListener)
        open().tap(R.id.hive_real_name_verification_active_button)
        assertEquals(listOf("active null null"), typed)
    }
}
