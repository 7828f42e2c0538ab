/*
 * Routes adding a peer for a fresh key pair: a candidate whose via is "app" goes to addViaApp, any
 * other to addOnServer.
 */
package org.zalvotix.admin.app

import kotlin.jvm.internal.Ref
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.WgKeys

/**
 * Only the public key from keys reaches either path.
 */
private suspend fun DevicesHub.addPeerWork(
    candidate: Candidate,
    server: Server,
    keys: WgKeys,
    platform: String,
    name: String,
    card: Ref.ObjectRef<String?>,
): Pair<DevicePeer?, String?> = when (candidate.via) {
    "app" -> addViaApp(server, keys.publicKey, platform)
    else -> addOnServer(server, name, keys.publicKey, platform, card.element)
}
