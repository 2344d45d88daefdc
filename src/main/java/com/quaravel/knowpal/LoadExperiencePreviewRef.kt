/*
 * Wraps loadExperiencePreview as a no-argument callback that holds the backend client and seven
 * experience states, so callers can start a preview load without passing them. Since the states
 * are MutableState references, each invocation works on their current values, which lets one
 * instance serve repeated loads.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.MutableState

internal class LoadExperiencePreviewRef(
    private val backendClient: BackendClient,
    private val experienceTargetDelegate: MutableState<ExperienceTarget?>,
    private val backendTokenDelegate: MutableState<String?>,
    private val experiencePreviewBusyDelegate: MutableState<Boolean>,
    private val experienceSavingDelegate: MutableState<Boolean>,
    private val experiencePreviewErrorDelegate: MutableState<String>,
    private val experienceErrorDelegate: MutableState<String>,
    private val experiencePreviewDelegate: MutableState<ResearchPreview?>
) : () -> Unit {
    /**
     * Named arguments matter because the busy and saving states share MutableState<Boolean>, and
     * the two error states share MutableState<String>, so a swapped position would still compile.
     */
    override fun invoke() {
        loadExperiencePreview(
            backendClient = backendClient,
            experienceTargetDelegate = experienceTargetDelegate,
            backendTokenDelegate = backendTokenDelegate,
            experiencePreviewBusyDelegate = experiencePreviewBusyDelegate,
            experienceSavingDelegate = experienceSavingDelegate,
            experiencePreviewErrorDelegate = experiencePreviewErrorDelegate,
            experienceErrorDelegate = experienceErrorDelegate,
            experiencePreviewDelegate = experiencePreviewDelegate,
        )
    }
}
