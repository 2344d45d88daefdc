/*
 * A plain data class holding one verification code string.
 */
package com.quaravel.knowpal

data class VerificationResponse(val code: String)
