/*
 * Pairs a status code with a message; any code whose value is zero or above counts as success,
 * which among the listed codes is only Success.
 */
package com.galvivo.core

data class Result(var code: Code = Code.Success) {

    constructor(code: Code, message: String?) : this(code) {
        // A null or blank message falls back to the code's name.
        this.message = message?.takeIf { it.isBlank().not() } ?: code.name
    }

    /**
     * This is set from the initial code only and does not follow later changes to code. Being
     * outside the primary constructor, it is ignored by the data class equals and hashCode.
     */
    var message: String = this.code.name

    val isSuccess: Boolean
        get() = code.value >= 0

    val isFailure: Boolean
        get() = isSuccess.not()

    override fun toString(): String = "Result(code=$code, message=$message)"

    enum class Code(val value: Int) {
        Success(0),
        Failed(-100),
        InvalidParameters(-101),
        DecryptionFailed(-102),
        Canceled(-200),
        Timeout(-300),
        NotConnected(-400),
        Unknown(-9999),
    }
}
