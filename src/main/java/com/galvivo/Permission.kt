/*
 * Deprecated facade that asks PermissionImpl for permission-screen data and hands the result to a
 * listener. requestPermissionViewData logs the call, delegates, then logs a return with an empty
 * message. PermissionViewData groups a description with two lists of per-permission entries and
 * can dump them as text, and PermissionCategory tags each entry with an integer id.
 */
package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl

@Deprecated("4.16.2, GCPSDK4-906")
object Permission {

    val TAG = "Permission"

    @Deprecated("4.16.2, GCPSDK4-906")
    class PermissionViewData(
        var contents: String,
        var permissions: ArrayList<PermissionViewUnitData>,
        var commons: ArrayList<PermissionViewUnitData>
    ) {
        /**
         * Prints the header and contents, then each entry's title, contents, native permission
         * name and category on their own lines, with a blank line before each entry and
         * permissions before commons.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("\n==== PermissionViewData ====\n")
                .append("\n")
                .append(contents)
                .append("\n")
            for (i in permissions) {
                sb.append("\n")
                    .append(i.title)
                    .append("\n")
                    .append(i.contents)
                    .append("\n")
                    .append(i.nativePermissionName)
                    .append("\n")
                    .append(i.permissionCategory)
                    .append("\n")
            }
            for (i in commons) {
                sb.append("\n")
                    .append(i.title)
                    .append("\n")
                    .append(i.contents)
                    .append("\n")
                    .append(i.nativePermissionName)
                    .append("\n")
                    .append(i.permissionCategory)
                    .append("\n")
            }
            return sb.toString()
        }
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    class PermissionViewUnitData(
        var title: String,
        var contents: String,
        var nativePermissionName: String,
        var permissionCategory: PermissionCategory
    )

    @Deprecated("4.16.2, GCPSDK4-906")
    interface PermissionViewDataListener {
        fun onPermissionViewData(
            result: ResultAPI,
            data: PermissionViewData?
        )
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    enum class PermissionCategory(val id: Int) {
        Camera(1),
        Contacts(2),
        Location(3),
        Microphone(4),
        Phone(5),
        Photo(6),
        Push(7),
        Storage(8),
        Common(9),
        Other(99999)
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        // The listener is formatted with %s, so its toString appears in the trace.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        PermissionImpl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
