/*
 * Pairs text and details with a random draft id made per instance.
 */
package com.quaravel.knowpal

import java.util.UUID

data class RelaySafetyCheck(
    val text: String,
    val details: String,
    val clientDraftId: String = UUID.randomUUID().toString(),
)
