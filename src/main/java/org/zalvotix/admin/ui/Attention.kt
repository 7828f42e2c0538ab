package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.AttentionItem
import org.zalvotix.admin.model.Server

/** Finds the attention item to show next across the servers. */
internal object Attention {
    /** The first server whose confirmed health doc has an attention item with an action that has
     *  not been dismissed, paired with that item. Null while the vault is paused, locked or on its
     *  start screen, or when nothing needs attention. */
    fun next(c: Controller): Pair<Server, AttentionItem>? {
        if (c.vaultPaused() || c.vaultLocked() || c.vaultStartScreen) return null
        return c.servers.firstNotNullOfOrNull { s ->
            val fromDoc = if (!c.factsConfirmed(s)) null else c.health.doc(s)?.attention
                ?.find { it.action != null && "${s.id}:${it.id}" !in c.health.dismissed }
            fromDoc?.let { s to it }
        }
    }
}
