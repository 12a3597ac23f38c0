/*
 * Builds a pop-up that becomes the activity's content view and lists the runtime permission groups
 * the app is about to ask for, each with a localized title and description. At construction it
 * turns the permission names in CheckPermission.shouldShowRationalePermissions into a deduplicated
 * list of group names. From Android Q on it uses a fixed table for this, and before that it asks
 * the PackageManager. When a finish listener is given, it also inflates its layout into itself and
 * fills one text row per group through resetUI, which runs again after each configuration change.
 * Callers end the pop-up through finish or onBackKeyDown, which only notify the listener, and can
 * call release to empty the view.
 */
package com.galvivo.permission

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.galvivo.Permission
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

/**
 * JvmOverloads also gives Java callers a one-argument constructor. Without a listener the lists
 * are still computed, but no layout is inflated or shown, so the string getters can be used on
 * their own.
 */
@Deprecated("4.16.2, GCPSDK4-906")
class CheckPermissionLayoutV2 @JvmOverloads constructor(private val activity: Activity, private val finishedListener: OnFinishedListener? = null) : RelativeLayout(activity) {
    /**
     * Called by finish, and so by the OK button set up in resetUI and by onBackKeyDown. The pop-up
     * does not detach or hide itself, so the implementer has to remove it.
     */
    interface OnFinishedListener {
        fun onFinished()
    }

    /**
     * Permission group names such as android.permission-group.CAMERA, each at most once and in
     * HashSet order rather than the order the permissions were given. resetUI makes one row per
     * entry that has both a title and a description.
     */
    var permissionList: ArrayList<String> = ArrayList()
        private set
    /**
     * Gets the single entry Common once any group is found, which getCommonContentsStr recognizes;
     * it stays empty otherwise.
     */
    var commonList: ArrayList<String> = ArrayList()
        private set

    private lateinit var permissionLayoutContentView: LinearLayout
    private lateinit var permissionLayoutButtonOK: TextView
    /**
     * Rows added to the content view, kept so resetUI can empty and forget them before building
     * new ones.
     */
    private var textViewArr = ArrayList<LinearLayout>()

    /**
     * Application context, used by the Resources overloads to resolve string ids by name in the
     * app's package.
     */
    private val mContext = activity.applicationContext
    /**
     * View.inflate with this as root attaches the layout to this view and returns that root, so
     * rootView ends up as this layout itself, not a separate child.
     */
    private var rootView : RelativeLayout? = null

    /**
     * Kotlin runs property initializers and init blocks in text order, so the fields above are set
     * before the permission checks fill them. Moving this block above them would let their
     * initializers reset the lists afterwards.
     */
    init {
        finishedListener?.let {
            // Inflating before the checks lets resetUI, later in this block, find the button and
            // content views by id.
            rootView = View.inflate(activity,
                context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName), this) as RelativeLayout

            //set content of pop-up window
            activity.setContentView(rootView)
        }

        // Q and later map permission names through the fixed table in getOldPermissionGroup; older
        // releases ask the PackageManager for each permission's group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkPermissionGroupAndroidQ(activity)
        } else {
            checkPermissionGroup(activity)
        }

        finishedListener?.let {
            // A fresh list, so resetUI starts with no earlier rows to empty.
            textViewArr = ArrayList<LinearLayout>()

            resetUI()
        }
    }

    /**
     * Only notifies the listener. With no listener nothing happens and the view stays where it is.
     */
    fun finish() {
        finishedListener?.onFinished()
    }

    /**
     * Rebuilds the layout for the new configuration. The old children are dropped, the layout file
     * is inflated again into this view, and this view is set as content view once more. resetUI
     * then rebuilds the rows from the permissionList computed at construction. This path inflates
     * even when no listener was given.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        rootView?.removeAllViews()

        rootView = View.inflate(activity,
            context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName), this) as RelativeLayout

        //set content of pop-up window
        activity.setContentView(rootView)

        resetUI()
    }

    /**
     * Looks up the content container and the OK button by resource name, sets the lateinit fields,
     * then adds one row per usable group and shows the message view when permissionList has
     * entries. It expects the layout to be inflated into this view already, as the init block and
     * onConfigurationChanged do first.
     */
    private fun resetUI() {
        permissionLayoutContentView = findViewById<View>(context.resources.getIdentifier("hive_permission_scroll_content_linear", "id", context.packageName)) as LinearLayout

        (findViewById<View>(context.resources.getIdentifier("hive_permission_dialog_main_button", "id", context.packageName)) as TextView).let {
            permissionLayoutButtonOK = it

            // The block given to setTouchEffect calls finish, so the button hands control back to
            // the listener.
            it.setTouchEffect {
                finish()
            }
        }

        textViewArr.let {

            // Empties rows left from an earlier build before clearing the list.
            for (v in it) {
                v.removeAllViews()
            }
            it.clear()
            for (index in 0 until permissionList.size) {

                // Index 0 of getContentsStr is the title and 1 the description. Groups without a
                // case there, such as android.permission-group.CONTACTS from the Q table, give
                // empty strings and are skipped here.
                val title = getContentsStr(permissionList[index], 0)

                val contentBody = getContentsStr(permissionList[index], 1)

                if(title.isNullOrBlank() || contentBody.isNullOrBlank()) {
                    continue
                }

                // Dark text for the light theme, white for any other.
                val color = if (com.galvivo.core.Configuration.hiveTheme == HiveTheme.HiveLight) "#2d3137" else "#ffffff"

                // The two-argument fromHtml exists from Android N, with legacy mode keeping the
                // older parsing. Either way the result is the bold coloured title, a line break,
                // then the description; a title Camera with body X becomes a bold Camera line
                // followed by X.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml("<font face='sans-serif' color='$color'> <b> $title </b></font> <br> $contentBody",
                        Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml("<font face='sans-serif' color='$color'> <b> $title </b></font> <br> $contentBody")
                }.let {

                    val linear =
                        View.inflate(activity, context.resources.getIdentifier("hive_permission_content", "layout", context.packageName), null) as LinearLayout
                    val textView = linear.findViewById<View>(context.resources.getIdentifier("hive_permission_string_text_view", "id", context.packageName)) as TextView
                    textView.text = it
                    // Margins are cleared only for the row built from the last index of
                    // permissionList. The params object is changed in place and is used when the
                    // row is laid out after addView.
                    if (index == permissionList.size - 1) {
                        val tp = textView.layoutParams as LinearLayout.LayoutParams
                        tp.setMargins(0, 0, 0, 0)
                    }
                    textViewArr.add(linear)

                    permissionLayoutContentView.addView(linear)
                }
            }
            // Visibility depends on the size of permissionList, not on how many rows were actually
            // added.
            if (permissionList.size > 0) {
                (findViewById<View>(context.resources.getIdentifier("hive_permission_dialog_message", "id", context.packageName)) as TextView).let {
                    it.visibility = View.VISIBLE
                }
            }
        }

        // The listener removes itself on its first global layout, picking the removal method that
        // exists on the running release; removeGlobalOnLayoutListener is the name used before
        // Jelly Bean.
        permissionLayoutButtonOK.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        permissionLayoutButtonOK.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    } else {
                        permissionLayoutButtonOK.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                }
            }
        )
    }

    /**
     * Maps a group name to a category. CALENDAR, SENSORS, SMS, null and any other unlisted name
     * all map to Other, and only the literal Common gives Common.
     */
    fun getPermissionViewCategory(permissionName: String?) : Permission.PermissionCategory {
        return when(permissionName) {
            "android.permission-group.CONTACTS" -> Permission.PermissionCategory.Contacts
            "android.permission-group.PHONE" -> Permission.PermissionCategory.Phone
            "android.permission-group.CAMERA" -> Permission.PermissionCategory.Camera
            "android.permission-group.LOCATION" -> Permission.PermissionCategory.Location
            "android.permission-group.STORAGE" -> Permission.PermissionCategory.Storage
            "android.permission-group.MICROPHONE" -> Permission.PermissionCategory.Microphone
            "Common" -> Permission.PermissionCategory.Common
            else -> Permission.PermissionCategory.Other
        }
    }

    /**
     * Fixed table from single permission names to their group names, used from Android Q on. Any
     * name not listed returns an empty string, which checkPermissionGroupAndroidQ treats as a
     * skip.
     */
    private fun getOldPermissionGroup(p: String): String {
        when (p) {
            "android.permission.ACCEPT_HANDOVER",
            "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
            "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
            "android.permission.ANSWER_PHONE_CALLS",
            "android.permission.CALL_PHONE",
            "android.permission.READ_PHONE_NUMBERS",
            "android.permission.READ_PHONE_STATE",
            "android.permission.USE_SIP" -> return "android.permission-group.PHONE"

            "android.permission.CAMERA" -> return "android.permission-group.CAMERA"

            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR" -> return "android.permission-group.CALENDAR"

            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION" -> return "android.permission-group.LOCATION"

            "android.permission.WRITE_CONTACTS",
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_CONTACTS" -> return "android.permission-group.CONTACTS"

            "android.permission.RECORD_AUDIO" -> return "android.permission-group.MICROPHONE"

            "android.permission.USE_FINGERPRINT",
            "android.permission.USE_BIOMETRIC",
            "android.permission.BODY_SENSORS" -> return "android.permission-group.SENSORS"

            "android.permission.READ_SMS",
            "android.permission.READ_CELL_BROADCASTS",
            "android.permission.RECEIVE_MMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.RECEIVE_WAP_PUSH",
            "android.permission.SEND_SMS" -> return "android.permission-group.SMS"

            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" -> return "android.permission-group.STORAGE"

            else -> return ""
        }

    }

    /**
     * Replaces permissionList with the groups of the permissions in
     * CheckPermission.shouldShowRationalePermissions, found via getOldPermissionGroup. For
     * example, READ_CONTACTS and WRITE_CONTACTS both yield android.permission-group.CONTACTS,
     * which the HashSet step below keeps only once.
     */
    private fun checkPermissionGroupAndroidQ(context: Context) {
        permissionList = ArrayList()

        // An exception while iterating is logged and ends the loop, keeping whatever groups were
        // added before it.
        try {
            CheckPermission.shouldShowRationalePermissions.forEach {
                // for permission screen
                var permissionGroupName = getOldPermissionGroup(it)
                if(permissionGroupName.isNullOrBlank()) {
                    return@forEach
                } else {
                    permissionList.add(permissionGroupName)
                }
            }
        } catch (ex: Exception) {
            LoggerImpl.w("checkPermissionGroupAndroidQ exception: ${ex.message}")
        }

        // remove duplicate
        val setPermission = HashSet(permissionList)
        // The HashSet copy removes repeats, and clearing and refilling keeps the same list object.
        // The order is now the set's iteration order, not the input order.
        permissionList.clear()
        permissionList.addAll(setPermission)

        if (permissionList.size > 0) {
            // A new list holding the single Common entry. With no groups found, the empty initial
            // list stays.
            commonList = ArrayList()
            commonList.add("Common")
        }
    }

    /**
     * Before Android Q, asks the PackageManager for each permission's group and keeps only the
     * nine groups named in the when below. Permissions with no group, or with a group outside that
     * set, add nothing.
     */
    private fun checkPermissionGroup(context: Context) {
        permissionList.clear()

        try {
            CheckPermission.shouldShowRationalePermissions.forEach {
                // The inner try lets one unknown permission be logged and skipped without stopping
                // the rest; getPermissionInfo throws NameNotFoundException for such a name. The
                // outer try covers failures of the iteration itself.
                try {
                    activity.packageManager.getPermissionInfo(it, 0)?.let {
                        it.group?.let {
                            activity.packageManager.getPermissionGroupInfo(it, 0)?.let {

                                // for permission screen
                                val permissionGroupName = it.name

                                // for permission screen
                                when (permissionGroupName) {
                                "android.permission-group.PHONE",
                                "android.permission-group.CALENDAR",
                                "android.permission-group.CAMERA",

                                "android.permission-group.SENSORS",
                                "android.permission-group.LOCATION",
                                "android.permission-group.STORAGE",

                                "android.permission-group.MICROPHONE",
                                "android.permission-group.CONTACTS",
                                "android.permission-group.SMS" -> {
                                    permissionList.add(permissionGroupName)
                                }
                                else -> {
                                    // Do nothing
                                }
                            }
                            }
                        }
                    }

                } catch (ex: Exception) {
                    LoggerImpl.w("[CheckPermissionLayoutV2] $it Exception : $ex")
                }
            }
        } catch (ex: Exception) {
            LoggerImpl.w("[CheckPermissionLayoutV2] $ex")
        }

        //Remove duplicate text using array of permission group
        val setPermission = HashSet(permissionList)
        // Same dedupe as the Q path: repeats are removed and the order becomes HashSet order.
        permissionList.clear()
        permissionList.addAll(setPermission)

        if (permissionList.size > 0) {
            // commonList is added to, not replaced. Since this runs once per instance from init,
            // it ends with at most one Common.
            commonList.add("Common")
        }
    }

    fun getTitleStr() : String {
        // Falls back to an empty string when the Resource helper returns null.
        return Resource.getString("hive_permission_ui_title") ?: ""
    }

    /**
     * Resolves the id by name in the app's package and reads the text from res. If the name isn't
     * found, getIdentifier returns 0 and getString throws Resources.NotFoundException.
     */
    fun getTitleStr(res: Resources) : String {
        return res.getString(
            mContext.resources.getIdentifier("hive_permission_ui_title", "string", mContext.packageName)
        )
    }

    /**
     * Builds a two-item list, title then description, for the eight groups handled below and
     * returns the item at index. A group without a case gives two empty strings, and an index
     * other than 0 or 1 throws IndexOutOfBoundsException. Each string the Resource helper returns
     * as null becomes empty.
     */
    fun getContentsStr(groupName: String, index: Int) : String {
        // 0 is title, 1 is desc
        // for permission screen
        val strList: java.util.ArrayList<String> = java.util.ArrayList<String>()
        val mTitle: String
        var mContent: String = ""
        when (groupName) {
            "android.permission-group.PHONE" -> {
                mTitle = Resource.getString("hive_permission_phone_title") ?: ""
                mContent = Resource.getString("hive_permission_phone_desc") ?: ""
            }
            "android.permission-group.CALENDAR" -> {
                mTitle = Resource.getString("hive_permission_calendar_title") ?: ""
                mContent = Resource.getString("hive_permission_calendar_desc") ?: ""
            }
            "android.permission-group.CAMERA" -> {
                mTitle = Resource.getString("hive_permission_camera_title") ?: ""
                mContent = Resource.getString("hive_permission_camera_desc") ?: ""
            }
            "android.permission-group.SENSORS" -> {
                mTitle = Resource.getString("hive_permission_sensors_title") ?: ""
                mContent = Resource.getString("hive_permission_sensors_desc") ?: ""
            }
            "android.permission-group.LOCATION" -> {
                mTitle = Resource.getString("hive_permission_location_title") ?: ""
                mContent = Resource.getString("hive_permission_location_desc") ?: ""
            }
            "android.permission-group.STORAGE" -> {
                mTitle = Resource.getString("hive_permission_storage_title") ?: ""
                mContent = Resource.getString("hive_permission_storage_desc") ?: ""
            }
            "android.permission-group.MICROPHONE" -> {
                mTitle = Resource.getString("hive_permission_microphone_title") ?: ""
                mContent = Resource.getString("hive_permission_microphone_desc") ?: ""
            }
            "android.permission-group.SMS" -> {
                mTitle = Resource.getString("hive_permission_sms_title") ?: ""
                mContent = Resource.getString("hive_permission_sms_desc") ?: ""
            }
            else -> {
                mTitle = ""
            }
        }
        strList.add(mTitle)
        strList.add(mContent)
        return strList[index]
    }

    /**
     * Uses the same group table as the other overload, but finds each id by name through the
     * application context and reads the text from res, so it follows res's configuration. A
     * missing name throws instead of giving an empty string.
     */
    fun getContentsStr(res: Resources, groupName: String, index: Int) : String {
        // 0 is title, 1 is desc
        // for permission screen
        val strList: java.util.ArrayList<String> = java.util.ArrayList<String>()
        val mTitle: String
        var mContent: String = ""
        when (groupName) {
            "android.permission-group.PHONE" -> {
                mTitle = res.getString(
                    mContext.resources.getIdentifier("hive_permission_phone_title", "string", mContext.packageName))
                mContent = res.getString(
                    mContext.resources.getIdentifier("hive_permission_phone_desc", "string", mContext.packageName))
            }
            "android.permission-group.CALENDAR" -> {
                mTitle = res.getString(
                    mContext.resources.getIdentifier("hive_permission_calendar_title", "string", mContext.packageName))
                mContent = res.getString(
                    mContext.resources.getIdentifier("hive_permission_calendar_desc", "string", mContext.packageName))
            }
            "android.permission-group.CAMERA" -> {
                mTitle = res.getString(
                    mContext.resources.getIdentifier("hive_permission_camera_title", "string", mContext.packageName))
                mContent = res.getString(
                    mContext.resources.getIdentifier("hive_permission_camera_desc", "string", mContext.packageName))
            }
            "android.permission-group.SENSORS" -> {
                mTitle = res.getString(
                    mContext.resources.getIdentifier("hive_permission_sensors_title", "string", mContext.packageName))
                mContent = res.getString(
                    mContext.resources.getIdentifier("hive_permission_sensors_desc", "string", mContext.packageName))
            }
            "android.permission-group.LOCATION" -> {
                mTitle = res.getString(
                    mContext.resources.getIdentifier("hive_permission_location_title", "string", mContext.packageName))
                mContent = res.getString(
                    mContext.resources.getIdentifier("hive_permission_location_desc", "string", mContext.packageName))
            }
            "android.permission-group.STORAGE" -> {
                mTitle = res.getString(
                    mContext.resources.getIdentifier("hive_permission_storage_title", "string", mContext.packageName))
                mContent = res.getString(
                    mContext.resources.getIdentifier("hive_permission_storage_desc", "string", mContext.packageName))
            }
            "android.permission-group.MICROPHONE" -> {
                mTitle = res.getString(
                    mContext.resources.getIdentifier("hive_permission_microphone_title", "string", mContext.packageName))
                mContent = res.getString(
                    mContext.resources.getIdentifier("hive_permission_microphone_desc", "string", mContext.packageName))
            }
            "android.permission-group.SMS" -> {
                mTitle = res.getString(
                    mContext.resources.getIdentifier("hive_permission_sms_title", "string", mContext.packageName))
                mContent = res.getString(
                    mContext.resources.getIdentifier("hive_permission_sms_desc", "string", mContext.packageName))
            }
            else -> {
                mTitle = ""
            }
        }
        strList.add(mTitle)
        strList.add(mContent)
        return strList[index]
    }

    /**
     * Only the exact name Common yields text; anything else gives two empty strings. As above,
     * index 0 picks the title and 1 the description.
     */
    fun getCommonContentsStr(commonName: String, index: Int) : String {
        val strList: java.util.ArrayList<String> = java.util.ArrayList<String>()
        val mTitle: String
        var mContent: String = ""
        if (commonName == "Common") {
            mTitle = Resource.getString("hive_permission_common_title") ?: ""
            mContent = Resource.getString("hive_permission_common_desc") ?: ""
        } else {
            mTitle = ""
        }
        strList.add(mTitle)
        strList.add(mContent)
        return strList[index]
    }

    /**
     * Resolves ids through the view's context rather than the application context used by the
     * other Resources overloads; the text still comes from res.
     */
    fun getCommonContentsStr(res: Resources, commonName: String, index: Int) : String {
        // for permission screen
        val strList: java.util.ArrayList<String> = java.util.ArrayList<String>()
        val mTitle: String
        var mContent: String = ""
        if (commonName == "Common") {
            mTitle = res.getString(
                context.resources.getIdentifier("hive_permission_common_title", "string", context.packageName))
            mContent = res.getString(
                context.resources.getIdentifier("hive_permission_common_desc", "string", context.packageName))
        } else {
            mTitle = ""
        }
        strList.add(mTitle)
        strList.add(mContent)
        return strList[index]
    }

    /**
     * Drops every child of this view. Without a listener, rootView is null and nothing happens,
     * unless onConfigurationChanged has inflated the layout since.
     */
    fun release() {
        rootView?.removeAllViews()
    }

    /**
     * Treated exactly like the OK button: the listener is told and nothing else changes.
     */
    fun onBackKeyDown() {
        finish()
    }
}
