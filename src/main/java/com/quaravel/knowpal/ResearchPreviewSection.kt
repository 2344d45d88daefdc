/*
 * One labelled block of text within a research preview.
 */
package com.quaravel.knowpal

data class ResearchPreviewSection(
    val label: String,
    val text: String,
)
