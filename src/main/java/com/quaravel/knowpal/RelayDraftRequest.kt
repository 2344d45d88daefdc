/*
 * Carries one draft request's inputs; clientDraftId defaults to a fresh random UUID for each
 * constructed instance.
 */
package com.quaravel.knowpal

import java.util.UUID

data class RelayDraftRequest(
    val recipient: RelayRecipient,
    val text: String,
    val details: String,
    val includeConversation: Boolean,
    val previousVariants: List<RelayDraftVariant>,
    val clientDraftId: String = UUID.randomUUID().toString(),
    val conversationId: String = ""
)
