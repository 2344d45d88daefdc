/*
 * Orders assessment sessions newest first by createdAt.
 */
package com.quaravel.knowpal

internal class SessionCreatedAtDescending : Comparator<BackendAssessmentSession> {
    override fun compare(
        session1: BackendAssessmentSession,
        session2: BackendAssessmentSession
    ): Int {
        // Swapping the arguments reverses compareValues' ascending order, so larger createdAt
        // values sort first.
        return compareValues(
            session2.createdAt,
            session1.createdAt,
        )
    }
}
