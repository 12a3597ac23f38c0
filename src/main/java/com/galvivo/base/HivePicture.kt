/*
 * Both entry points go through pick. pick opens a HiveUiActivity, and that activity starts the
 * camera or picker for a result. When the result comes back, the host is closed, the bitmap is
 * read and encode turns it into Base64. Each outcome calls the listener once: -2 when no app can
 * handle the intent, -6 when there is no picture, and otherwise success with the encoded string.
 */
package com.galvivo.base

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * A picture the player takes with the camera or picks from the gallery, for a web page of the SDK:
 * scaled so that its longer side is at most maxLongSize, encoded as JPEG or PNG and given as Base64.
 */
object HivePicture {
    /**
     * onActivityResult ignores results that carry any other request code.
     */
    private const val REQUEST_CODE = 0x4850

    fun interface HivePictureResultListener {
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) =
        pick(Intent(MediaStore.ACTION_IMAGE_CAPTURE), maxLongSize, outputFileType, quality, listener)

    fun getPictureFromPhotoPicker(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) =
        pick(Intent(Intent.ACTION_PICK).setType("image/*"), maxLongSize, outputFileType, quality, listener)

    private fun pick(intent: Intent, maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                // If no app can handle the intent, this block runs instead: the host is closed and
                // the listener gets -2, with the block's argument in the message.
                activity.startActivityForResultCatching(intent, REQUEST_CODE) {
                    activity.finish()
                    listener.onHivePictureResult(ResultAPI(-2, ResultAPI.Code.PlatformHelperNotSupported, "no app takes pictures: $it"), null)
                }
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // A foreign result leaves the host open and the listener waiting.
                if (requestCode != REQUEST_CODE) return
                activity.finish()
                // A cancelled result and an exception while reading both end up as the same -6 "no
                // picture".
                val bitmap = if (resultCode == Activity.RESULT_OK) runCatching { readBitmap(activity, data) }.getOrNull() else null
                if (bitmap == null) {
                    listener.onHivePictureResult(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "no picture"), null)
                } else {
                    listener.onHivePictureResult(ResultAPI(), encode(bitmap, maxLongSize, outputFileType, quality))
                }
            }
        })
    }

    /**
     * The camera can return a small bitmap in the "data" extra; otherwise the picker's content uri
     * is opened and decoded.
     */
    @Suppress("DEPRECATION")
    private fun readBitmap(activity: Activity, data: Intent?): Bitmap? {
        (data?.extras?.get("data") as? Bitmap)?.let { return it }
        val uri: Uri = data?.data ?: return null
        return activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }

    internal fun encode(bitmap: Bitmap, maxLongSize: Int, outputFileType: String, quality: Int): String {
        val longSide = max(bitmap.width, bitmap.height)
        // Example: a 4000x3000 picture with maxLongSize 1000 gives ratio 0.25 and 1000x750. A
        // maxLongSize of 0 or less, or one at or above the long side, leaves the bitmap as it is.
        // max(1, ...) keeps each side at least 1 pixel.
        val scaled = if (maxLongSize in 1 until longSide) {
            val ratio = maxLongSize.toFloat() / longSide
            Bitmap.createScaledBitmap(bitmap, max(1, (bitmap.width * ratio).toInt()), max(1, (bitmap.height * ratio).toInt()), true)
        } else bitmap
        // Any type other than "PNG" (case-insensitive) becomes JPEG; quality is clamped to 0..100.
        val format = if (outputFileType.equals("PNG", ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val bytes = ByteArrayOutputStream().also { scaled.compress(format, quality.coerceIn(0, 100), it) }.toByteArray()
        // NO_WRAP gives one line with no newlines, so the string can be passed on as it is.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
