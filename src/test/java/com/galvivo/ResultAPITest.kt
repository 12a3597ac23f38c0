/*
 * Checks how ResultAPI derives success, error codes and codes from each constructor, and that its
 * Code values and JSON form are consistent.
 */
package com.galvivo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ResultAPITest {
    @Test
    fun successAndFailureFollowTheErrorCode() {
        assertTrue(ResultAPI().isSuccess)
        assertEquals(ResultAPI.Code.Success, ResultAPI(ResultAPI.STATE_SUCCESS).code)
        assertTrue(ResultAPI(ResultAPI.Code.Success, "OK").isSuccess)
        // A success with a code that tells more (the refund case) is still a success.
        assertTrue(ResultAPI(0, ResultAPI.Code.RefundUser, "").isSuccess)

        val failure = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "setup first")
        assertTrue(failure.isFailure)
        assertEquals("setup first", failure.message)
        // Given only a failure code, the error code becomes STATE_ERROR; given only STATE_ERROR,
        // the code becomes UnexpectedError.
        assertEquals(ResultAPI.STATE_ERROR, ResultAPI(ResultAPI.Code.AuthV4UnexpectedError, "x").errorCode)
        assertEquals(ResultAPI.Code.UnexpectedError, ResultAPI(ResultAPI.STATE_ERROR, "x").code)
        assertFalse(ResultAPI(-1, "bad").isSuccess)
    }

    @Test
    fun codesAreDistinctAndTheJsonCarriesThem() {
        val values = ResultAPI.Code.values().map { it.value }
        // The list and its set have the same size only if no two Code entries share a value.
        assertEquals(values.size, values.toSet().size)
        val json = ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "offline").toJson()
        // The JSON keys are errorCode, code (the enum name) and message.
        assertEquals(-5, json.getInt("errorCode"))
        assertEquals("AuthV4NetworkError", json.getString("code"))
        assertEquals("offline", json.getString("message"))
    }
}
