/*
 * Holds one assessment outcome as an immutable value: a numeric score, concern and matched
 * dimensions, next steps, plus optional evidence, advice groups, joint-assessment data and display
 * texts.
 */
package com.quaravel.knowpal

/**
 * Only score and the three lists after it are required; every other field has a default. The
 * default scoreExplanation says a higher score means more to check, not that divorce is needed,
 * and jointAnalysis stays null unless given.
 */
data class AssessmentResult(
    val score: Int,
    val concernDimensions: List<String>,
    val matchedDimensions: List<String>,
    val nextSteps: List<String>,
    val dimensions: List<AssessmentDimensionEvidence> = emptyList(),
    val causeChain: AssessmentCauseChain = AssessmentCauseChain(),
    val childAdvice: List<String> = emptyList(),
    val propertyDebtAdvice: List<String> = emptyList(),
    val legalAdvice: List<String> = emptyList(),
    val contributions: List<AssessmentAnswerContribution> = emptyList(),
    val scoreExplanation: String = "分数仅作为关系与现实风险参考，越高表示越需要核对相关问题，不代表离婚必要性或决策成熟度。",
    val jointDifferences: List<String> = emptyList(),
    val jointSharedFocus: List<String> = emptyList(),
    val scoreApplicable: Boolean = true,
    val narrative: String = "",
    val clarificationNotes: List<String> = emptyList(),
    val weighting: List<String> = emptyList(),
    val additionalAdvice: Map<String, List<String>> = emptyMap(),
    val repairActions: List<String> = emptyList(),
    val separationActions: List<String> = emptyList(),
    val assessmentVersion: Int = 1,
    val disclaimer: String = "本结果基于系统算法模型综合测算生成，仅供参考，不构成任何法律或心理专业建议。",
    val profileNotice: String = "",
    val direction: String = "",
    val jointScores: List<String> = emptyList(),
    val jointAnalysis: AssessmentJointAnalysis? = null,
    val safetyPriority: Boolean = false
)
