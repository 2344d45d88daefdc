/*
 * Wraps closeExperienceFeedback as a no-argument callback, so a UI element can trigger it without
 * holding the eight states itself. The states are captured once at construction. Because each is a
 * MutableState reference, every invocation reads and writes the values those states hold at call
 * time, and one instance can be reused.
 */
package com.quaravel.knowpal

import androidx.compose.runtime.MutableState

internal class CloseExperienceFeedbackRef(
    private val experienceTargetDelegate: MutableState<ExperienceTarget?>,
    private val experienceErrorDelegate: MutableState<String>,
    private val experiencePreviewDelegate: MutableState<ResearchPreview?>,
    private val experiencePreviewBusyDelegate: MutableState<Boolean>,
    private val experiencePreviewErrorDelegate: MutableState<String>,
    private val experienceSavingDelegate: MutableState<Boolean>,
    private val experienceLeavesChatDelegate: MutableState<Boolean>,
    private val screenDelegate: MutableState<AppScreen>
) : () -> Unit {
    /**
     * Named arguments keep the states matched: three are MutableState<Boolean> and two are
     * MutableState<String>, so a swapped position would still compile.
     */
    override fun invoke() {
        closeExperienceFeedback(
            experienceTargetDelegate = experienceTargetDelegate,
            experienceErrorDelegate = experienceErrorDelegate,
            experiencePreviewDelegate = experiencePreviewDelegate,
            experiencePreviewBusyDelegate = experiencePreviewBusyDelegate,
            experiencePreviewErrorDelegate = experiencePreviewErrorDelegate,
            experienceSavingDelegate = experienceSavingDelegate,
            experienceLeavesChatDelegate = experienceLeavesChatDelegate,
            screenDelegate = screenDelegate,
        )
    }
}
