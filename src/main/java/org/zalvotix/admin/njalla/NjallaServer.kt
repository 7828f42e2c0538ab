/*
 * Holds one server's fields as given and derives ipv4 from ips.
 */
package org.zalvotix.admin.njalla

class NjallaServer(
    val id: String,
    val name: String,
    val type: String,
    val os: String?,
    val status: String,
    val osState: String?,
    val ips: List<String>,
    val expiry: String?,
    val autorenew: Boolean?,
) {
    /** The first IPv4 address among [ips], trimmed. */
    val ipv4: String?
        get() = ips.firstOrNull { it.trim().matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$""")) }?.trim()
}
