/*
 * Immutable menu entry that pairs a title, description and integer icon with a ProfileAction.
 */
package com.quaravel.knowpal

data class ProfileMenuItem(val title: String, val desc: String, val icon: Int, val action: ProfileAction)
