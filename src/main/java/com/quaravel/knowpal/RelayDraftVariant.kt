/*
 * Describes one draft variant; serverId equals id unless given separately.
 */
package com.quaravel.knowpal

data class RelayDraftVariant(val id: String, val title: String, val text: String, val serverId: String = id)
