/*
 * Delivery outcome for one relay id. Every other field has a default, and statuses fall back to
 * "unknown", so sparse data still constructs.
 */
package com.quaravel.knowpal

data class RelayDeliveryResult(
    val id: String,
    val deliveryChannels: List<String> = emptyList(),
    val platformStatus: String = "unknown",
    val emailStatus: String = "unknown",
    val emailRetryAllowed: Boolean = false,
    val emailUpdatedAt: String = "",
    val recipientEmail: String = "",
    val deduplicated: Boolean = false
)
