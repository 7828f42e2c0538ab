package org.zalvotix.admin.web

import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.Platform

/** LibreVault's own unlock page, raised from the app. */
object LibreVaultUnlock {
    /**
     * Asks LibreVault to show its unlock screen. False when the server secrets are not
     * kept in LibreVault or LibreVault is not installed.
     */
    fun open(p: Platform): Boolean =
        (p.serverSecrets as? LibreVaultSecrets)?.openUnlock() ?: false
}
