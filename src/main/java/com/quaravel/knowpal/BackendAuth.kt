/*
 * Pairs a token string with the BackendUser it belongs to.
 */
package com.quaravel.knowpal

data class BackendAuth(
    val token: String,
    val user: BackendUser
)
