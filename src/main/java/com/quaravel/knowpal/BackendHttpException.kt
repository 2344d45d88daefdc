/*
 * An IllegalStateException that adds an int status, a code, and an optional RelaySafetyNotice.
 */
package com.quaravel.knowpal

class BackendHttpException(
    val status: Int,
    val code: String,
    message: String,
    val relaySafety: RelaySafetyNotice? = null
) : IllegalStateException(message)
