package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

object Roles {

    /** Whether a server has a given product, or null if we don't know yet. */
    fun has(s: Server, p: Product): Boolean? {
        val apps = s.apps
        return when {
            // A confirmed ZalvoTix wins even when apps is unknown or doesn't list it.
            p == Product.ZALVOTIX && s.runsZalvoTix == true -> true
            apps != null -> p.id in apps
            // With no apps list and runsZalvoTix unknown, nothing can be told yet.
            s.runsZalvoTix == null -> null
            else -> if (p == Product.ZALVOTIX) false else null
        }
    }

    /** Which role a server has. Backup is checked before ZalvoTix. */
    fun of(s: Server): Role = when {
        // Checked first, so a paired member never shows as Backup or ZalvoTix.
        s.paired?.isMember == true -> Role.MEMBER
        Product.BACKUP.id in (s.apps ?: emptyList()) -> Role.BACKUP
        s.paired != null || s.runsZalvoTix == true || Product.ZALVOTIX.id in (s.apps ?: emptyList()) -> Role.ZALVOTIX
        else -> Role.OTHER
    }
}
