package com.galvivo.push.local

import android.content.Context
import android.content.Intent
import com.galvivo.base.Android
import com.galvivo.base.Property
import java.util.concurrent.ConcurrentHashMap

/**
 * The scheduled local pushes by notice id, kept on the device so that they can be scheduled again
 * when the game starts.
 */
object PushResourceHandler {
    private const val KEY = "push.local_resources"
    const val EXTRA_RESOURCE = "hive_push_resource"

    val map: MutableMap<Int, PushResource> by lazy {
        ConcurrentHashMap<Int, PushResource>().apply {
            @Suppress("UNCHECKED_CAST")
            (Property.INSTANCE.getValue(KEY)?.let { Android.deserialize(it) } as? Map<Int, PushResource>)?.let { putAll(it) }
        }
    }

    fun add(context: Context, noticeID: Int, resource: PushResource) {
        map[noticeID] = resource
        save()
    }

    fun remove(context: Context, noticeID: Int) {
        map.remove(noticeID)
        save()
    }

    /** The push's content as the receiver reads it. */
    fun putIntentExtra(intent: Intent, resource: PushResource): Intent =
        intent.putExtra(EXTRA_RESOURCE, resource).putExtra("noticeID", resource.noticeID)

    private fun save() {
        Property.INSTANCE.setValue(KEY, Android.serialize(HashMap(map)))
        Property.INSTANCE.writeProperties()
    }
}
