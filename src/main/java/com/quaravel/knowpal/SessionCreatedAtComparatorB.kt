package com.quaravel.knowpal

import kotlin.comparisons.compareValues

/**
 * Same descending createdAt order as SessionCreatedAtComparatorA, so change both together.
 */
internal class SessionCreatedAtComparatorB : Comparator<BackendAssessmentSession> {
    override fun compare(
        session1: BackendAssessmentSession,
        session2: BackendAssessmentSession
    ): Int {
        return compareValues(
            session2.createdAt,
            session1.createdAt,
        )
    }
}
