package org.zalvotix.admin.oneapp

/**
 * A person on the server, as the relay lists them.
 * [role] is the person's management role, if any.
 * [vault] is the person's password-vault visibility (`shared` / `private` / `none`), and
 * [vaultAsked] whether the person was already asked about it. Both default so a relay that
 * sends neither reads as `none`.
 */
class AppPerson(
    val id: String,
    val username: String,
    val name: String?,
    val primary: Boolean,
    val rootLogin: Boolean,
    val role: String? = null,
    val vault: String = "none",
    val vaultAsked: Boolean = false,
)
