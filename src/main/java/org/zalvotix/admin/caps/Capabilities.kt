package org.zalvotix.admin.caps

import org.zalvotix.admin.health.LpCli

/**
 * What the app may do on one server: the probe output plus the decisions drawn
 * from it.
 */
data class Capabilities(
    val login: String = "",
    val sudo: SudoState = SudoState.UNKNOWN,

    val lp: Boolean = false,
    val lpVersion: String? = null,

    val crowdsec: Boolean = false,
    val crowdsecRunning: Boolean = false,
    val ufw: Boolean = false,
    val ufwActive: Boolean = false,
    val firewalld: Boolean = false,
    val firewalldRunning: Boolean = false,
    val nft: Boolean = false,
    val iptables: Boolean = false,
    val ipset: Boolean = false,

    val wg: Boolean = false,
    val wgQuick: Boolean = false,
    val wgConfs: List<String> = emptyList(),

    val systemd: Boolean = false,
    val pkg: String? = null,
    val os: String = "",

    val ss: Boolean = false,
    val journalctl: Boolean = false,
    val openssl: Boolean = false,

    val netfilterPersistent: Boolean = false,

    // A LibreBackup server and the version found on it.
    val backupServer: Boolean = false,
    val backupVersion: String? = null,
) {
    /** True when ZalvoTix isn't installed on the server. */
    val basic: Boolean get() = !lp

    /**
     * The app has admin rights for direct control (block, wg up/down): the
     * login is root or has passwordless sudo.
     */
    val canAct: Boolean get() = sudo == SudoState.ROOT || sudo == SudoState.PASSWORDLESS

    /** LP is here and at a version that can block (0.10.60+), or its version is unknown. */
    val lpBlocks: Boolean
        get() = lp && (lpVersion == null || LpCli.atLeast(lpVersion, BLOCKS_NEED))

    /** Block paths this server offers, in the order the app prefers them. */
    fun blockMethods(): List<BlockMethod> = buildList {
        // The order of these adds is the preference order. Keep the nftables line after them all,
        // since its isEmpty() check only works once every other engine has had its chance.
        if (lpBlocks) add(BlockMethod.ZALVOTIX)
        if (crowdsec && crowdsecRunning) add(BlockMethod.CROWDSEC)
        if (ufw && ufwActive) add(BlockMethod.UFW)
        if (firewalld && firewalldRunning) add(BlockMethod.FIREWALLD)
        if (iptables) add(BlockMethod.IPTABLES)
        // nftables is offered only when no other engine is available.
        if (nft && isEmpty()) add(BlockMethod.NFTABLES)
    }

    /** Headline shown in the server list. */
    val label: String
        get() = when {
            // Backup is checked before lp, so a server flagged as both is labelled LibreBackup.
            backupServer -> "LibreBackup"
            lp -> "ZalvoTix"
            else -> "Basic server"
        }

    /**
     * The one-line "why can't I do that here", in this app's terms. Null when
     * the server is a ZalvoTix one, or when the login doesn't lack sudo.
     */
    val sudoNote: String?
        get() = when {
            // This check comes first, so a ZalvoTix server never gets a sudo note even when
            // sudo is missing, and cantActNote then gives the root-login hint instead.
            lp -> null
            // UNKNOWN, ROOT and PASSWORDLESS all fall through to null, so a failed sudo probe
            // shows no note.
            sudo == SudoState.NEEDS_PASSWORD || sudo == SudoState.MISSING -> {
                // A blank login reads as "This login" rather than leaving an empty name.
                val who = if (login.isBlank()) "This login" else login
                "$who isn't root and has no passwordless sudo, so the app can read " +
                    "what any user can, but not block addresses or restart services. " +
                    "Give this login passwordless sudo, or sign in as root."
            }
            else -> null
        }

    /**
     * Explains why an admin action can't run on [server]: the sudo note when
     * there is one, otherwise a hint to save the server's root login.
     */
    fun cantActNote(server: String): String =
        sudoNote ?: "$server only lets the everyday login run a short list of " +
            "ZalvoTix's own commands as an administrator, so the app can't do " +
            "this with it. Save the server's root login in your vault (Setup, " +
            "Root key) and try again."

    /**
     * BLOCKS_NEED goes to LpCli.atLeast only when lpVersion is known.
     */
    companion object {
        /** First ZalvoTix version that can block. */
        const val BLOCKS_NEED = "0.10.60"
    }
}
