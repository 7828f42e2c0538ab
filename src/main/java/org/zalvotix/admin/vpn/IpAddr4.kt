package org.zalvotix.admin.vpn

/** Whether a trimmed string looks like an IPv4 address with an optional prefix length. */
internal object IpAddr4 {
    fun looksV4(s: String) = Regex("""\d{1,3}(\.\d{1,3}){3}(/\d{1,2})?""").matches(s.trim())
}
