package org.zalvotix.admin.app

import org.zalvotix.admin.platform.Permission
import org.zalvotix.admin.status.AlertKind

/** The kinds of server alert. */
val SERVER_ALERTS = listOf(
    AlertKind.OFFLINE,
    AlertKind.BACK_ONLINE,
    AlertKind.WAITING_UNLOCK,
    AlertKind.DISK_FULL,
    AlertKind.RESTART_NEEDED,
    AlertKind.UNHEALTHY,
    AlertKind.KEY_LOCKED,
    AlertKind.BUSY,
    AlertKind.SERVICE_DOWN,
    AlertKind.TASK,
)

/** Whether this permission is optional, or one of the permissions the app can do without. */
val Permission.niceToHave: Boolean
    get() = optional || id == "battery" || id == "install"

/**
 * Whether the key ending soon deserves a warning, and what to say
 * — null when it is more than two weeks away.
 */
fun keyEndingNeed(company: String, days: Int): SettingsNeed? = when {
    // Fourteen days still gets a warning; only fifteen or more stays quiet.
    days > 14 -> null
    // A negative count means the date has already passed.
    days < 0 -> SettingsNeed("Your link with $company has ended", "Renew", "providers")
    days == 0 -> SettingsNeed("Your link with $company ends today", "Renew", "providers")
    days == 1 -> SettingsNeed("Your link with $company ends tomorrow", "Renew", "providers")
    else -> SettingsNeed("Your link with $company ends in $days days", "Renew", "providers")
}

/**
 * Null when the expiration or its day count is missing or throws, so a failed lookup shows no
 * warning.
 */
private fun Controller.keyEnding(): SettingsNeed? {
    val expiration = runCatching { ovh.info?.expiration }.getOrNull() ?: return null
    val days = runCatching { domains.daysUntil(expiration) }.getOrNull() ?: return null
    // Named by the company, not the word "provider".
    val company = runCatching { providers.displayName("ovh") }.getOrDefault("your hosting company")
    return keyEndingNeed(company, days)
}
