/*
 * Groups labelled research preview sections under a single token.
 */
package com.quaravel.knowpal

data class ResearchPreview(
    val token: String,
    val sections: List<ResearchPreviewSection>,
)
