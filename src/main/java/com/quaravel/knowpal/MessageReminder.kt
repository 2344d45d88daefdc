/*
 * Decides which inbox messages still need a reminder, and whether an assessment session lets an
 * invited participant continue or is fully prepared. Every function is a pure predicate over the
 * data passed in, with no stored state.
 */
package com.quaravel.knowpal

import java.time.Instant

/**
 * Keeps relay or assessment-invite messages that need attention and offer an action, and drops
 * blank ids and ids already in shownIds. Duplicate ids collapse in the returned set.
 */
fun unseenInboxReminderIds(
    items: List<AppInboxMessage>,
    shownIds: Set<String>
): Set<String> =
    items.asSequence()
        .filter {
            it.attentionRequired &&
                it.actionAvailable &&
                it.id.isNotBlank() &&
                it.kind in setOf("relay", "assessment_invite") &&
                it.id !in shownIds
        }
        .map { it.id }
        .toSet()

// An invitation that is not yet accepted must not be past its expiry; an unparseable expiry counts as expired.
fun assessmentInvitationCanProceed(
    session: BackendAssessmentSession,
    nowMillis: Long = System.currentTimeMillis()
) = !session.isOwner &&
    session.mode == 1 &&
    session.inviteStatus in setOf("pending", "sent", "accepted") &&
    session.status == "IN_PROGRESS" &&
    !session.hardTriggered &&
    session.riskLevel != "RED" &&
    (session.inviteStatus == "accepted" || session.expiresAt.isBlank() ||
        runCatching { Instant.parse(session.expiresAt).toEpochMilli() > nowMillis }.getOrDefault(false))

fun assessmentPreparationComplete(session: BackendAssessmentSession) =
    session.myConsentAccepted &&
        session.mySafetyComplete &&
        assessmentOrientationComplete(session.orientation)

/**
 * True only if keys 0 to 3 each map to emotion, material or balanced. For example, answering only
 * keys 0 to 2 gives false.
 */
fun assessmentOrientationComplete(answers: Map<Int, String>) =
    (0..3).all { answers[it] in setOf("emotion", "material", "balanced") }
