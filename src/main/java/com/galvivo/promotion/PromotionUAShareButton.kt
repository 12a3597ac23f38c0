package com.galvivo.promotion

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** One button of the invitation share dialog: the app (or copy / SMS) it shares through, by name. */
internal class PromotionUAShareButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var snsType = PromotionUAShareDialog.SnsType.DEFAULT
    val buttonSNSType: PromotionUAShareDialog.SnsType
        get() = snsType

    fun setButtonSNSType(type: PromotionUAShareDialog.SnsType) {
        snsType = type
        text = type.name
    }
}
