/*
 * Links a feedback score and research-sharing fields to the experience record being rated.
 */
package com.quaravel.knowpal

data class ExperienceFeedbackEntry(
    val id: String,
    val target: ExperienceTarget,
    val score: Int,
    val researchState: String,
    val createdAt: String,
    val researchScope: String
)
