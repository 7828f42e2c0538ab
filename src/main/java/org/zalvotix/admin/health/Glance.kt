/*
 * Turns each server's reachability, health light and attention flag into a dot and a short word,
 * then rolls those rows up into one summary line and a change key. items reads the controller's
 * per-server state through dot, and summary and signature both use the list it returns. The checks
 * run in a fixed order: waiting to unlock, then offline, then health for online servers.
 */
package org.zalvotix.admin.health

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.plural

/**
 * The At-a-Glance labels for each server and for all of them together. A
 * server waiting to be unlocked is reported before anything else.
 */
object Glance {
    fun dot(
        reach: Reach?,
        health: Light?,
        attention: Boolean,
    ): Pair<Dot, String> =
        when {
            reach == Reach.WAITING_UNLOCK -> Dot.WAITING to "Waiting to unlock"
            reach == Reach.UNREACHABLE -> Dot.DOWN to "Offline"
            // A null reach, or any other value, falls through to UNKNOWN.
            reach == Reach.ONLINE ->
                when {
                    health == Light.DOWN -> Dot.DOWN to "Something is down"
                    // Attention only raises WARN when the light isn't DOWN, because a down light
                    // is checked first.
                    health == Light.WARN || attention -> Dot.WARN to "Things that may need your attention"
                    else -> Dot.OK to "All well"
                }
            else -> Dot.UNKNOWN to "Not checked yet"
        }

    fun items(c: Controller): List<GlanceItem> =
        c.servers.map { s ->
            val d = dot(c.reach[s.id], c.health.light(s.id), c.attention(s.id).isNotEmpty())
            GlanceItem(s.id, s.name, d.first, d.second)
        }

    fun summary(items: List<GlanceItem>): String {
        if (items.isEmpty()) return "No servers yet"
        // The worst state wins. With 2 down and 3 warn, the result is "2 are down".
        val down = items.count { it.dot == Dot.DOWN }
        val waiting = items.count { it.dot == Dot.WAITING }
        val warn = items.count { it.dot == Dot.WARN }
        val unknown = items.count { it.dot == Dot.UNKNOWN }
        return when {
            down > 0 -> if (down == 1) "1 is down" else "$down are down"
            waiting > 0 -> if (waiting == 1) "1 is waiting to be unlocked" else "$waiting are waiting to be unlocked"
            warn > 0 -> if (warn == 1) "1 needs a look" else "$warn need a look"
            // This holds only when every server is UNKNOWN, so a mix such as one OK and one
            // UNKNOWN falls through to the all-well lines.
            unknown == items.size -> "Checking…"
            items.size == 1 -> "All well"
            else -> "All ${plural(items.size, "server")} well"
        }
    }

    /**
     * A key that changes whenever any server's id, name or dot changes, in
     * list order.
     */
    fun signature(items: List<GlanceItem>): String = items.joinToString("|") { "${it.id}:${it.name}:${it.dot}" }
}
