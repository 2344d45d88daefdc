/*
 * Holds a used count and a limit as two plain Ints, with no range checks.
 */
package com.quaravel.knowpal

data class BackendUsage(
    val used: Int,
    val limit: Int
)
