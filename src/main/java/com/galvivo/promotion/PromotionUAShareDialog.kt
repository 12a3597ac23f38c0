/*
 * Shows a full-screen, dimmed share dialog that sends an invite message and link through installed
 * messaging apps, the clipboard, SMS or a Facebook provider. On creation it builds a queue of
 * share types from the apps the package manager can launch, plus URL and SMS. It drops any type
 * named in the configuration's unsupported list. It then drains that queue, inflating one button
 * per type into up to three rows laid out by device class and orientation. Each button's click
 * goes to onClick, which picks a sending path by the button's type; every path builds its text
 * with getInviteString or getInviteLink, which can tag the link with the type's identifier.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.galvivo.HiveActivity
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebook
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

import java.util.LinkedList
import java.util.PriorityQueue
import java.util.Queue

/**
 * isIdentifier decides whether outgoing links carry the per-type "st" query parameter; it defaults
 * to true.
 */
internal class PromotionUAShareDialog(private val activity: Activity,
                                      private val inviteMessage: String,
                                      private val inviteLink: String,
                                      private val isIdentifier: Boolean = true) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen), View.OnClickListener {

    /**
     * Each constant pairs a package name, used to probe for installed apps and to target intents,
     * with a number that getInviteLinkAppendIdentifier writes into the link.
     */
    enum class SnsType(val value: Pair<String, Int>) {
        DEFAULT(Pair("DEFAULT", 0xA)),
        SMS(Pair("SMS", 0xD)),
        URL(Pair("URL", 0xE)),
        KAKAO(Pair("com.kakao.talk", 0x14)),
        LINE(Pair("jp.naver.line.android", 0x15)),
        WHATSAPP(Pair("com.whatsapp", 0x16)),
        FACEBOOK(Pair("com.facebook.katana", 0x17)),
        MESSENGER(Pair("com.facebook.orca", 0x18)),
        WECHAT(Pair("com.tencent.mm", 0x19));

        val `package`
            get() = this.value.first

        val identifier
            get() = this.value.second

        companion object {
            /**
             * Matches on the package string, not the constant name, and returns URL when nothing
             * matches.
             */
            fun getEnum(value: String) = values().find { value == it.`package` } ?: URL

        }
    }

    companion object {
        private const val REQUEST_CODE_SEND_TEXT = 0x65A
        private const val REQUEST_CODE_SEND_SMS = 0x65B
    }

    /**
     * init sets this to the same object as filteredInstallSnsTypeList, so removing from it also
     * empties that lazy list.
     */
    private var snsTypeQueue: Queue<SnsType>? = null

    /**
     * Enum constants compare by declaration order, so this heap keeps the earliest declared type
     * at its head. A package counts as installed when it has a launch intent, and any lookup
     * failure just leaves that type out.
     */
    private val installSnsTypeList: Queue<SnsType> by lazy {
        PriorityQueue<SnsType>().also { queue ->
            val pm = this.activity.packageManager
            SnsType.values().forEach { sns ->
                try {
                    pm.getLaunchIntentForPackage(sns.`package`)?.let {
                        queue.add(sns)
                    }
                } catch (e: Exception) {
                }
            }
            // URL and SMS need no app of their own, so they are added on every device.
            queue.add(SnsType.URL)
            queue.add(SnsType.SMS)
        }
    }

    /**
     * Configuration entries are matched against constant names through valueOf, so "KAKAO" matches
     * but a package string does not; an unknown name throws, is logged and is skipped.
     */
    private val unsupportedUAShareTypeList: ArrayList<SnsType> by lazy {
        ArrayList<SnsType>().also { list ->
            Configuration.unsupportedUAShareType?.let { enumToStringList ->
                enumToStringList.forEach {
                    try {
                        list.add(SnsType.valueOf(it))
                    } catch (t: Throwable) {
                        LoggerImpl.d("[PromotionUAShareDialog] Failed enumValueOf($it)\n${t.message}")
                    }
                }
            }
        }
    }

    /**
     * Copies the installed types, in the heap's forEach order, into a FIFO list and skips any
     * unsupported type.
     */
    private val filteredInstallSnsTypeList: Queue<SnsType> by lazy {
        LinkedList<SnsType>().also { list ->
            installSnsTypeList.forEach {
                if (!(unsupportedUAShareTypeList.contains(it))) {
                    list.offer(it)
                }
            }
        }
    }

    /**
     * Runs before onCreate calls setContentView, which requestWindowFeature requires.
     */
    init {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setCanceledOnTouchOutside(false)

        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        val layoutParams = this.window?.attributes
        // Darkens whatever is behind the dialog by 80 percent.
        layoutParams?.dimAmount = 0.8f
        this.window?.attributes = layoutParams
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }

    private fun init() {
        // buttonCount is read before the loop below removes one type per button, because the queue
        // is empty afterward.
        this.snsTypeQueue = filteredInstallSnsTypeList
        val buttonCount = filteredInstallSnsTypeList.size

        // Both flags come from bool resources looked up by name in the host app's package.
        val isTablet = this.activity.resources.getBoolean(this.activity.resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", this.activity.packageName))
        val isPortrait = this.activity.resources.getBoolean(this.activity.resources.getIdentifier("com_galvivo_sdk_ui_is_portrait", "bool", this.activity.packageName))

        this.setContentView(Resource.getLayoutId(this.activity, "promotion_ua_dialog"))

        val bodyRootView = this.findViewById<ConstraintLayout>(Resource.getViewId(this.activity, "promotion_ua_root"))
        val textView = this.findViewById<TextView>(Resource.getViewId(this.activity, "promotion_ua_share_textview_share"))
        textView.text = Resource.getString("hive_promotion_share_title")

        val closeBtn = this.findViewById<HiveAnimationButton>(Resource.getViewId(this.activity, "promotion_ua_share_btn_close_image"))
        closeBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                this@PromotionUAShareDialog.dismiss()
            }
        })

        // Each row is emptied before buttons are added, so it ends up holding only the buttons
        // placed here.
        val row1 = this.findViewById<LinearLayout>(Resource.getViewId(this.activity, "promotion_ua_share_bottom_body_row1"))
        row1.removeAllViews()
        val row2 = this.findViewById<LinearLayout>(Resource.getViewId(this.activity, "promotion_ua_share_bottom_body_row2"))
        row2.removeAllViews()
        val row3 = this.findViewById<LinearLayout>(Resource.getViewId(this.activity, "promotion_ua_share_bottom_body_row3"))
        row3.removeAllViews()

        var buttonsInLine = 0
        for (i in 0 until buttonCount) {
            val layout = View.inflate(this.activity, this.activity.resources.getIdentifier("promotion_ua_dialog_btn", "layout", this.activity.packageName), null) as FrameLayout
            val button = layout.findViewById<PromotionUAShareButton>(Resource.getViewId(this.activity, "promotion_ua_share_button"))
            // Takes the next type from the head of the shared queue; one removal per pass matches
            // buttonCount.
            this.snsTypeQueue?.remove()?.let {
                button.setButtonSNSType(it)
            }
            // Clicks go through the dialog's onClick, which reads the type set on the button.
            button.setTouchEffect { this@PromotionUAShareDialog.onClick(it) }

            // Phone portrait: 3 per row, phone landscape: 5 per row, tablet: 4 per row
            buttonsInLine = when {
                // Buttons go to rows by index. A portrait phone puts indexes 0 to 2 in row 1, 3 to
                // 5 in row 2 and 6 and up in row 3, so seven buttons fill rows of 3, 3 and 1. Rows
                // 2 and 3 are made visible only when a button lands in them. The value returned is
                // the row width that the margin step below uses.
                !isTablet -> when {
                    isPortrait -> {
                        when {
                            i >= 6 -> { row3.addView(layout); row3.visibility = View.VISIBLE }
                            i >= 3 -> { row2.addView(layout); row2.visibility = View.VISIBLE }
                            i < 3 -> row1.addView(layout)
                        }
                        3
                    }
                    else -> {
                        when {
                            // In landscape every index from 5 up shares row 2, so eight buttons
                            // split 5 and 3.
                            i >= 5 -> { row2.addView(layout); row2.visibility = View.VISIBLE }
                            i < 5 -> row1.addView(layout)
                        }
                        5
                    }
                }
                else -> {
                    when {
                        // Tablets put four buttons in row 1 and all the rest in row 2, in either
                        // orientation.
                        i >= 4 -> { row2.addView(layout); row2.visibility = View.VISIBLE }
                        i < 4 -> row1.addView(layout)
                    }
                    4
                }
            }

            val lp = layout.layoutParams as LinearLayout.LayoutParams
            when {
                // With three or more buttons, every button except the first in its row gets the
                // left gap. In portrait, index 3 starts row 2 (3 % 3 is 0) and stays flush, while
                // index 4 is spaced.
                buttonCount >= 3 -> {
                    if ((i % buttonsInLine) != 0) {
                        // getIdentifier returns 0 when the named resource is missing, so the
                        // margin is set only when the dimen exists.
                        val buttonLeftMargin = this.activity.resources.getIdentifier("com_galvivo_sdk_ua_share_3btn_left_margin", "dimen", this.activity.packageName)
                        if (buttonLeftMargin > 0)
                            lp.setMargins(this.activity.resources.getDimensionPixelSize(buttonLeftMargin), 0, 0, 0)
                    }
                }
                buttonCount < 3 -> {
                    // With one or two buttons, only index 1 is spaced, using the two-button gap.
                    if ((i % 2) != 0) {
                        val buttonLeftMargin = this.activity.resources.getIdentifier("com_galvivo_sdk_ua_share_2btn_left_margin", "dimen", this.activity.packageName)
                        if (buttonLeftMargin > 0)
                            lp.setMargins(this.activity.resources.getDimensionPixelSize(buttonLeftMargin), 0, 0, 0)
                    }
                }
            }
        }

        // The dialog width follows the button count. A phone with five or more buttons uses the
        // five-button width. Four or more buttons, including a tablet with five or more, use the
        // four-button width. Fewer than four keep the layout's width.
        val lp = bodyRootView.layoutParams as ConstraintLayout.LayoutParams
        // Falls back to 0 when the top-margin dimen is missing.
        val targetTopMarginSize = this.activity.resources.getIdentifier("com_galvivo_sdk_ua_share_btn_area_top_margin", "dimen", this.activity.packageName).let {
            if (it > 0)
                this.activity.resources.getDimensionPixelSize(it)
            else
                0
        }

        when {
            // Row margins change only with three or more buttons and only when the
            // area-left-margin dimen exists; otherwise the layout's own margins stay.
            buttonCount >= 3 -> {
                val size = this.activity.resources.getIdentifier("com_galvivo_sdk_ua_share_3btn_area_left_margin", "dimen", this.activity.packageName)
                if (size > 0) {
                    val targetLeftMarginSize = this.activity.resources.getDimensionPixelSize(size)
                    setBottomBodyMargin(targetTopMarginSize, targetLeftMarginSize)
                }
            }
        }

        when {
            (buttonCount >= 5) && !isTablet -> {
                this.activity.resources.getIdentifier("com_galvivo_sdk_ua_share_popup_5btn_width", "dimen", this.activity.packageName).let {
                    if (it > 0)
                        lp.width = this.activity.resources.getDimensionPixelSize(it)
                }
            }
            buttonCount >= 4 -> {
                this.activity.resources.getIdentifier("com_galvivo_sdk_ua_share_popup_4btn_width", "dimen", this.activity.packageName).let {
                    if (it > 0)
                        lp.width = this.activity.resources.getDimensionPixelSize(it)
                }
            }
        }
    }

    /**
     * Gives all three rows the same left margin, and gives the top margin to rows 2 and 3 only, so
     * row 1 sits directly under the area above it.
     */
    private fun setBottomBodyMargin(targetTopMarginSize: Int, targetLeftMarginSize: Int) {
        for (i in 1 until 4) {
            val bottomBody = this.findViewById<LinearLayout>(Resource.getViewId(this.activity, "promotion_ua_share_bottom_body_row$i"))
            val lp = bottomBody.layoutParams as LinearLayout.LayoutParams
            lp.setMargins(targetLeftMarginSize, if (i == 1) 0 else targetTopMarginSize, 0, 0)
        }
    }

    /**
     * DEFAULT has no branch of its own, so a click on it does nothing.
     */
    override fun onClick(v: View) {
        val snsType = (v as PromotionUAShareButton).buttonSNSType
        when (snsType) {
            // These apps each take a plain-text send intent aimed at their own package.
            SnsType.KAKAO, SnsType.LINE, SnsType.WHATSAPP, SnsType.MESSENGER, SnsType.WECHAT -> sendText(snsType)
            SnsType.FACEBOOK -> shareFacebook()
            SnsType.URL -> copyClipBoard()
            SnsType.SMS -> sendSms()
            else -> { }
        }
    }

    private fun sendText(snsType: SnsType) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, getInviteString(snsType))

        intent.type = "text/plain"

        if (snsType.`package`.isNotEmpty()) {
            // Setting the package limits the chooser to that one app.
            intent.setPackage(snsType.`package`)
        }

        val title = Resource.getString("hive_promotion_share_selectapp")
        // Launched from HiveActivity.recentActivity rather than the dialog's activity, with
        // REQUEST_CODE_SEND_TEXT as the request code.
        HiveActivity.recentActivity.startActivityForResultCatching(Intent.createChooser(intent, title), REQUEST_CODE_SEND_TEXT)
    }

    private fun shareFacebook() {
        // The safe cast yields null when no Facebook module is registered under that class name,
        // and the share is then skipped without notice.
        val provider = HiveModuleManager.getHiveModule(ProviderFacebook::class.java.name) as? ProviderFacebook
        // Facebook receives the tagged link as a Uri and the message as a separate argument, not
        // the combined invite string.
        provider?.shareDialog(this.activity, Uri.parse(getInviteLink(SnsType.FACEBOOK)), this.inviteMessage)
    }

    /**
     * Copies the message and the link tagged with URL's identifier, then confirms with a short
     * toast.
     */
    private fun copyClipBoard() {
        (this.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("label", getInviteString(SnsType.URL)))
        val toast = Toast.makeText(this.activity, Resource.getString("hive_promotion_share_clipboard"), Toast.LENGTH_SHORT)
        toast.show()
    }

    private fun sendSms() {
        val smsIntent = Intent(Intent.ACTION_SENDTO)
        // The bare "sms:" URI names no recipient, so the user picks one in the messaging app; the
        // body travels in the "sms_body" extra.
        smsIntent.data = Uri.parse("sms:")
        smsIntent.putExtra("sms_body", getInviteString(SnsType.SMS))

        HiveActivity.recentActivity.startActivityForResultCatching(smsIntent, REQUEST_CODE_SEND_SMS)
    }

    private fun getInviteLink(snsType: SnsType): String {
        // When isIdentifier is false, every type gets the unmodified link.
        return if (isIdentifier) getInviteLinkAppendIdentifier(snsType) else this.inviteLink
    }

    private fun getInviteLinkAppendIdentifier(snsType: SnsType): String {
        val u = Uri.parse(this.inviteLink).buildUpon()
        // appendQueryParameter keeps any existing parameters and adds st after them. The
        // identifier is written in decimal, so KAKAO's 0x14 becomes "st=20".
        u.appendQueryParameter("st", snsType.identifier.toString())
        return u.build().toString()
    }

    /**
     * An empty message gives just the link; otherwise the message and link are joined by one
     * newline. For example, message "Join me" with SMS gives "Join me", a line break, then the
     * link ending in st=13.
     */
    private fun getInviteString(snsType: SnsType): String {
        StringBuilder().run {
            if (this@PromotionUAShareDialog.inviteMessage.isEmpty()) {
                this.append(getInviteLink(snsType))
            }
            else {
                this.append(this@PromotionUAShareDialog.inviteMessage)
                this.append("\n")
                this.append(getInviteLink(snsType))
            }
            return this.toString()
        }
    }
}
