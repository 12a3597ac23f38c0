/*
 * Builds the content for a permission-explanation screen as a Permission.PermissionViewData: a
 * title plus per-permission entries and entries for a "Common" key, all read from a
 * CheckPermissionLayoutV2 built on HiveActivity.recentActivity. requestPermissionViewData reports
 * the data through a listener and skips when CheckPermission says nothing needs showing.
 * getPermissionViewData returns it directly, with strings resolved for a chosen language. Two
 * object-level flags are shared across calls: an in-progress guard that rejects overlapping
 * requests, and a "called" flag that hasCalledRequestPermissionViewData reads.
 */
package com.galvivo.permission

import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.logger.LoggerImpl
import java.util.Locale

@Deprecated(message = "4.16.2, GCPSDK4-906")
object PermissionImpl {

    private const val TAG = "Permission"

    /**
     * Set once a request passes the guard and cleared just before each synchronous listener call;
     * while it is true, further calls receive an AuthV4InProgress error.
     */
    private var isInProgressRequestPermissionViewData = false
    /**
     * Raised by the first request that passes the guard and never lowered here, so it stays true
     * for the life of the process.
     */
    private var hasCalledRequestPermissionViewData : Boolean = false

    /**
     * Also reports true when the persisted PERMISSION_VIEW_DATA_SHOWN value is non-empty
     * (TextUtils.isEmpty counts null and "" as empty), and copies that into the cached flag, so
     * later calls stay true even if the property is cleared.
     */
    fun hasCalledRequestPermissionViewData(): Boolean{
        val permissionViewCalled = Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN)
        if(!TextUtils.isEmpty(permissionViewCalled)){
            hasCalledRequestPermissionViewData = true
        }
        return hasCalledRequestPermissionViewData
    }

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener?) {
        // Taken before any branch so that the posted rejection below can still log it.
        val callMethodName = LoggerImpl.getCallMethodName(2)
        if(isInProgressRequestPermissionViewData){
            // Only the rejection is posted to the main looper, so it reaches the listener
            // asynchronously on the main thread; every other outcome is delivered synchronously on
            // the calling thread.
            Handler(Looper.getMainLooper()).post {
                val msg = "requestPermissionViewData is already in progress!"
                LoggerImpl.e(Permission.TAG, msg)
                val api = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, msg)
                LoggerImpl.apiCallbackLog(Permission.TAG,callMethodName,api.toString())
                listener?.onPermissionViewData(api, null)
            }
            return
        }
        // Both flags are set before the skip checks, so a request that ends in
        // AuthV4SkipPermissionView still counts as called.
        isInProgressRequestPermissionViewData = true
        hasCalledRequestPermissionViewData = true

        // Runtime permissions start at API 23 (M), so older devices skip, as do devices where
        // CheckPermission.isChecked is already true; the listener gets null data.
        if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.M || CheckPermission.isChecked) {
            LoggerImpl.i(TAG, "requestPermissionViewData : ")
            isInProgressRequestPermissionViewData = false
            listener?.onPermissionViewData(ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView), null)
            return
        }

        // An empty shouldShowRationalePermissions list also skips, before any view object is
        // created.
        if(CheckPermission.shouldShowRationalePermissions.size <= 0) {
            LoggerImpl.i(TAG, "requestPermissionViewData : ")
            isInProgressRequestPermissionViewData = false
            listener?.onPermissionViewData(ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView), null)
            return
        }

        val activity = HiveActivity.recentActivity
        val perView = CheckPermissionLayoutV2(activity)

        // Every listed permission becomes an entry; the string lookups with 0 and 1 fill title and
        // contents, and unlike getPermissionViewData no empty strings are filtered out.
        val permissions = perView.permissionList
        if (permissions.isNotEmpty()) {

            val permissionUnitList: ArrayList<Permission.PermissionViewUnitData> = ArrayList()
            for (per in permissions) {
                val titleStr = perView.getContentsStr(per, 0)
                val contentsStr = perView.getContentsStr(per, 1)
                val permissionViewCategory = perView.getPermissionViewCategory(per)
                val permissionData = Permission.PermissionViewUnitData(
                    titleStr,
                    contentsStr,
                    per,
                    permissionViewCategory
                )
                permissionUnitList.add(permissionData)
            }
            //Common
            val commonPerList = perView.commonList

            // Common entries are built only on this non-empty branch, so a skip never carries
            // them.
            val commonAgreeList: ArrayList<Permission.PermissionViewUnitData> = ArrayList()
            for (per in commonPerList) {
                val titleStr = perView.getCommonContentsStr(per, 0)
                val contentsStr = perView.getCommonContentsStr(per, 1)
                val permissionViewCategory = perView.getPermissionViewCategory(per)
                val commonPermissionData = Permission.PermissionViewUnitData(
                    titleStr,
                    contentsStr,
                    per,
                    permissionViewCategory
                )
                commonAgreeList.add(commonPermissionData)
            }

            val titleStr = perView.getTitleStr()

            val allPermissionData = Permission.PermissionViewData(
                titleStr,
                permissionUnitList,
                commonAgreeList
            )
            // Cleared before the listener runs, so a listener that calls requestPermissionViewData
            // again from its callback is not rejected as in progress.
            isInProgressRequestPermissionViewData = false
            listener?.onPermissionViewData(ResultAPI(0, ResultAPI.Code.Success), allPermissionData)

        } else {
            // An empty permissionList from the view also ends in a skip with null data.
            LoggerImpl.i(TAG, "requestPermissionViewData : ")
            isInProgressRequestPermissionViewData = false
            listener?.onPermissionViewData(ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView), null)
        }
    }

    /**
     * 권한 요청 화면에 들어가는 정보를 반환한다.
     * 해당 Api는 호출한 시점에 가장 최신의 Activity를 가지고 권한 요청 데이터를 Permission.PermissionViewData 형태로 반환한다.
     *
     * 주의: 해당 Api는 별도의 try-catch가 되어있지 않으므로 Api 호출하는 쪽에서 exception 처리가 필요하다.
     *
     * @param language 스플래시 권한 페이지 언어
     * @return Permission.PermissionViewData
     */
    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData {
        // Below API 23 this returns an empty title and empty lists without touching any activity.
        if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.M) {
            return Permission.PermissionViewData("", ArrayList(), ArrayList())
        }

        val activity = HiveActivity.recentActivity

        // Works on a copy so the locale change affects only the derived context, not the
        // activity's own configuration.
        val configuration: Configuration = Configuration(activity.resources.configuration)
        // The two Chinese tags map to Locale constants (zh_CN, zh_TW); any other value is used
        // whole as the language, e.g. "ko" gives Locale("ko").
        when(language.value){
            "zh-hans" -> configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
            "zh-hant" -> configuration.setLocale(Locale.TRADITIONAL_CHINESE)
            else -> configuration.setLocale(Locale(language.value))
        }
        // Strings are looked up through this context's resources, so they come in the requested
        // language instead of the activity's.
        val localeContext = activity.createConfigurationContext(configuration)
        val resources = localeContext.resources

        // A fixed set of nine group names, checked whatever the app declares or has granted; only
        // groups with both strings present survive the filter below.
        val permissions = arrayListOf(
               "android.permission-group.PHONE",
               "android.permission-group.STORAGE",
               "android.permission-group.CONTACTS",
               "android.permission-group.MICROPHONE",
               "android.permission-group.LOCATION",
               "android.permission-group.CAMERA",
               "android.permission-group.SMS",
               "android.permission-group.CALENDAR",
               "android.permission-group.SENSORS"
        )
        val commonList = arrayListOf("Common")

        val perView = CheckPermissionLayoutV2(activity)

        // This outer titleStr is the one used at the end; the loop variables of the same name
        // shadow it.
        val titleStr = perView.getTitleStr(resources)

        var permissionUnitList: ArrayList<Permission.PermissionViewUnitData> =
            ArrayList()
        for (per in permissions) {
            val titleStr = perView.getContentsStr(resources,per,0)
            val contentsStr = perView.getContentsStr(resources,per,1)
            val permissionViewCategory = perView.getPermissionViewCategory(per)
            // An entry is kept only if both title and contents are non-empty.
            if(titleStr.isNotEmpty() && contentsStr.isNotEmpty()) {
                val permissionData = Permission.PermissionViewUnitData(titleStr,contentsStr,per,permissionViewCategory)
                permissionUnitList.add(permissionData)
            }
        }

        val commonListData: ArrayList<Permission.PermissionViewUnitData> = ArrayList()
        // If no group survives, the screen title is also dropped and both lists come back empty,
        // because commonListData has not been filled yet.
        if(permissionUnitList.size <= 0) {
            return Permission.PermissionViewData("", ArrayList(),commonListData)
        } else {
            for (per in commonList) {
                val titleStr = perView.getCommonContentsStr(resources,per,0)
                val contentsStr = perView.getCommonContentsStr(resources,per,1)
                val permissionViewCategory = perView.getPermissionViewCategory(per)
                // Common entries need only non-empty contents; an empty title is accepted.
                if(contentsStr.isNotEmpty()) {
                    val permissionData = Permission.PermissionViewUnitData(titleStr,contentsStr,per,permissionViewCategory)
                    commonListData.add(permissionData)
                }
            }
        }

        val permissionData = Permission.PermissionViewData(titleStr, permissionUnitList,commonListData)
        return permissionData
    }

}
