package com.galvivo.authv4

/** Error codes of the sign-in screens. */
internal object SignInError {
    /** The sign-in screen's activity came back without the screen's own result. */
    const val ACTIVITY_RESULT_ERROR = -8
}

/** Error codes the membership pages end with. */
internal enum class ProvisionError(val code: Int) {
    /** The inquiry page found no membership for the player. */
    ERROR_INQUIRY_PEPPERMING_NOT_FOUND(404)
}
