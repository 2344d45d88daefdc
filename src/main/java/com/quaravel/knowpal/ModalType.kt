/*
 * Fixed set of modal kinds, with each value naming one distinct modal.
 */
package com.quaravel.knowpal

enum class ModalType {
    Privacy, History, Conversations, MessageRelay, RelayInbox, ResearchConsent, AssessmentFacts, Feedback, ExperienceFeedbackHistory, Tutorial,
    Questionnaire, Settings, ForgotPassword, Profile
}
