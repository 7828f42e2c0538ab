package org.zalvotix.admin.app

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.vpn.CallerFacts
import org.zalvotix.admin.vpn.VaultLink
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkWire

/**
 * The LibreVault adapter's IPC door, seated on [Controller]: a method name and its
 * argument come in, a [VaultLinkReply] goes out.
 *
 * Every failure is a reply rather than a throw, so the app above us can read it.
 * Only `backup` and `register` (outside the member path) open an SSH session, through
 * [Controller.deliberately].
 */
object VaultLinkDoor {

    /**
     * Answer an IPC call from [callingPackage] (uid [uid], launch facts [facts]) once
     * [VaultLink.allowCaller] has decided whether that caller may ask at all.
     */
    suspend fun answer(
        c: Controller,
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        method: String,
        arg: String?,
        onMain: (() -> VaultLinkReply) -> VaultLinkReply = { it() },
    ): VaultLinkReply = answerAllowed(
        c, VaultLink.allowCaller(callingPackage, uid, facts), method, arg, onMain,
    )

    /**
     * After [VaultLink.allowCaller]: answer at all ([allowed]), and with what ([method]).
     *
     * [onMain] runs a block on the main thread; only `ownkey` goes through it.
     */
    suspend fun answerAllowed(
        c: Controller,
        allowed: Boolean,
        method: String,
        arg: String?,
        onMain: (() -> VaultLinkReply) -> VaultLinkReply = { it() },
    ): VaultLinkReply {
        // A refused caller learns nothing about the method it asked for.
        if (!allowed) return VaultLinkReply(ok = false, error = "refused")
        return when (method) {
            // Asks a paired LibreBackup server for a pairing link over SSH. The server
            // is the caller's when it names one; with none, the first backup server
            // with SSH access.
            "backup" -> {
                val request = VaultLinkWire.parseRequest(arg)
                // A missing, unparsable or blank serverId matches any server. The `!!` is only
                // reached when serverId is non-blank, which means the request parsed.
                val daughter = c.backupServers.backupServers().firstOrNull {
                    (request?.serverId.orEmpty().isBlank() || it.id == request!!.serverId) &&
                        c.hasSsh(it)
                } ?: return VaultLinkReply(
                    ok = false,
                    error = "There is no LibreBackup paired in the ${Brand.name} app.",
                )
                // An automatic setup still running on that server makes the caller wait.
                val autoSetup = c.autoSetup
                // `settle` returning false means the automatic setup is still running, so no SSH
                // session is opened.
                if (!autoSetup.settle(listOf(daughter))) return VaultLinkReply(
                    ok = false,
                    error = "The setup of ${daughter.name} hasn't finished yet. Try again in a few minutes.",
                )
                val run = c.deliberately(daughter) {
                    // The remote script pins PATH and the C locale so the JSON on stdout doesn't
                    // depend on the server's environment. It uses `sudo -n` when not root so it
                    // fails instead of prompting, and reads stdin from /dev/null with stderr
                    // dropped. The 70 passed here is larger than the script's own `timeout 60`.
                    c.caps.run(
                        daughter,
                        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\nif [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n\$S timeout 60 librebackup app pair --for 1h --json </dev/null 2>/dev/null\n",
                        70,
                    )
                }
                // With no link found in the output, the exit status alone picks the failure
                // message.
                val link = VaultLinkBackup.link(run.out)
                if (link != null) VaultLinkReply(
                    ok = true,
                    link = link,
                    backupName = daughter.name,
                    address = VaultLinkBackup.ownAddress(c, daughter),
                    deviceName = DeviceNames.forThisDevice(c.p.device.kind, c.p.device.model),
                )
                else VaultLinkReply(
                    ok = false,
                    error = if (run.exit == 255)
                        "Couldn't reach ${daughter.name}."
                    else "${daughter.name} didn't make a pairing link.",
                )
            }
            // Records the caller's own public key for its app, on the main thread.
            "ownkey" -> onMain {
                // Parsing also runs inside the main-thread block. `return@onMain` leaves only the
                // block, and its reply becomes the result of `onMain`.
                val request = VaultLinkWire.parseRequest(arg)
                    ?: return@onMain VaultLinkReply(ok = false, error = "The request wasn't understood.")
                val problem = c.appKeys.own(request.app, request.publicKey)
                if (problem == null) VaultLinkReply(ok = true)
                else VaultLinkReply(ok = false, error = problem)
            }
            "people" -> {
                val request = VaultLinkWire.parseRequest(arg)
                    ?: return VaultLinkReply(ok = false, error = "The request wasn't understood.")
                PeopleLink.answer(c, request)
            }
            "keyring" -> {
                val request = VaultLinkWire.parseRequest(arg)
                    ?: return VaultLinkReply(ok = false, error = "The request wasn't understood.")
                KeyringLink.answer(c, request)
            }
            // Makes a vault account on a server this app holds: through the member
            // vault when this device is only a member, else by running
            // `librevault register` over SSH with the sign-up on stdin.
            "register" -> {
                val request = VaultLinkWire.parseRequest(arg)
                    ?: return VaultLinkReply(ok = false, error = "The request wasn't understood.")
                // A blank serverId is treated the same as an absent one.
                val serverId = request.serverId?.takeIf { it.isNotBlank() }
                    ?: return VaultLinkReply(ok = false, error = "The request wasn't understood.")
                val server = c.servers.firstOrNull { it.id == serverId }
                    ?: return VaultLinkReply(
                        ok = false, error = "That server isn't in the ${Brand.name} app.",
                    )
                // A member device returns here, before the LibreVault sign-up check and the setup
                // wait below, and no SSH session is opened.
                if (server.paired?.isMember == true) {
                    val error = c.memberVault.register(server, request.signup)
                    return if (error == null) VaultLinkReply(ok = true)
                    else VaultLinkReply(ok = false, error = error)
                }
                // Only a LibreVault sign-up is ever run, and it is refused without a login.
                if (!VaultLinkSignup.forVaultAccount(request.signup))
                    return VaultLinkReply(ok = false, error = "That sign-up isn't LibreVault's.")
                val autoSetup = c.autoSetup
                if (!autoSetup.settle(listOf(server)))
                    return VaultLinkReply(
                        ok = false,
                        error = "The setup of ${server.name} hasn't finished yet. Try again in a few minutes.",
                    )
                val (run, problem) = c.deliberately(server) {
                    c.loginRun(server, Commands.librevaultRegister(), request.signup, 100000)
                }
                // Success needs both a run and exit 0. A null run, or any non-zero exit, falls
                // through to the excuse.
                return if (run != null && run.exit == 0) VaultLinkReply(ok = true)
                else {
                    // Without an error of its own, the last non-blank output line,
                    // stripped of ANSI colour codes, tells what went wrong.
                    val excuse = problem
                        ?: run?.out?.lines()?.lastOrNull { it.isNotBlank() }
                            ?.replace(Regex("\u001b\\[[0-9;]*m"), "")
                            ?.take(200)
                        ?: "Couldn't ask ${server.name}."
                    VaultLinkReply(
                        ok = false, error = excuse,
                    )
                }
            }
            // Asks for a reset on a server this device is a member of.
            "askreset" -> {
                val request = VaultLinkWire.parseRequest(arg)
                    ?: return VaultLinkReply(ok = false, error = "The request wasn't understood.")
                val serverId = request.serverId.takeIf { it.isNotBlank() }
                    ?: return VaultLinkReply(ok = false, error = "The request wasn't understood.")
                // An id not among `c.servers` is tried again through `serverByAnyId` before the
                // call is refused.
                val server = c.servers.firstOrNull { it.id == serverId }
                    ?: c.serverByAnyId(serverId)
                    ?: return VaultLinkReply(
                        ok = false, error = "That server isn't in the ${Brand.name} app.",
                    )
                // An unpaired server (null `paired`) is refused the same way as a non-member one.
                if (server.paired?.isMember != true)
                    return VaultLinkReply(ok = false, error = "That isn't a server you are a member of.")
                val problem = c.memberVault.askReset(server)
                if (problem == null) VaultLinkReply(ok = true)
                else VaultLinkReply(ok = false, error = problem)
            }
            "machines" -> {
                val request = VaultLinkWire.parseRequest(arg)
                    ?: return VaultLinkReply(ok = false, error = "The request wasn't understood.")
                MachinesLink.answer(c, request)
            }
            // Turns copying of the vault to a standby on or off; only the
            // "vaultwarden" app name is passed on.
            "copy" -> {
                val request = VaultLinkWire.parseRequest(arg)
                // The action must be exactly "on" or "off". A blank serverId or an unparsable
                // request gets the same reply.
                if (request == null || request.serverId.isBlank() || request.action !in listOf("on", "off")) {
                    VaultLinkReply(ok = false, error = "The request wasn't understood.")
                } else {
                    // Any app name other than "vaultwarden", including a blank one, is passed on
                    // as the empty string.
                    val result = c.vaultCopy.copy(
                        request.serverId, request.action, request.standbyId,
                        request.app.takeIf { it == "vaultwarden" } ?: "",
                    )
                    // A blank address or certificate hash is sent back as null rather than as an
                    // empty string.
                    if (result.ok) VaultLinkReply(
                        ok = true,
                        address = result.address.ifBlank { null },
                        port = result.port,
                        certSha256 = result.certSha256.ifBlank { null },
                    )
                    else VaultLinkReply(ok = false, error = result.message)
                }
            }
            "where" -> {
                val request = VaultLinkWire.parseRequest(arg)
                // This always answers ok. With no parsable request, the lookup is made with an
                // empty id.
                VaultLinkReply(ok = true, where = c.whereIs(request?.serverId.orEmpty()))
            }
            "pair" -> {
                val request = VaultLinkWire.parseRequest(arg)
                    ?: return VaultLinkReply(ok = false, error = "The request wasn't understood.")
                val serverId = request.serverId?.takeIf { it.isNotBlank() }
                    ?: return VaultLinkReply(ok = false, error = "The request wasn't understood.")
                // Only servers from `vaultLinkServers()` are looked up here, not the whole of
                // `c.servers` as `register` uses.
                val server = c.vaultLinkServers().firstOrNull { it.id == serverId }
                    ?: return VaultLinkReply(ok = false, error = "That server isn't in the ${Brand.name} app.")
                return VaultLinkReply(ok = true, server = server)
            }
            "allowkey" -> {
                val request = VaultLinkWire.parseRequest(arg)
                if (request == null || request.serverId.isBlank() || request.publicKey.isBlank()) {
                    VaultLinkReply(ok = false, error = "The request wasn't understood.")
                } else {
                    val problem = c.appKeys.allow(
                        request.serverId, request.publicKey, request.app,
                    )
                    if (problem == null) VaultLinkReply(ok = true)
                    else VaultLinkReply(ok = false, error = problem)
                }
            }
            "servers" -> VaultLinkReply(
                ok = true,
                servers = c.vaultLinkServers(),
                autoVaults = c.settings.vaultAutoSetup,
            )
            else -> VaultLinkReply(ok = false, error = "unknown")
        }
    }
}
