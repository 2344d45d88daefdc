/*
 * Identifies one rated record by its kind and its record id.
 */
package com.quaravel.knowpal

data class ExperienceTarget(
    val kind: ExperienceKind,
    val recordId: String
)
