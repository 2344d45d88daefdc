/*
 * Seven fixed profile actions that ProfileMenuItem carries to name its action.
 */
package com.quaravel.knowpal

enum class ProfileAction { Assessment, Questionnaire, Conversations, Privacy, Feedback, About, Agreement }
