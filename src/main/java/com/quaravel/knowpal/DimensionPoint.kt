/*
 * Holds one scored dimension with its position, name and sample text.
 */
package com.quaravel.knowpal

data class DimensionPoint(
    val index: Int,
    val name: String,
    val sample: String,
    val score: Int
)
