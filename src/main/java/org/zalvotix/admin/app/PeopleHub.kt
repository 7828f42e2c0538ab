package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.People
import org.zalvotix.admin.health.RevokeDoc
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

/** Everything the People screen shows and does across servers: who is on
 * each server, outstanding invites, adding and removing people and
 * devices, and the invite a server just made. */
class PeopleHub(private val c: Controller) {
    val people = mutableStateMapOf<String, List<People.Person>>()
    val errors = mutableStateMapOf<String, String>()
    val noSignIn = mutableStateMapOf<String, Boolean>()
    val busy = mutableStateMapOf<String, Boolean>()
    var invite by mutableStateOf<Pair<String, People.Invite>?>(null)
    val openInvites = mutableStateMapOf<String, List<People.OpenInvite>>()
    var said by mutableStateOf<String?>(null)

    // Servers whose panel answered that it has no route for the people
    // API. Remembered for the session so the route isn't asked again.
    private val noRoutes = HashSet<String>()

    // Servers watched for newcomers; see [watch].
    val watching = HashSet<String>()

    // Invites this app cancelled. A later read of the server's list must
    // not report them as opened.
    private val cancelled = HashSet<String>()

    /** Outstanding invites on a server; doubles as the sign-up
     * detector, since an invite you made that is no longer listed was
     * opened, or cancelled. */
    suspend fun loadInvites(s: Server) {
        // Demo mode keeps whatever is already in the maps.
        if (c.demo) return

        if (viaApi(s)) {
            val r = withContext(c.p.io) {
                c.pair.onServerPublic(s) { p, k, d ->
                    c.pair.api.inviteList(p, k, d)
                }
            }

            // Route is missing on that server: stop asking it.
            if (routeMissing(r))
                // viaApi is false for this server from now on. Since the API is only used without
                // SSH, canInvite turns false too.
                noRoutes.add(s.id)

            (r as? AppResult.Ok)?.value?.let { l ->
                setOpen(s, l.map {
                    People.OpenInvite(
                        it.id, it.person, it.deviceName,
                        Iso.parse(it.expiresAt)
                    )
                })
            }

            // The API path ends here even on an error. A failed read leaves openInvites untouched,
            // so nothing is announced as joined because of it.
            return
        }

        val list = People.inviteList(
            c.health.lp(
                s, *arrayOf("people", "invite", "list", "--json"),
                timeoutSec = 30
            ).out
        ) ?: return
        // An unparsable list keeps the previous one, for the same reason.
        setOpen(s, list)
    }

    /** Use the panel's API instead of SSH: only for a paired admin login
     * without SSH, on a server whose panel has the route. */
    private fun viaApi(s: Server): Boolean =
        !c.hasSsh(s) &&
            s.paired?.let { !it.isMember && it.role == "admin" } == true &&
            s.id !in noRoutes

    /**
     * "not_panel" is the code the panel answers with when it has no route for the people API.
     */
    private fun routeMissing(r: AppResult<*>): Boolean =
        r is AppResult.Err && r.code == "not_panel"

    /**
     * Offline is checked first, so an unreachable server never shows the server's own message.
     */
    private fun apiError(s: Server, r: AppResult.Err): String =
        if (r.offline) "Couldn't reach ${s.name}."
        else if (r.code == "forbidden")
            "Your login on ${s.name} can't make invites. It needs access to People."
        else r.message

    /** Fold in a fresh read, and announce the invites that went missing
     * without having been cancelled or run out. */
    private fun setOpen(s: Server, now: List<People.OpenInvite>) {
        // Read before the overwrite below; the difference between the two lists is what gets
        // announced.
        val before = openInvites[s.id].orEmpty()
        openInvites[s.id] = now

        val t = c.p.now()
        // An invite counts as opened only if it vanished, wasn't cancelled here, and hadn't
        // expired. One with no expiry (expiresAtMs null) is treated as still valid.
        val gone = before.filter { b ->
            // It vanished from the server while it was still valid.
            // One this app cancelled vanishes on purpose and must not
            // count as "joined".
            now.none { it.id == b.id } &&
                b.id !in cancelled &&
                (b.expiresAtMs == null || b.expiresAtMs > t)
        }

        for (g in gone) {
            // Prefers the display name from the loaded people list, then the invite's username,
            // then "Someone" when that is blank.
            val who = people[s.id]
                ?.firstOrNull { it.username == g.person }?.name
                ?: g.person.ifBlank { "Someone" }

            c.say("$who joined ${s.name}.")

            // A notifier failure is swallowed so the remaining announcements still happen.
            if (c.settings.notifications) runCatching {
                c.p.notifier.notify(
                    "$who joined",
                    "They opened their invite to ${s.name}."
                )
            }
        }
    }

    /** Can this login invite to this server at all: over SSH, or through
     * the panel's API. */
    fun canInvite(s: Server): Boolean =
        c.hasSsh(s) || viaApi(s)

    internal fun viaApiPublic(s: Server): Boolean = viaApi(s)

    /** Read who is on a server, with their app access and devices. */
    suspend fun load(s: Server) {
        if (c.demo) return

        if (viaApi(s)) {
            // If the panel gives no list, people keeps whatever it held. Email, disabled state,
            // groups and devices aren't filled on this path.
            c.pair.loadAppPeople(s)
            c.pair.appPeople[s.id]?.let { l ->
                people[s.id] = l.map {
                    People.Person(
                        it.username, it.name ?: it.username, null,
                        it.role == "owner" || it.role == "admin", false,
                        emptyList(), owner = it.role == "owner"
                    )
                }.sortedBy { it.username }
            }
            loadInvites(s)
            return
        }

        // busy is only set on the SSH path. The finally clears it on every early return too.
        busy[s.id] = true
        errors.remove(s.id)
        noSignIn.remove(s.id)
        try {
            val r = c.health.lp(s, *arrayOf("people", "list", "--json"), timeoutSec = 40)
            val list = People.list(r.out)
            val noSignInHere = People.signInOff(r.out)

            // Nobody is marked as the owner: take that from the panel's
            // own list of people.
            val withOwner = if (list != null && list.none { it.owner }) {
                c.pair.loadAppPeople(s)
                People.withOwner(list, c.pair.appPeople[s.id])
            } else list

            // Checked before the reachability checks. A server without sign-in for people and no
            // parsable list shows that state instead of an error.
            if (noSignInHere && withOwner.isNullOrEmpty()) {
                noSignIn[s.id] = true
                people.remove(s.id)
                return
            }

            if (r.out.contains("lp-no-cli")) {
                errors[s.id] = "ZalvoTix isn't on ${s.name}."
                return
            }

            // 255 is the exit status ssh uses for its own failures, as opposed to the remote
            // command's.
            if (r.exit == 255) {
                errors[s.id] = "Couldn't reach ${s.name} over SSH."
                return
            }

            // A null list means either that sign-in isn't set up, going by the output's wording,
            // or that the helper is too old to list people.
            if (withOwner == null) {
                errors[s.id] =
                    if (r.out.lowercase().contains("not installed") ||
                        r.out.lowercase().contains("authelia")
                    )
                        "Sign-in for people isn't set up on ${s.name} yet."
                    else "Needs ZalvoTix 0.10.59 to list the people."
                return
            }

            if (noSignInHere) noSignIn[s.id] = true

            // A null access map gives every person an empty app list rather than failing the load.
            val access = People.appsByPerson(
                c.health.lp(
                    s, *arrayOf("people", "access", "status", "--json"), timeoutSec = 40
                ).out
            )

            // One more helper call per person, each with a 40-second timeout.
            people[s.id] = withOwner.map { p ->
                val d = People.devices(
                    c.health.lp(
                        s, *arrayOf("people", "status", p.username, "--json"), timeoutSec = 40
                    ).out
                )
                People.Person(
                    p.username, p.name, p.email, p.admin, p.disabled,
                    p.groups, access?.get(p.username) ?: emptyList(),
                    d, p.owner
                )
            }
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * 1 to 64 characters, and the first can't be a dash, so a name like "-rf" is refused before it
     * reaches a command line as an option.
     */
    private fun plainUser(u: String): Boolean =
        Regex("[A-Za-z0-9_.][A-Za-z0-9_.-]{0,63}").matches(u)

    /**
     * Make an invite, over SSH or the panel's API.
     *
     * Returns null or a sentence to put under the button. An invite
     * asked for as [admin] that comes back as a plain one is cancelled
     * again, and the answer says the server needs an update.
     */
    suspend fun invite(
        s: Server,
        user: String,
        deviceName: String = "",
        hours: Int? = null,
        email: String = "",
        admin: Boolean = false,
    ): String? {
        if (!plainUser(user))
            return "That isn't a usable username."

        if (email.isNotBlank() &&
            !email.trim().matches(
                Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
            ))
            return "That isn't an email address."

        if (viaApi(s)) {
            // Only the SSH helper takes --email; the API call has no email field.
            if (email.isNotBlank())
                return "Emailing an invite needs an SSH login to ${s.name}."

            val r = withContext(c.p.io) {
                c.pair.onServerPublic(s) { p, k, d ->
                    c.pair.api.inviteMake(
                        p, k, user, deviceName, hours, d, admin
                    )
                }
            }

            if (routeMissing(r)) {
                noRoutes.add(s.id)

                // Same as in loadInvites: this server stops being asked over the API for the rest
                // of the session.
                return "${s.name} needs ZalvoTix 0.10.112 to make invites from this device."
            }

            return when (r) {
                // There is no admin person to make on that server: send
                // the plain invite instead.
                is AppResult.Err ->
                    if (admin && r.code == "not_admin_person")
                        // The retry passes admin = false, so it can't take this branch again and
                        // the recursion stops after one step.
                        invite(
                            s, user, deviceName, hours, email,
                            admin = false
                        )
                    else
                        apiError(s, r)

                is AppResult.Ok -> {
                    val inv = r.value

                    if (admin && !inv.isAdmin) {
                        tooOldForAdmin(s, inv)
                    } else {
                        addOpen(s, inv, user)
                        null
                    }
                }
            }
        }

        val args = arrayListOf("people", "invite", user)

        // A device name that isn't plain is left off, not refused; the invite is still made.
        if (deviceName.isNotBlank() && LpCli.plain(deviceName)) {
            args += "--device-name"
            args += deviceName
        }

        if (hours != null) {
            args += "--hours"
            args += hours.toString()
        }

        if (email.isNotBlank()) {
            args += "--email"
            args += email.trim()
        }

        if (admin) args += "--admin"
        args += "--json"

        val r = c.health.lp(s, *args.toTypedArray(), timeoutSec = 40)
        val inv = People.invite(r.out)

        if (r.exit == 255)
            return "Couldn't reach ${s.name} over SSH."

        // Checked before the admin fallbacks, so a mail problem is reported even on an admin
        // invite.
        if (email.isNotBlank() && inv == null &&
            r.out.contains("isn't set up"))
            return "Mail isn't set up on ${s.name}, so the " +
                "invite can't be emailed."

        // No control panel means no admin to grant: send a plain invite.
        return if (admin && inv == null &&
            r.out.contains("no control panel")
        )
            // Same single retry as the API path: with admin false, none of the admin branches can
            // be taken again.
            invite(
                s, user, deviceName, hours, email,
                admin = false
            )

        // A helper too old to know --admin.
        else if (admin && inv == null &&
            (r.exit == 2 || r.out.contains("Unknown option"))
        )
            // Exit status 2 or "Unknown option" is read as the helper not knowing --admin.
            updateForAdmin(s.name)

        // Asked for an admin invite and got a plain one.
        else if (admin && inv != null && !inv.isAdmin)
            tooOldForAdmin(s, inv)

        else if (inv != null) {
            addOpen(s, inv, user)
            null
        }

        else if (r.exit == 2 || r.out.contains("Usage") ||
            r.out.contains("Unknown")
        ) "Needs ZalvoTix 0.10.59."
        // The helper puts its reason on the last non-blank line.
        else r.out.lineSequence()
            .map { it.trim() }
            .lastOrNull { it.isNotBlank() }
            ?.take(160) ?: "${s.name} refused."
    }

    /** An admin invite was asked for but a plain one was made: cancel
     * it, since a half-right invite left behind is worse than none, and
     * say the server needs an update. */
    private suspend fun tooOldForAdmin(
        s: Server, made: People.Invite
    ): String {
        // A failed cancel is reported along with the update message, since the plain invite then
        // stays open.
        val failed = runCatching { cancelInvite(s, made.id) }
            .getOrElse { "${s.name} did not cancel it." }
        return if (failed == null) updateForAdmin(s.name)
        else "${updateForAdmin(s.name)} $failed"
    }

    private fun addOpen(s: Server, inv: People.Invite, user: String) {
        invite = s.id to inv

        // An entry with the same id is replaced, not duplicated. A blank person falls back to the
        // username asked for.
        openInvites[s.id] = openInvites[s.id].orEmpty().filterNot { it.id == inv.id } +
            People.OpenInvite(
                inv.id, inv.person.ifBlank { user },
                inv.deviceName, inv.expiresAtMs
            )
    }

    /** Cancel an invite, over whichever route the account allows.
     *
     * When the server reports a failure, its own list is read once to
     * see whether the invite is really gone, and the message says what
     * that found: it kept it, it let it go, or the list could not be
     * read at all.
     *
     * Returns null, or the error to put under the list. */
    suspend fun cancelInvite(s: Server, id: String): String? {
        // An id outside this shape is never sent to the server. It is only dropped from the local
        // state below.
        if (id.matches(Regex("[0-9a-f]{6,16}"))) {
            val failure = if (viaApi(s)) {
                when (
                    val r = withContext(c.p.io) {
                        c.pair.onServerPublic(s) { p, k, d ->
                            c.pair.api.inviteRevoke(p, k, id, d)
                        }
                    }
                ) {
                    is AppResult.Ok -> null
                    is AppResult.Err ->
                        r.message.ifBlank { "${s.name} did not cancel it." }
                }
            } else {
                val r = c.health.lp(
                    s, *arrayOf("people", "invite", "revoke", id), timeoutSec = 30
                )
                if (r.exit == 0) null else when {
                    r.exit == 255 -> "Couldn't reach ${s.name} over SSH."

                    else -> r.out.lineSequence()
                        .map { it.trim() }
                        .lastOrNull { it.isNotBlank() }?.take(160)
                        ?: "${s.name} refused."
                }
            }

            // Say it is gone only if it is.
            if (failure != null) {
                val stillOpen = stillOpen(s, id)
                c.p.log(
                    "invite cancel on ${s.name}: " +
                        "'$failure'; the server's list " + when (stillOpen) {
                            true -> "still has it"
                            false -> "no longer has it"
                            null -> "could not be read"
                        }
                )
                // Only a confirmed absence counts as cancelled. Both true (still listed) and null
                // (list unreadable) return the error, so an unreadable list is never reported as a
                // successful cancel.
                if (stillOpen != false)
                    return "The invite was NOT cancelled ($failure). " +
                        (
                            if (stillOpen == true)
                                "It is still listed and its code still works."
                            else
                                "${s.name}'s list of invites could not be " +
                                    "read, so it isn't known whether its " +
                                    "code still works."
                        )
            }
        }

        invite = null

        // Recorded before the local list is trimmed, so a later setOpen sees the id here and
        // doesn't announce the vanished invite as someone joining.
        cancelled.add(id)
        openInvites[s.id]?.let { l ->
            openInvites[s.id] = l.filterNot { it.id == id }
        }
        return null
    }

    /** Is this invite still in the server's own list? Null means the
     * list could not be read, which is not an answer and must never be
     * turned into one. */
    private suspend fun stillOpen(s: Server, id: String): Boolean? {
        // An API error becomes null through the cast, the same "unknown" as an unreadable SSH
        // list.
        if (viaApi(s)) return (withContext(c.p.io) {
            c.pair.onServerPublic(s) { p, k, d ->
                c.pair.api.inviteList(p, k, d)
            }
        } as? AppResult.Ok)?.value?.any { it.id == id }

        val list = People.inviteList(
            c.health.lp(
                s, *arrayOf("people", "invite", "list", "--json"), timeoutSec = 30
            ).out
        ) ?: return null

        return list.any { it.id == id }
    }

    /** Give someone an account on this server. [apps] limits which apps
     * they get; blank leaves that to the server. Returns null, or a line
     * to show; on failure the list is read again to say whether the
     * account was made anyway. */
    suspend fun add(
        s: Server,
        user: String,
        name: String,
        apps: String,
    ): String? {
        if (!plainUser(user))
            return "Use letters, digits, dots, " +
                "dashes and underscores for the username."

        val args = arrayListOf("people", "add", user)

        // A name that LpCli.quoted turns into an empty quoted string is left off the command.
        if (name.isNotBlank() && LpCli.quoted(name) != "''")
            args += LpCli.flagText("name", name)

        // Apps that aren't plain are dropped, which leaves the choice to the server.
        if (apps.isNotBlank() && LpCli.plain(apps))
            args += "--apps=$apps"

        val r = c.health.lp(s, *args.toTypedArray(), timeoutSec = 180)

        if (r.exit == 0) {
            // The last lines the helper printed, without colour codes.
            said = r.out.lineSequence()
                .map { it.replace(Regex("\u001B\\[[0-9;]*m"), "").trim() }
                .filter { it.isNotBlank() }
                .toList().takeLast(6).joinToString("\n")

            c.users.log(s, "Added the person $user")

            load(s)
            return null
        }

        // The helper puts its reason on the last non-blank line.
        val last = r.out.lineSequence()
            .map { it.trim() }
            .lastOrNull { it.isNotBlank() }
        val why = last?.take(160) ?: "${s.name} refused."

        // Reloaded so the message can say whether the account exists despite the failure.
        // A reload that failed keeps the old list, so that counts as unread.
        load(s)
        val now = people[s.id]?.takeIf { s.id !in errors }

        val tail = when {
            now == null ->
                " The list of people could not be read afterwards, " +
                    "so it isn't known whether $user was made."

            // The add failed, so the password the helper prints on success was never shown.
            now.any { it.username == user } ->
                " $user does exist on ${s.name} now, though: its " +
                    "password was not shown, so reset it from the " +
                    "person's page."

            else -> " No account was made."
        }

        return "$why$tail"
    }

    /** Remove a person. On failure the list is read again to say whether
     * the account is gone anyway. */
    suspend fun remove(s: Server, user: String): String? {
        if (!plainUser(user))
            return "That isn't a usable username."
        val r = c.health.lp(s, *arrayOf("people", "remove", user), timeoutSec = 180)
        if (r.exit == 0) {
            c.users.log(s, "Removed the person $user")

            load(s)

            return null
        }

        val last = r.out.lineSequence()
            .map { it.trim() }
            .lastOrNull { it.isNotBlank() }
        val why = last?.take(160) ?: "${s.name} refused."

        // Reloaded to check whether the person is gone despite the failure.
        load(s)
        val now = people[s.id]?.takeIf { s.id !in errors }

        val tail = when {
            now == null ->
                " The list of people could not be read afterwards, " +
                    "so it isn't known whether $user is gone."

            now.any { it.username == user } ->
                " $user is still on ${s.name}."

            else -> " $user is gone from ${s.name} though."
        }

        return "$why$tail"
    }

    var showDevice: String? = null

    var addDeviceNext: Boolean = false

    val serverDevices = mutableStateMapOf<String, List<People.ServerDevice>>()

    val devicesError = mutableStateMapOf<String, String>()

    /** Every device the server itself lists. On a failed read the
     * reason goes to [devicesError]. */
    suspend fun loadDevices(s: Server) {
        if (c.demo) return
        val r = c.health.lp(
            s, *arrayOf("security", "device", "list", "--json"), timeoutSec = 40
        )

        // Some helpers print the JSON on stderr, so that is tried when stdout doesn't parse.
        val list = People.serverDevices(r.out)
            ?: People.serverDevices(r.err)

        if (list != null) {
            serverDevices[s.id] = list
            devicesError.remove(s.id)
        } else {
            devicesError[s.id] = if (r.exit == 255)
                "Couldn't reach ${s.name} over SSH."
            else "Couldn't read ${s.name}'s devices."
        }
    }

    /** Set (or clear, when [note] is blank) a device's note; reloads the
     * lists on success so the page shows the note the server kept. */
    suspend fun setNote(
        s: Server, name: String, note: String
    ): String? {
        if (!LpCli.plain(name))
            return "That isn't a usable device name."
        val args = arrayListOf("security", "device", "note", name)
        // Capped at 200. A blank note quotes to '', and leaving the argument off clears the note.
        val q = LpCli.quoted(note, 200)
        if (q != "''") args += q
        val r = c.health.lp(s, *args.toTypedArray(), timeoutSec = 60)
        if (r.exit != 0)
            return if (r.out.contains("Unknown") || r.out.contains("Usage"))
                "Notes need ZalvoTix 0.10.89 or newer on ${s.name}."
            else r.out.lineSequence().map { it.trim() }
                .lastOrNull { it.isNotBlank() }?.take(160)
                    ?: "${s.name} refused."
        // Both lists show notes, so both are reloaded.
        loadDevices(s)
        load(s)
        return null
    }

    /** Remove a device that signed in through the app: take its access
     * first, then sign it out. The device in use here can't be removed. */
    suspend fun removeAppDevice(
        s: Server, appId: String
    ): String? {
        // App device ids are "d_" followed by 8 lowercase hex digits.
        if (!appId.matches(Regex("d_[0-9a-f]{8}")))
            return "That isn't a usable device id."
        // The current device is recognised by the pairing's device id or by the current flag in
        // the panel's device list.
        if (s.paired?.deviceId == appId ||
            c.pair.devices[s.id]?.any { it.id == appId && it.current } == true)
            return "This is the device you're using. Remove it " +
                "from another device."

        // Take its access first, then sign it out.
        val access = c.health.lp(
            s,
            *arrayOf(
                "security", "revoke-device", "--device-id", appId,
                "--yes", "--json"
            ),
            timeoutSec = 90
        )
        val done = RevokeDoc.parse(access.out)

        val r = c.health.lp(s, *arrayOf("app", "revoke", appId), timeoutSec = 90)
        if (r.exit != 0) {
            val cleared = r.out.lineSequence()
                .map { it.replace(Regex("\u001B\\[[0-9;]*m"), "").trim() }
                .lastOrNull { it.isNotBlank() } ?: ""

            return when {
                r.out.contains("lp-no-cli") || r.exit == 255 ->
                    "Couldn't reach ${s.name}."

                cleared.contains("Unknown") ||
                    cleared.contains("Usage") ->
                    "${s.name} is too old to sign a device " +
                        "out from here. Update it first, then try again."

                // The server no longer knows the device, so it counts as removed: refresh and
                // report no error.
                cleared.contains("No such device") -> {
                    loadDevices(s)
                    load(s)
                    null
                }

                else -> cleared.take(160).ifBlank {
                    "${s.name} refused."
                }
            }
        }

        c.users.log(s, "Removed the app device $appId")
        loadDevices(s)
        load(s)

        // The sign-in went, but its access might not have. Say that
        // rather than report a clean removal.
        return when {
            // An answer that couldn't be parsed (null) leaves it unknown whether the access went.
            done == null ->
                "Signed out, but it isn't known whether its access on ${s.name} " +
                    "was removed. Try again."

            done.ok -> null

            // The server keeps the last key that can log in, so the device keeps SSH access.
            done.keyAction == "refused" && done.keyRefused == "last_key" ->
                "Signed out, but its SSH key stays: it is the last one that " +
                    "can log in to ${s.name}. Add another key first, then " +
                    "remove it again."

            else ->
                "Signed out, but part of its access on ${s.name} couldn't be " +
                    "removed. Try again."
        }
    }

    /** Remove a device by name. Returns null, or the reason it failed. */
    suspend fun removeDevice(
        s: Server, name: String
    ): String? {
        if (!LpCli.plain(name))
            return "That isn't a usable device name."
        val r = c.health.lp(
            s, *arrayOf("security", "device", "remove", name), timeoutSec = 90
        )
        if (r.exit != 0)
            return r.out.lineSequence()
                .map { it.trim() }
                .lastOrNull { it.isNotBlank() }?.take(160)
                    ?: "${s.name} refused."

        c.users.log(s, "Removed the device $name")

        load(s)

        return null
    }

    /** Watch a server for newcomers. */
    fun watch(s: Server) {
        // Only records the id; nothing in this class removes it.
        watching.add(s.id)
    }
}

/** Why an admin invite couldn't be made on [server]. */
internal fun updateForAdmin(server: String) =
    "An admin invite isn't possible on $server yet or " +
        "update that server to ZalvoTix 0.21.123 and " +
        "update its Panel in the Update app."
