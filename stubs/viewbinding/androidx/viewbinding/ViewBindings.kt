// Stand-in for androidx.viewbinding.ViewBindings (see ViewBinding.kt): the child lookup the
// generated bindings call.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

object ViewBindings {
    /** The view with the id among the root's direct children and, below them, their descendants. */
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        if (rootView !is ViewGroup) return null
        for (index in 0 until rootView.childCount) {
            rootView.getChildAt(index).findViewById<T>(id)?.let { return it }
        }
        return null
    }
}
