package com.quaravel.knowpal

/**
 * Private top-level class, so it is visible only inside this file.
 */
private data class GuestBubble(
    val text: String,
    val fromUser: Boolean
)
