package com.quaravel.knowpal

internal class RelaySafetyAcknowledgement(initialId: String = "") {
    private var id: String? = initialId.relaySafetyId()
    private var dismissed = false
    private var acknowledged = false

    fun receive(newId: String): String? {
        // A null result keeps the previous id, so receive never clears one already held.
        id = newId.relaySafetyId() ?: id
        return readyId()
    }

    fun dismiss(): String? {
        // Dismissing before any id arrives still lets a later receive hand it out.
        dismissed = true
        return readyId()
    }

    // Hands out the id only once, and only after the notice was dismissed.
    private fun readyId(): String? {
        if (!dismissed || acknowledged) return null
        return id?.also { acknowledged = true }
    }
}
