package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AccessInvite
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.ssh.NewSshKey

/**
 * The pairing screen names the server the invite is for while the redeem runs.
 */
internal fun Controller.claimInvite(invite: AccessInvite) {
    pair.target = invite.name
}

/**
 * True only when the key the server took signs in to it on its own.
 */
internal fun Controller.installDeviceKey(srv: Server, key: NewSshKey): Boolean =
    enroll.proves(srv, SshWho.Pem(key.privatePem))

/**
 * Takes the access the invite gave this key off the server again, signing in with that key.
 */
internal suspend fun Controller.rollbackEnrol(srv: Server, key: NewSshKey, fp: String): RunResult =
    access.revokeRun(srv, ServerKey(key.privatePem, key.publicLine, fp), fp)

/**
 * Saves the redeemed server into the list, as the selected server.
 */
internal fun Controller.persistServer(srv: Server) {
    upsert(srv)
}

/**
 * Signs in with the invite's own key and hands this device's new public key and name to the
 * server's libreaccess, which answers with one JSON line.
 */
internal fun Controller.runRedeem(srv: Server, inviteKey: NewSshKey, key: NewSshKey, os: String): RunResult =
    ssh.run(SshCall(SshTo.OfServer(srv), SshWho.Pem(inviteKey.privatePem),
        "libreaccess redeem '${os.replace("'", "'\\''")}'", key.publicLine + "\n", 40_000))

/**
 * When LibreVault won't keep the key, this computer's own secret store holds it, so the access
 * the server just gave is not lost.
 */
internal fun Controller.saveKeyFallback(srv: Server, key: NewSshKey, fp: String) {
    runCatching { p.secrets.put("ssh-key:${srv.id}", ServerKey(key.privatePem, key.publicLine, fp).encode()) }.getOrThrow()
}
