/*
 * Describes a user: id, name and email are required, every other string defaults to empty, and the
 * three flags default to false.
 */
package com.quaravel.knowpal

data class BackendUser(
    val id: String,
    val name: String,
    val email: String,
    val phone: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val gender: String = "",
    val birthDate: String = "",
    val profileCompleted: Boolean = false,
    val researchChat: Boolean = false,
    val researchAssessment: Boolean = false
)
