package com.quaravel.knowpal

/**
 * Internal top-level class, so GuestExperience can hold its messages.
 */
internal data class GuestBubble(
    val text: String,
    val fromUser: Boolean
)
