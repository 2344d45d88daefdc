/*
 * Holds the combined result of a two-person assessment: optional owner and partner scores, a
 * mismatch score with its maximum, and the texts and action lists.
 */
package com.quaravel.knowpal

data class AssessmentJointAnalysis(
    val ownerScore: Int?,
    val partnerScore: Int?,
    val mismatchScore: Int?,
    val maxMismatchScore: Int,
    val directionTitle: String,
    val summary: String,
    val topics: List<String>,
    val topicActions: List<AssessmentJointTopic>,
    val actions: List<String>,
    val repairActions: List<String>,
    val separationActions: List<String>,
    val actionKeys: Set<String>,
    val note: String
)
