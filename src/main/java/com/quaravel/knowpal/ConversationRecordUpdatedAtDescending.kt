/*
 * Sorts conversation records newest first; being private, it is usable only inside this file.
 */
package com.quaravel.knowpal

private class ConversationRecordUpdatedAtDescending : Comparator<ConversationRecord> {
    override fun compare(left: ConversationRecord, right: ConversationRecord): Int {
        // The arguments are swapped, so a later updatedAt sorts before an earlier one.
        return compareValues(right.updatedAt, left.updatedAt)
    }
}
