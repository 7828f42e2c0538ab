package org.zalvotix.admin.app

import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.Server

/**
 * Fingerprints of keys this app knows as its own: the servers' keys, the keys
 * it holds for them, the SSH keys of enrolled devices and the keys it has put
 * on devices.
 */
fun Controller.ownFingerprints(): Set<String> = HashSet<String>().apply {
    servers.forEach { s: Server ->
        // The server's key, and separately the one that unlocks it at boot.
        s.keyFp?.let { add(it) }
        s.unlockKeyFp?.let { add(it) }
        keys.item(s)?.let { item ->
            add(item.fingerprint)
            // Adds a fingerprint computed from the stored public key as well as the stored one. A
            // key that fails to parse adds nothing.
            runCatching { KeyFacts.parsePub(item.publicKey, p.crypto)?.fp }.getOrNull()?.let { add(it) }
        }
    }
    // Blank SSH fingerprints are skipped. The set drops duplicates.
    settings.enrolled.forEach { d -> if (d.sshFp.isNotBlank()) add(d.sshFp) }
    deviceKeys.known().keys.forEach { add(it) }
}
