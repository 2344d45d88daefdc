/*
 * Turns submitExperience into a three-argument callback. The score, research consent and optional
 * preview token arrive per call, while the backend client and the experience, navigation, toast
 * and history states are bound once. Because the wrapper holds MutableState references,
 * submitExperience sees and changes whatever those states hold at call time. Nothing here checks
 * the score or token; they are forwarded exactly as given.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.MutableState

/**
 * Adapts submitExperience to a (Int, Boolean, String?) callback. The fourteen captured states stay
 * fixed for the life of the wrapper, and each caller supplies only the per-submission values.
 */
internal class SubmitExperienceRef(
    private val backendClient: BackendClient,
    private val experienceTargetDelegate: MutableState<ExperienceTarget?>,
    private val experienceSavingDelegate: MutableState<Boolean>,
    private val backendTokenDelegate: MutableState<String?>,
    private val experiencePreviewDelegate: MutableState<ResearchPreview?>,
    private val experienceErrorDelegate: MutableState<String>,
    private val experienceEntriesDelegate: MutableState<List<ExperienceFeedbackEntry>>,
    private val experiencePreviewBusyDelegate: MutableState<Boolean>,
    private val experiencePreviewErrorDelegate: MutableState<String>,
    private val experienceLeavesChatDelegate: MutableState<Boolean>,
    private val screenDelegate: MutableState<AppScreen>,
    private val toastDelegate: MutableState<String?>,
    private val experienceHistoryBusyDelegate: MutableState<Boolean>,
    private val experienceHistoryErrorDelegate: MutableState<String>
) : (Int, Boolean, String?) -> Unit {
    /**
     * A null researchPreviewToken passes through unchanged. Named arguments keep the fourteen
     * states matched: four are MutableState<Boolean> and three are MutableState<String>, so a
     * positional swap among them would still compile.
     */
    override fun invoke(
        score: Int,
        researchConsent: Boolean,
        researchPreviewToken: String?
    ) {
        // Every other argument comes from the captured states.
        submitExperience(
            backendClient = backendClient,
            experienceTargetDelegate = experienceTargetDelegate,
            experienceSavingDelegate = experienceSavingDelegate,
            backendTokenDelegate = backendTokenDelegate,
            experiencePreviewDelegate = experiencePreviewDelegate,
            experienceErrorDelegate = experienceErrorDelegate,
            experienceEntriesDelegate = experienceEntriesDelegate,
            experiencePreviewBusyDelegate = experiencePreviewBusyDelegate,
            experiencePreviewErrorDelegate = experiencePreviewErrorDelegate,
            experienceLeavesChatDelegate = experienceLeavesChatDelegate,
            screenDelegate = screenDelegate,
            toastDelegate = toastDelegate,
            experienceHistoryBusyDelegate = experienceHistoryBusyDelegate,
            experienceHistoryErrorDelegate = experienceHistoryErrorDelegate,
            score = score,
            researchConsent = researchConsent,
            researchPreviewToken = researchPreviewToken,
        )
    }
}
