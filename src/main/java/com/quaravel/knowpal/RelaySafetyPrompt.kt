/*
 * Pairs a notice with an acknowledgement seeded from the notice's relay draft id.
 */
package com.quaravel.knowpal

internal data class RelaySafetyPrompt(
    val notice: RelaySafetyNotice,
    val acknowledgement: RelaySafetyAcknowledgement = RelaySafetyAcknowledgement(notice.relayDraftId),
)
