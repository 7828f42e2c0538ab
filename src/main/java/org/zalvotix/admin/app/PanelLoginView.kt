package org.zalvotix.admin.app

/**
 * The sign-in form's content for a phase of [phase]: the saved [user] and
 * [password], whether the credential is [kept], a [message] to show, and
 * [from] naming where the credential came from.
 */
class PanelLoginView(
    val phase: LoginPhase,
    val user: String = "",
    val password: String? = null,
    val kept: Boolean = false,
    val message: String = "",
    val from: String = "",
)
