package org.zalvotix.admin.health

object HealthAlerts {
    const val DOWN = "down"
    const val CERT = "cert"
    const val BACKUP = "backup"

    /**
     * What changed since [prev]. Without [prev], only services newly down
     * against [knownDown] are reported, and nothing at all if that is null too.
     */
    fun diff(
        name: String,
        prev: HealthDoc?,
        cur: HealthDoc,
        now: Long,
        /** Services already known to be down, used when there is no [prev]. */
        knownDown: Set<String>? = null,
    ): List<HealthAlert> {
        // Falls back to knownDown only when prev is null; with neither, no alert is raised at all.
        val wasDown = prev?.down()?.toSet() ?: knownDown ?: return emptyList()
        return buildList {
            cur.down().forEach { id ->
                if (id !in wasDown) {
                    val s = (HealthView.services(cur) + HealthView.apps(cur)).firstOrNull { it.id == id }
                    add(HealthAlert("$id:down", DOWN, "${s?.title ?: HealthView.pretty(id)} is down on $name",
                        "It is ${s?.detail?.lowercase() ?: "down"}.", restart = id))
                }
            }
            if (prev != null) {
                val before = prev.certs.associate { it.domain to it.daysLeft }
                cur.certs.filter { it.source != "self-signed" }.forEach { c ->
                    val was = before[c.domain] ?: return@forEach   // never seen: don't announce it
                    // Only the tightest limit crossed since prev fires: 20 days then 5 gives
                    // "cert:domain:7", skipping 14, so each limit's key fires at most once per
                    // crossing.
                    listOf(1, 7, 14).firstOrNull { c.daysLeft <= it && was > it }?.let { s ->
                        add(HealthAlert("cert:${c.domain}:$s", CERT,
                            "A certificate on $name runs out ${if (s == 1) "tomorrow" else "in $s days"}",
                            "${c.domain}. ZalvoTix renews it by itself; look if it doesn't."))
                    }
                }
                val b = HealthView.backup(prev, now); val bn = HealthView.backup(cur, now)
                // Fires only on the step into WARN, not on every poll while it stays there.
                if (bn != null && bn.light == Light.WARN && (b == null || b.light != Light.WARN))
                    add(HealthAlert("backup:warn", BACKUP, "A backup on $name needs a look", "${bn.detail}."))
            }
        }
    }
}
