/*
 * Holds one assessment session as an immutable value. The first eight properties must always be
 * given, while every later one has a default, so a session built from only those eight reads as an
 * owner's version-1 session with risk level UNKNOWN, no questions, answers or result, and nothing
 * submitted.
 */
package com.quaravel.knowpal

/**
 * As a data class, equals and hashCode cover all thirty properties, with the lists and maps
 * compared by content, so two sessions differing only in one answer are unequal.
 */
data class BackendAssessmentSession(
    val id: String,
    val mode: Int,
    val status: String,
    val inviteEmail: String,
    val createdAt: String,
    val completedAt: String,
    val score: Int,
    val answeredCount: Int,
    val riskLevel: String = "UNKNOWN",
    val hardTriggered: Boolean = false,
    val inviteCode: String = "",
    val inviteStatus: String = "",
    val jointStatus: String = "",
    val ownerAnsweredCount: Int = 0,
    val partnerAnsweredCount: Int = 0,
    val isOwner: Boolean = true,
    val questions: List<AssessmentQuestion> = emptyList(),
    val answers: Map<Int, Int> = emptyMap(),
    val facts: Map<String, String> = emptyMap(),
    val result: AssessmentResult? = null,
    val expiresAt: String = "",
    val myConsentAccepted: Boolean = false,
    val mySafetyComplete: Boolean = false,
    val safetyAnswers: Map<String, String> = emptyMap(),
    val orientation: Map<Int, String> = emptyMap(),
    val assessmentVersion: Int = 1,
    val mySubmitted: Boolean = false,
    val partnerSubmitted: Boolean = false,
    val submissionState: String = "",
    val reviewQuestion: AssessmentReviewQuestion? = null
)
