/*
 * Immutable shortcut that pairs a title and integer icon with its QuickActionType.
 */
package com.quaravel.knowpal

data class QuickAction(val title: String, val icon: Int, val type: QuickActionType)
