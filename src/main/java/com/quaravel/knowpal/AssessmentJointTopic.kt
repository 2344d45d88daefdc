/*
 * Holds a topic title together with an ordered list of action strings.
 */
package com.quaravel.knowpal

data class AssessmentJointTopic(
    val title: String,
    val actions: List<String>
)
