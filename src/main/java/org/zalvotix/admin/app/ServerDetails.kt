package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.Machine
import org.zalvotix.admin.status.ServerStatus

/**
 * The facts shown for a server: its addresses, its ports and the rough size of the
 * machine, grouped in sections. Sections with no rows are left out.
 */
class ServerDetails(val serverName: String, val sections: List<DetailSection>) {
    val rows: List<DetailRow> get() = sections.flatMap { it.rows }
    val isEmpty: Boolean get() = rows.isEmpty()

    /**
     * For the paste. Flat on purpose: the server name, then one "label: value" line
     * per row, with no section headings.
     */
    fun copyAll(): String = (listOf(serverName) + rows.map { r ->
        (if (r.note == null) r.label else "${r.label} (${r.note})") + ": " + r.value
    }).joinToString("\n")

    companion object {
        /**
         * Is this a public v4 address and not a private, link local or reserved
         * one: 10/8, 172.16/12, 192.168/16, 100.64/10 (carrier grade nat),
         * loopback, link local and 0.0.0.0/8.
         */
        fun publicV4(a: String): Boolean {
            // A part that is not a number rejects the whole, so a dns name like "srv.example.org"
            // or "1.2.3.4.nip.io" is never read as an address.
            val p = a.split('.').map { it.toIntOrNull() ?: return false }
            if (p.size != 4 || p.any { it !in 0..255 }) return false
            val private = p[0] == 10 || p[0] == 127 ||
                (p[0] == 192 && p[1] == 168) ||
                (p[0] == 172 && p[1] in 16..31) ||
                (p[0] == 100 && p[1] in 64..127) ||
                (p[0] == 169 && p[1] == 254) ||
                p[0] == 0
            return !private
        }

        /** kb, the way people say it - 8 GB, not 8371572 kB. */
        fun ram(kb: Long): String {
            // 8371572 kB / 1048576 = 7.98, which rounds to "8 GB". Anything under 524288 kB rounds
            // to 0 and is shown in MB instead, so 512000 kB gives "500 MB".
            val gb = Math.round(kb / 1048576.0)
            return if (gb >= 1) "$gb GB" else "${kb / 1024} MB"
        }

        /**
         * Builds the details from whatever of the status, the machine and the given
         * values is known. The status wins over the machine.
         */
        fun build(
            serverName: String,
            st: ServerStatus?,
            host: String,
            privateAddr: String?,
            onPrivate: Boolean,
            webUi: String?,
            sshPort: Int?,
            sshPrivateOnly: Boolean?,
            wgPort: Int?,
            hostname: String? = null,
            machine: Machine? = null,
        ): ServerDetails {
            val addr = buildList {
                // The reported address beats the host, which may be a dns name. The
                // host only counts as the public address when it is a public v4.
                (st?.publicV4 ?: machine?.ipv4 ?: host.takeIf { publicV4(it) })?.let { add(DetailRow("public4", "Public address", it)) }
                (st?.publicV6 ?: machine?.ipv6)?.let { add(DetailRow("public6", "Public address (IPv6)", it)) }
                privateAddr?.let { add(DetailRow("private", "Private network", it, youAreOn = onPrivate)) }
                webUi?.let { if (it.isNotBlank()) add(DetailRow("webui", "WebUI", it.trimEnd('/'))) }
            }

            val ports = buildList {
                // the given values win; the machine is the fallback.
                (sshPort ?: machine?.sshPort)?.let {
                    val public = sshPrivateOnly ?: machine?.sshPublic?.not()
                    // Despite its name, `public` holds the private-only flag. Only true adds the
                    // note; false or unknown shows the bare port.
                    add(DetailRow("ssh", "SSH", "$it", if (public == true) "private network only" else null))
                }
                (wgPort ?: machine?.wireguardPort)?.let {
                    add(DetailRow("wireguard", "Private network (WireGuard, UDP)", "$it"))
                }
            }

            val system = buildList {
                val os = st?.os ?: machine?.os
                val cores = st?.cpus ?: machine?.cores
                // The machine reports MB, so it is scaled to kB to match the status. 2048 MB
                // becomes 2097152 kB, shown as "2 GB".
                val ram = st?.memTotalKb ?: machine?.ramMb?.toLong()?.times(1024)
                listOfNotNull(
                    os,
                    cores?.takeIf { it > 0 }?.let { "${plural(it, "core")}" },
                    ram?.takeIf { it > 0 }?.let { ram(it) },
                ).let { if (it.isNotEmpty()) add(DetailRow("system", "System", it.joinToString(" · "))) }
                (st?.hostname ?: hostname)?.let { add(DetailRow("hostname", "Server name", it)) }
            }

            // Section order here is the order shown and copied.
            return ServerDetails(
                serverName,
                listOf(
                    DetailSection("Addresses", addr),
                    DetailSection("Ports", ports),
                    DetailSection("System", system),
                ).filter { it.rows.isNotEmpty() },
            )
        }

        /**
         * From a live server and the controller.
         */
        fun of(c: Controller, s: Server): ServerDetails {
            // Each of these may be null for a server the controller knows little about.
            val st = c.status[s.id]
            val facts = c.sshVpn.facts[s.id]
            val priv = c.sshVpn.vpnAddress(s)
            // whichever of these is known.
            val web = s.webUrl ?: s.paired?.panelUrl ?: c.pair.panelAddress(s)
            val d = build(
                serverName = s.name,
                st = st,
                host = s.host,
                privateAddr = priv,
                onPrivate = priv != null && c.networks.upFor(s.id),
                webUi = web,
                sshPort = if (facts != null) facts.port else s.sshPort.takeIf { c.hasSsh(s) },
                sshPrivateOnly = facts?.takeIf { it.ufw }?.let { it.publicRules.isEmpty() },
                // left out when the status says the private network is off.
                wgPort = st?.lp?.vpnPort.takeIf { st?.lp?.vpnOn != false },
                machine = c.pair.machine[s.id],
            )
            // a locked disk answers on its own unlock address; show it as a port.
            val unlockPort = Commands.unlockTarget(s, c.hosts)
            if (unlockPort == null) return d

            val row = DetailRow("unlock", "Disk unlock",
                "${unlockPort.first}:${unlockPort.second}", "answers while the disk is locked")
            // the row goes into the Ports section; if that was dropped for being empty,
            // it comes back right after the first section.
            return ServerDetails(
                d.serverName,
                d.sections.map { if (it.title == "Ports") DetailSection(it.title, it.rows + row) else it }
                    .let { if (it.any { s -> s.title == "Ports" }) it
                           else it.take(1) + DetailSection("Ports", listOf(row)) + it.drop(1) },
            )
        }
    }
}
