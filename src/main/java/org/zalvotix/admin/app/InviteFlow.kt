package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server

/**
 * Inviting a person to [server] is more than one round-trip, so its steps live here:
 *
 *   - [make] creates the invite and keeps the code.
 *   - [emailIt] revokes the live code and makes a new one for the same person with an address
 *     attached.
 *   - [cancel] revokes whatever is open.
 */
class InviteFlow(private val c: Controller, val server: Server) {

    /**
     * PICK accepts a new make, MAKING turns away repeat calls during a round-trip, and READY holds
     * a live code.
     */
    enum class Phase { PICK, MAKING, READY }

    var phase by mutableStateOf(Phase.PICK)
        private set
    var person by mutableStateOf<String?>(null)
    var deviceName by mutableStateOf("")
    var error by mutableStateOf<String?>(null)

    /** The live code, once one exists. */
    var invite by mutableStateOf<People.Invite?>(null)
        private set

    /** Where the code was sent, once it has been. */
    var emailedTo by mutableStateOf<String?>(null)
        private set

    val canMake: Boolean
        get() = phase == Phase.PICK && person != null

    fun pick(username: String?) {
        person = username
        error = null
    }

    /**
     * The label an invited device is listed under: the typed device name, made plain, if there is
     * one; otherwise one built from the person's name, or from the username when the name is
     * missing or blank.
     */
    private fun nameForInvite(who: String): String {
        // A typed name made only of punctuation becomes empty and falls through to the built name.
        val typed = plainDevice(deviceName)
        if (typed.isNotEmpty()) return typed
        // A blank display name counts as missing, so the username is used.
        val display = c.peopleHub.people[server.id]
            ?.firstOrNull { it.username == who }?.name
            ?.ifBlank { null } ?: who
        return plainDevice(DeviceNames.invited(display))
    }

    suspend fun make() {
        val who = person ?: return
        // MAKING is set before the suspend call, so a second make during the round-trip returns
        // here.
        if (phase != Phase.PICK) return
        phase = Phase.MAKING
        error = null
        val err = c.peopleHub.invite(server, who, nameForInvite(who))
        // The hub's invite is keyed by server id, so a code held for another server is never taken
        // as this one's.
        val made = c.peopleHub.invite?.takeIf { it.first == server.id }?.second
        if (err == null && made != null) {
            invite = made
            phase = Phase.READY
        } else {
            // Back to PICK rather than to a dead MAKING on failure.
            error = err ?: "${server.name} didn't make the invite."
            phase = Phase.PICK
        }
    }

    /**
     * Revoke the open code and make a new one sent to [address]. If the revoke fails, the code in
     * hand stays live and nothing is sent.
     */
    suspend fun emailIt(address: String) {
        val current = invite ?: return
        val who = person ?: return
        if (phase != Phase.READY) return
        phase = Phase.MAKING
        error = null
        val cancelled = c.peopleHub.cancelInvite(server, current.id)
        if (cancelled != null) {
            // The old code is still live, so stay on it.
            error = "$cancelled Nothing was emailed, so only one code is live."
            phase = Phase.READY
            return
        }
        val err = c.peopleHub.invite(server, who, nameForInvite(who), email = address.trim())
        val made = c.peopleHub.invite?.takeIf { it.first == server.id }?.second
        if (err == null && made != null) {
            invite = made
            phase = Phase.READY
            // A null emailed flag counts as not sent. The recipient falls back to the trimmed
            // address.
            if (made.emailed == true) emailedTo = made.emailedTo ?: address.trim()
            else error = "The email couldn't be sent. The code is below: share it yourself."
        } else {
            // The code was revoked above and no replacement exists.
            invite = null
            error = err ?: "${server.name} didn't make the invite."
            phase = Phase.PICK
        }
    }

    /**
     * Person and device name are kept, unlike in finish.
     */
    suspend fun cancel() {
        val current = invite
        if (current != null) {
            val err = c.peopleHub.cancelInvite(server, current.id)
            // On a failed revoke, the code, phase and emailedTo stay as they were.
            if (err != null) {
                error = err
                return
            }
        }
        invite = null
        emailedTo = null
        phase = Phase.PICK
    }

    /** Resets the flow and clears the hub's invite. */
    fun finish() {
        c.peopleHub.invite = null
        invite = null
        emailedTo = null
        phase = Phase.PICK
        person = null
        deviceName = ""
    }

    /**
     * Example: "  Ann's phone! " becomes "Ann-s-phone". The apostrophe, space and "!" each turn
     * into '-', and the trailing '-' is stripped.
     */
    companion object {
        /**
         * Trims the name, turns each run of characters other than letters, digits, '.' and '_'
         * into '-', strips leading and trailing '-' and '.', and keeps at most 40 characters.
         */
        fun plainDevice(name: String): String =
            name.trim().replace(Regex("[^A-Za-z0-9._]+"), "-").trim('-', '.').take(40)
    }
}
