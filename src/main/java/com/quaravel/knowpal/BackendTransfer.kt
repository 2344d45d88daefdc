/*
 * Wraps a single conversation id string in an immutable data class.
 */
package com.quaravel.knowpal

data class BackendTransfer(
    val conversationId: String
)
