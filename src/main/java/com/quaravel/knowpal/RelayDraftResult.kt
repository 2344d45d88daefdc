/*
 * Holds a draft text with its variants and an optional relayDraftId.
 */
package com.quaravel.knowpal

data class RelayDraftResult(val draft: String, val variants: List<RelayDraftVariant>, val relayDraftId: String = "")
